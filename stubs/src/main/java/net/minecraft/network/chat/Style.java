// Stand-in for Minecraft's Style (stubs/; not part of the mod jar).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour, bold, underline and click action of a component; null fields are inherited. */
public final class Style {

    public static final Style EMPTY = new Style(null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean underlined;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, Boolean bold, Boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, bold, underlined, clickEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, bold, underlined, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, underlined, clickEvent);
    }

    public Style applyFormat(ChatFormatting format) {
        return format == ChatFormatting.BOLD ? new Style(color, true, underlined, clickEvent) : withColor(format);
    }

    /** This style's set fields over {@code parent}'s. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                underlined != null ? underlined : parent.underlined,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
