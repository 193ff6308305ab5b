// Stand-in for Minecraft's Biome (stubs/; not part of the mod jar).
package net.minecraft.world.level.biome;

/** A biome; only its id matters here. */
public final class Biome {
}
