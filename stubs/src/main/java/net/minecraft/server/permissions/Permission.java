// Stand-in for Minecraft's Permission (stubs/; not part of the mod jar).
package net.minecraft.server.permissions;

/** A permission, granted from an operator level up. */
public record Permission(String name, int level) {
}
