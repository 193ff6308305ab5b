// Stand-in for Minecraft's Tooltip (stubs/; not part of the mod jar).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown by a hovered widget. */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }
}
