// Stand-in for Minecraft's FormattedCharSequence (stubs/; not part of the mod jar).
package net.minecraft.util;

/** Text laid out in visual order, ready to draw. */
@FunctionalInterface
public interface FormattedCharSequence {

    /**
     * The game's interface is read through accept with a character sink; getString exists only
     * here.
     */
    String getString();
}
