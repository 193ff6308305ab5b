// Stand-in for Minecraft's ComponentContents (stubs/; not part of the mod jar).
package net.minecraft.network.chat;

/** What a component says on its own, before its siblings. */
public interface ComponentContents {

    /** The text, with translation keys resolved through the current language. */
    String resolve();
}
