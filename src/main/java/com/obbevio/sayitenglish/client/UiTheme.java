package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Holiday;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Colours for the mod's windows: a dark panel with a configurable accent colour.
 */
public final class UiTheme {
    private UiTheme() {}

    /** The choices the theme button cycles through. */
    public static final String[] THEMES = {"gold", "violet", "green", "blue", "red"};

    /** The colour to draw headings and borders in. */
    public static int accent() {
        return switch (Config.get().menuTheme) {
            case "violet" -> 0xffb79cff;
            case "green" -> 0xff72e08e;
            case "blue" -> 0xff72beff;
            case "red" -> 0xffff7e70;
            default -> 0xffffc94a;
        };
    }

    public static int accentSoft() {
        // Keeps the colour and sets alpha to 0x70, so 0xffffc94a becomes 0x70ffc94a.
        return (accent() & 0x00ffffff) | 0x70000000;
    }

    /** A rectangle in the current theme: fill, border, optional snow. */
    public static void panel(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2) {
        ClientCompat.fill(g, x1, y1, x2, y2, 0xc00c0c14);
        int a = accentSoft();
        // The borders are 1 px inside the rectangle, not around it.
        ClientCompat.fill(g, x1, y1, x2, y1 + 1, a);
        ClientCompat.fill(g, x1, y2 - 1, x2, y2, a);
        ClientCompat.fill(g, x1, y1, x1 + 1, y2, a);
        ClientCompat.fill(g, x2 - 1, y1, x2, y2, a);
        // Snow is inset 2 px so it stays inside the border.
        if (Config.get().holidays && Holiday.season()) snow(g, x1 + 2, y1 + 2, x2 - 2, y2 - 2);
    }

    /** A little snowfall inside a rectangle, skipped if it is too small. */
    private static void snow(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2) {
        int w = x2 - x1, h = y2 - y1;
        if (w < 8 || h < 8) return;
        long t = System.currentTimeMillis();
        for (int i = 0; i < 28; i++) {
            // Fixed per flake index. For i 0, seed 13 gives speed 9 px/s and size 1.
            int seed = i * 7919 + 13;
            int speed = 9 + seed % 13; // px/sec, fixed per flake
            int size = seed % 5 == 0 ? 2 : 1;
            // Wraps modulo h, so a flake leaving the bottom reappears at the top.
            int y = (int) ((t * speed / 1000L + seed * 31) % h);
            int sway = (int) Math.round(Math.sin(t / 900.0 + i) * 3);
            // floorMod keeps x in 0 to w − 1.
            int x = Math.floorMod(seed * 17 + sway, w);
            ClientCompat.fill(g, x1 + x, y1 + y, x1 + x + size, y1 + y + size,
                    size == 2 ? 0x90ffffff : 0x60ffffff);
        }
    }

    /** A one-pixel rule in the soft accent colour. */
    public static void line(GuiGraphicsExtractor g, int x1, int x2, int y) {
        ClientCompat.fill(g, x1, y, x2, y + 1, accentSoft());
    }
}
