// Stand-in for Minecraft's PlayerModelType (stubs/; not part of the mod jar).
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE, SLIM
}
