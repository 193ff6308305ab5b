// Stand-in for Minecraft's ClickEvent (stubs/; not part of the mod jar).
package net.minecraft.network.chat;

import java.net.URI;

/** What clicking a piece of chat does. */
public interface ClickEvent {

    record OpenUrl(URI uri) implements ClickEvent {
    }
}
