// Stand-in for Minecraft's Stats (stubs/; not part of the mod jar).
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class Stats {
    private Stats() {
    }

    public static final StatType<Item> ITEM_CRAFTED = type("crafted", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_USED = type("used", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_DROPPED = type("dropped", BuiltInRegistries.ITEM);
    public static final StatType<EntityType<?>> ENTITY_KILLED = type("killed", BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<Identifier> CUSTOM = type("custom", BuiltInRegistries.CUSTOM_STAT);

    public static final Identifier PLAY_TIME = custom("play_time");
    public static final Identifier DEATHS = custom("deaths");
    public static final Identifier MOB_KILLS = custom("mob_kills");
    public static final Identifier SLEEP_IN_BED = custom("sleep_in_bed");
    public static final Identifier FISH_CAUGHT = custom("fish_caught");
    public static final Identifier ANIMALS_BRED = custom("animals_bred");
    public static final Identifier TRADED_WITH_VILLAGER = custom("traded_with_villager");
    public static final Identifier ENCHANT_ITEM = custom("enchant_item");

    private static <T> StatType<T> type(String name, Registry<T> registry) {
        return Registry.register(BuiltInRegistries.STAT_TYPE, Identifier.withDefaultNamespace(name),
                new StatType<>(registry));
    }

    private static Identifier custom(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
    }

    public static void bootstrap() {
    }
}
