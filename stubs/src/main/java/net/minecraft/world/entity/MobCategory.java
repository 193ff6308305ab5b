// Stand-in for Minecraft's MobCategory (stubs/; not part of the mod jar).
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, WATER_CREATURE, MISC
}
