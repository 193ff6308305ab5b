// Stand-in for Minecraft's InteractionHand (stubs/; not part of the mod jar).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
