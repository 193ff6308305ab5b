package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Config;

/** Where the panel and the teacher go: pure geometry. */
final class HudLayout {
    private HudLayout() {}

    /** Panel top-left: a preset corner, or the custom spread, clamped on screen. */
    static int[] panel(Config c, int sw, int sh, int w, int h) {
        int x = 8;
        int y = 8;
        switch (c.hudPosition) {
            case "custom" -> {
                // hudX and hudY are fractions of the free space. For example, hudX 0.5 with sw 400
                // and w 100 gives x 150.
                x = Math.round(c.hudX * Math.max(0, sw - w));
                y = Math.round(c.hudY * Math.max(0, sh - h));
            }
            case "top_center" -> x = (sw - w) / 2;
            case "top_right" -> x = sw - w - 8;
            case "middle_left" -> y = (sh - h) / 2 - 20;
            case "middle_right" -> {
                x = sw - w - 8;
                y = (sh - h) / 2 - 20;
            }
            default -> {}
        }
        // When the teacher must sit left, x ≥ 34 leaves the 24-pixel station, its 6-pixel gap and
        // 4 pixels of margin.
        if (attachedLeft(c, sw, x, w)) x = Math.max(x, 34);
        return new int[] {Math.max(0, Math.min(x, sw - w)), Math.max(0, Math.min(y, sh - h))};
    }

    private static boolean attachedLeft(Config c, int sw, int x, int w) {
        // The right side needs 8 pixels plus the 24-pixel station beyond the panel. If it does not
        // fit, the station goes left.
        return !c.teacherFree && c.teacher && x + w + 8 + Teacher.WIDTH > sw;
    }

    /** The teacher station: beside the panel, or dragged anywhere on the screen. */
    static int[] teacher(Config c, int sw, int sh, int x, int y, int w) {
        if (c.teacherFree) return free(c, sw, sh);
        return attachedLeft(c, sw, x, w) ? new int[] {x - Teacher.WIDTH - 6, y + 2} : new int[] {x + w + 6, y + 2};
    }

    /** Free station from the configured spread, inset by 2 pixels. */
    static int[] free(Config c, int sw, int sh) {
        // The station is 24×33 with 2 pixels on every side. For example, teacherX 1 with sw 400
        // gives x 374, ending at 398.
        return new int[] {
            2 + Math.round(c.teacherX * Math.max(0, sw - Teacher.WIDTH - 4)),
            2 + Math.round(c.teacherY * Math.max(0, sh - Teacher.HEIGHT - 4))
        };
    }
}
