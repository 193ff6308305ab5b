// Stand-in for Minecraft's Blocks (stubs/; not part of the mod jar).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The blocks of the stand-in world. */
public final class Blocks {
    private Blocks() {
    }

    /**
     * A plain Block with the air flag; Minecraft uses an AirBlock.
     */
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().air());
    public static final Block STONE = register("stone");
    public static final Block DIRT = register("dirt");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block SAND = register("sand");
    public static final Block GRAVEL = register("gravel");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block OAK_LEAVES = register("oak_leaves");
    public static final Block GLASS = register("glass");
    public static final Block TORCH = register("torch");
    public static final Block CRAFTING_TABLE = register("crafting_table");
    public static final Block CHEST = register("chest");
    public static final Block FURNACE = register("furnace");
    public static final Block COAL_ORE = register("coal_ore");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block DIAMOND_ORE = register("diamond_ore");
    public static final Block OBSIDIAN = register("obsidian");
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian");
    public static final Block SOUL_SAND = register("soul_sand");
    public static final Block BLACKSTONE = register("blackstone");
    public static final Block NETHERRACK = register("netherrack");
    public static final Block END_STONE = register("end_stone");
    public static final Block WHITE_WOOL = register("white_wool");
    public static final Block RED_WOOL = register("red_wool");
    public static final Block LIGHT_BLUE_WOOL = register("light_blue_wool");
    public static final Block CAKE = register("cake");
    public static final Block RED_BED = register("red_bed");
    /**
     * Plain blocks flagged as liquid, with no fluid state; Minecraft makes water and lava
     * LiquidBlocks.
     */
    public static final Block WATER = register("water", BlockBehaviour.Properties.of().liquid());
    public static final Block LAVA = register("lava", BlockBehaviour.Properties.of().liquid());

    private static Block register(String name) {
        return register(name, BlockBehaviour.Properties.of());
    }

    private static Block register(String name, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, new Block(properties.setId(key)));
    }

    public static void bootstrap() {
    }
}
