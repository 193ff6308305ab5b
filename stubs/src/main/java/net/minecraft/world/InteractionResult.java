// Stand-in for Minecraft's InteractionResult (stubs/; not part of the mod jar).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_SERVER, CONSUME, FAIL, PASS
}
