// Stand-in for Minecraft's EntitySpawnReason (stubs/; not part of the mod jar).
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, COMMAND, SPAWN_ITEM_USE, EVENT, TRIGGERED, LOAD
}
