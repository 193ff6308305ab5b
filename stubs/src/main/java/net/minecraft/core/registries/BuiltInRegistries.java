// Stand-in for Minecraft's BuiltInRegistries (stubs/; not part of the mod jar).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.stats.StatType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/** The game's registries; the vanilla entries are filled on first use (see {@link Bootstrap}). */
public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")), null, null);

    public static final Registry<Block> BLOCK = make(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = make(Registries.ITEM, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
    public static final Registry<StatType<?>> STAT_TYPE = make(Registries.STAT_TYPE, null);
    public static final Registry<Identifier> CUSTOM_STAT = make(Registries.CUSTOM_STAT, null);
    /** Biomes are data-driven in Minecraft; here they are a fixed registry. */
    public static final Registry<Biome> BIOME = make(Registries.BIOME, null);

    private static <T> Registry<T> make(ResourceKey<Registry<T>> key, String defaultPath) {
        // Each registry runs the bootstrap on its first read, where Minecraft fills them when
        // Bootstrap.bootStrap runs at startup.
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null
                : Identifier.withDefaultNamespace(defaultPath), Bootstrap::bootStrap);
        Registry.register(REGISTRY, key.identifier(), registry);
        return registry;
    }

    /** The registry under a registry key, e.g. for a register event. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRY.getValue(key.identifier());
    }
}
