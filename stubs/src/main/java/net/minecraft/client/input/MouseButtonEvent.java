// Stand-in for Minecraft's MouseButtonEvent (stubs/; not part of the mod jar).
package net.minecraft.client.input;

/** A mouse button at a position in GUI coordinates; button 0 is the left one. */
public record MouseButtonEvent(double x, double y, int button) {
}
