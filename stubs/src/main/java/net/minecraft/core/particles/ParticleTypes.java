// Stand-in for Minecraft's ParticleTypes (stubs/; not part of the mod jar).
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {
    }

    public static final ParticleOptions POOF = new ParticleOptions("minecraft:poof");
}
