// Stand-in for Minecraft's GuiGraphicsExtractor (stubs/; not part of the mod jar).
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Paints GUI calls into an image: fills as rectangles, text with the Java2D font of {@link Font},
 * items as flat labelled squares. Coordinates are GUI pixels; the pose (joml's 2D matrix stack, as in the game) transforms them.
 */
public class GuiGraphicsExtractor {
    private static final Font LABELS = new Font();

    private final Graphics2D g;
    private final AffineTransform base;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage image, int guiScale) {
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        this.base = AffineTransform.getScaleInstance(guiScale, guiScale);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** The text painted so far, in order (item labels left out). */
    public List<String> texts() {
        return texts;
    }

    private Graphics2D at(int argb) {
        AffineTransform t = new AffineTransform(base);
        t.concatenate(new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21));
        g.setTransform(t);
        g.setColor(new Color(argb, true));
        return g;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        at(color).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Text with its top-left corner at x, y, over a shadow in a quarter of its colour one pixel down-right. */
    public void text(Font font, String text, int x, int y, int color) {
        if (text == null || text.isEmpty() || (color >>> 24) == 0) return;
        if (font != LABELS) texts.add(text);
        float baseline = y + font.awt.getLineMetrics(text, g.getFontRenderContext()).getAscent() - 0.5f;
        at((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2)).setFont(font.awt);
        g.drawString(text, x + 1, baseline + 1);
        at(color).setFont(font.awt);
        g.drawString(text, x, baseline);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    /** An item as a 16x16 square in a colour of its name, with the first letters of the name. */
    public void item(ItemStack stack, int x, int y) {
        // Draws no item model, unlike the game; a flat square and name letters stand in for it.
        if (stack.isEmpty()) return;
        String name = stack.getHoverName().getString();
        // Each channel is held between 0x30 and 0x7F, so every square comes out mid-dark whatever
        // the name.
        int rgb = name.hashCode() & 0x7F7F7F | 0x303030;
        fill(x, y, x + 16, y + 16, 0xFF000000 | rgb);
        fill(x, y, x + 16, y + 1, 0x60FFFFFF);
        String label = name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, Math.min(2, name.codePointCount(0, name.length()))));
        pose.pushMatrix();
        pose.translate(x + 1, y + 4);
        pose.scale(0.75f);
        text(LABELS, label, 0, 0, 0xFFFFFFFF);
        pose.popMatrix();
    }

    /** The stack size over the item's corner when more than one. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty() || stack.getCount() <= 1) return;
        String n = String.valueOf(stack.getCount());
        text(font, n, x + 17 - font.width(n), y + 9, 0xFFFFFFFF);
    }
}
