// Stand-in for Minecraft's KeyEvent (stubs/; not part of the mod jar).
package net.minecraft.client.input;

/** A key press: the GLFW key code, its scancode and the modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
