// Stand-in for Minecraft's Biomes (stubs/; not part of the mod jar).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The biomes of the stand-in world. */
public final class Biomes {
    private Biomes() {
    }

    public static final ResourceKey<Biome> PLAINS = register("plains");
    public static final ResourceKey<Biome> FOREST = register("forest");
    public static final ResourceKey<Biome> DESERT = register("desert");
    public static final ResourceKey<Biome> TAIGA = register("taiga");
    public static final ResourceKey<Biome> OCEAN = register("ocean");
    public static final ResourceKey<Biome> RIVER = register("river");
    public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes");
    public static final ResourceKey<Biome> THE_END = register("the_end");

    private static ResourceKey<Biome> register(String name) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
        // Minecraft's Biomes only makes keys; its biomes come from data-driven registries, not a
        // built-in biome registry as here.
        Registry.register(BuiltInRegistries.BIOME, key, new Biome());
        return key;
    }

    /** The biome under a key, held with its key. */
    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        return BuiltInRegistries.BIOME.get(key.identifier()).orElseThrow();
    }

    public static void bootstrap() {
    }
}
