// Stand-in for Minecraft's ParticleOptions (stubs/; not part of the mod jar).
package net.minecraft.core.particles;

/** A particle kind. */
public record ParticleOptions(String id) {
}
