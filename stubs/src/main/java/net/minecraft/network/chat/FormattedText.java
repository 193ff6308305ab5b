// Stand-in for Minecraft's FormattedText (stubs/; not part of the mod jar).
package net.minecraft.network.chat;

/** Text that can be read out as a plain string. */
public interface FormattedText {

    String getString();
}
