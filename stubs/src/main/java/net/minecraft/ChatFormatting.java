// Stand-in for Minecraft's ChatFormatting (stubs/; not part of the mod jar).
package net.minecraft;

/** The chat colours and formats the mod uses. */
public enum ChatFormatting {
    GRAY,
    GREEN,
    AQUA,
    RED,
    YELLOW,
    GOLD,
    BOLD
}
