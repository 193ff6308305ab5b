// Stand-in for Minecraft's DataComponentType (stubs/; not part of the mod jar).
package net.minecraft.core.component;

/** The kind of a value an item stack can carry. */
public record DataComponentType<T>(String name) {
}
