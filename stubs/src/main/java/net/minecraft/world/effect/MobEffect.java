// Stand-in for Minecraft's MobEffect (stubs/; not part of the mod jar).
package net.minecraft.world.effect;

/** A kind of status effect. */
public final class MobEffect {
}
