// Stand-in for Minecraft's Enemy (stubs/; not part of the mod jar).
package net.minecraft.world.entity.monster;

/** Marks hostile creatures. */
public interface Enemy {
}
