// Stand-in for Minecraft's Items (stubs/; not part of the mod jar).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The items of the stand-in world. */
public final class Items {
    private Items() {
    }

    public static final Item AIR = block(Blocks.AIR, new Item.Properties());
    public static final Item STONE = block(Blocks.STONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item FURNACE = block(Blocks.FURNACE);
    public static final Item COAL_ORE = block(Blocks.COAL_ORE);
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    public static final Item DIAMOND_ORE = block(Blocks.DIAMOND_ORE);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item CRYING_OBSIDIAN = block(Blocks.CRYING_OBSIDIAN);
    public static final Item SOUL_SAND = block(Blocks.SOUL_SAND);
    public static final Item BLACKSTONE = block(Blocks.BLACKSTONE);
    public static final Item NETHERRACK = block(Blocks.NETHERRACK);
    public static final Item END_STONE = block(Blocks.END_STONE);
    public static final Item WHITE_WOOL = block(Blocks.WHITE_WOOL);
    public static final Item RED_WOOL = block(Blocks.RED_WOOL);
    public static final Item LIGHT_BLUE_WOOL = block(Blocks.LIGHT_BLUE_WOOL);
    public static final Item CAKE = block(Blocks.CAKE, new Item.Properties().stacksTo(1));
    public static final Item RED_BED = block(Blocks.RED_BED, new Item.Properties().stacksTo(1));
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item APPLE = food("apple", 4, 2.4f);
    public static final Item BREAD = food("bread", 5, 6.0f);
    public static final Item COOKIE = food("cookie", 2, 0.4f);
    public static final Item CARROT = food("carrot", 3, 3.6f);
    public static final Item WHEAT = item("wheat", new Item.Properties());
    public static final Item WHEAT_SEEDS = item("wheat_seeds", new Item.Properties());
    public static final Item BEEF = food("beef", 3, 1.8f);
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 12.8f);
    public static final Item COD = food("cod", 2, 0.4f);
    public static final Item EGG = item("egg", new Item.Properties().stacksTo(16));
    public static final Item MILK_BUCKET = item("milk_bucket", new Item.Properties().stacksTo(1).drink());
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item POTION = item("potion", new Item.Properties().stacksTo(1).drink());
    public static final Item BOW = item("bow", new Item.Properties().stacksTo(1));
    public static final Item ARROW = item("arrow", new Item.Properties());
    public static final Item SPECTRAL_ARROW = item("spectral_arrow", new Item.Properties());
    public static final Item IRON_SWORD = item("iron_sword", new Item.Properties().stacksTo(1));
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", new Item.Properties().stacksTo(1));
    public static final Item FISHING_ROD = item("fishing_rod", new Item.Properties().stacksTo(1));
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item IRON_NUGGET = item("iron_nugget", new Item.Properties());
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item REDSTONE = item("redstone", new Item.Properties());
    public static final Item QUARTZ = item("quartz", new Item.Properties());
    public static final Item STRING = item("string", new Item.Properties());
    public static final Item LEATHER = item("leather", new Item.Properties());
    public static final Item FEATHER = item("feather", new Item.Properties());
    public static final Item BONE = item("bone", new Item.Properties());
    public static final Item BOOK = item("book", new Item.Properties());
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item FIRE_CHARGE = item("fire_charge", new Item.Properties());
    public static final Item NETHER_BRICK = item("nether_brick", new Item.Properties());
    public static final Item NAME_TAG = item("name_tag", new Item.Properties());
    public static final Item FIREWORK_ROCKET = item("firework_rocket", new Item.Properties());
    public static final Item FILLED_MAP = item("filled_map", new Item.Properties());
    public static final Item MAP = item("map", new Item.Properties());
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple",
            new Item.Properties().food(new FoodProperties(4, 9.6f, true)));

    private static Item food(String name, int nutrition, float saturation) {
        return item(name, new Item.Properties().food(new FoodProperties(nutrition, saturation, false)));
    }

    private static Item block(Block block) {
        return block(block, new Item.Properties());
    }

    private static Item block(Block block, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, block.properties().id().identifier());
        properties.setId(key).useBlockDescriptionPrefix();
        // Air gets a plain Item here; Minecraft registers it as an AirItem.
        return Registry.register(BuiltInRegistries.ITEM, key, block == Blocks.AIR ? new Item(properties)
                : new BlockItem(block, properties));
    }

    private static Item item(String name, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }

    public static void bootstrap() {
    }
}
