// Stand-in for Minecraft's ItemUseAnimation (stubs/; not part of the mod jar).
package net.minecraft.world.item;

/**
 * Only five values here; Minecraft's enum also has others, such as CROSSBOW and SPYGLASS.
 */
public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW
}
