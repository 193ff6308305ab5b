// Stand-in for Minecraft's EquipmentSlot (stubs/; not part of the mod jar).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
