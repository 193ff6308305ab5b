// Stand-in for Minecraft's Font (stubs/; not part of the mod jar).
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import net.minecraft.network.chat.Component;

/** A Java2D font; widths come from the same metrics GuiGraphicsExtractor draws with. */
public class Font {
    /**
     * A Java2D Dialog face at size 9, so widths differ from the game's bitmap glyphs.
     */
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 1).deriveFont(9f);
    private final FontRenderContext context = new FontRenderContext(new AffineTransform(), true, true);

    public int width(String text) {
        if (text == null || text.isEmpty()) return 0;
        return (int) Math.ceil(awt.getStringBounds(text, context).getWidth());
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            if (width(text.substring(0, next)) > maxWidth) break;
            end = next;
        }
        return text.substring(0, end);
    }
}
