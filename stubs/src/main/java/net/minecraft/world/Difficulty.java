// Stand-in for Minecraft's Difficulty (stubs/; not part of the mod jar).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
