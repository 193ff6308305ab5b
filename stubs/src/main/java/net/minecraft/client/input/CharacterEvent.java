// Stand-in for Minecraft's CharacterEvent (stubs/; not part of the mod jar).
package net.minecraft.client.input;

/** One typed character (a code point). */
public record CharacterEvent(int codepoint, int modifiers) {
}
