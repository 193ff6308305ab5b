package com.obbevio.sayitenglish.client;

import com.obbevio.sayitenglish.Compat;
import com.obbevio.sayitenglish.Config;
import com.obbevio.sayitenglish.Holiday;
import com.obbevio.sayitenglish.SayIt;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The teacher: a small pixel-art face cut at runtime from the villager
 * textures of the loaded resource packs, chosen by the configured voice.
 */
public final class Teacher {
    /**
     * Screen layout and the stored face use a grid of 11 rows by 8 columns of texels.
     */
    private Teacher() {}

    // The face size in texels.
    private static final int W = 8, H = 11;

    /** Screen pixels per texel. */
    private static final int SCALE = 3;

    /**
     * 24 px wide at SCALE 3.
     */
    public static final int WIDTH  = W * SCALE;
    /**
     * 33 px high at SCALE 3.
     */
    public static final int HEIGHT = H * SCALE;

    /** Draw even when the teacher is turned off in the config. */
    static boolean preview;

    /**
     * null means not built yet. An empty array means the textures could not be read, and draw()
     * then skips the face.
     */
    private static int[][] face;

    /** Small icons showing the teacher's mood after a hit or a miss. */
    private static int[][] angry, glint;
    private static boolean happy;
    /**
     * 0 means talk() was never called. Talking lasts 3.5 seconds from this time.
     */
    private static long talkingSince;

    public static void talk() { talkingSince = System.currentTimeMillis(); }

    private static boolean talking() {
        return talkingSince > 0 && System.currentTimeMillis() - talkingSince < 3500;
    }

    /**
     * The key() the face was built from. When voice or season changes, the next draw rebuilds the
     * face.
     */
    private static String madeFor = "";
    private static long moodSince;

    /** Where it was drawn last, so it can stay while reacting. */
    private static int lastX = -1, lastY;

    /** Starts a reaction: happy on a hit, angry on a miss. */
    public static void react(boolean ok) {
        happy = ok;
        moodSince = System.currentTimeMillis();
    }

    /** Forget what the face was drawn from, so the next frame rebuilds it. */
    public static void forget() { face = null; }

    public static boolean reacting() {
        // A reaction lasts 2.6 seconds from react(). 0 means react() was never called.
        return moodSince > 0 && System.currentTimeMillis() - moodSince < 2600;
    }

    /** The voice decides the face, and the holiday season adds winter clothes. */
    private static String key() { return Config.get().voiceType + (winter() ? "+winter" : ""); }

    /** Holidays enabled and in season. */
    private static boolean winter() { return Config.get().holidays && Holiday.season(); }

    /** Which villager profession each voice looks like; the child has none. */
    private static String profession(String type) {
        return switch (type) {
            case "man"   -> "farmer";
            case "elder" -> "cleric";
            case "child" -> null;
            default      -> "librarian";
        };
    }

    private static void load() {
        String type = Config.get().voiceType;
        // Set before any read. If the base texture fails, the empty face is kept without retrying
        // until forget() or a key change.
        madeFor = key();
        String job = profession(type);
        // This crop is 10 rows high, so row 10 of the 11-row face stays transparent unless the
        // winter scarf fills it.
        int[][] f = read("entity/villager/villager", 8, 8, 8, 10);
        if (f == null) {
            face = new int[0][0];
            SayIt.LOGGER.warn("The teacher's face could not be read from the villager textures");
            return;
        }

        // Starts fully transparent (0). Layers paint in order, so a later one covers an earlier
        // one.
        int[][] out = new int[H][W];
        over(out, f, 0, 0);
        over(out, read("entity/villager/type/plains", 8, 8, 8, 10), 0, 0);
        if (job != null) over(out, read("entity/villager/profession/" + job, 8, 8, 8, 10), 0, 0);
        // The second crop at u 40 is painted after all the base layers.
        over(out, read("entity/villager/type/plains", 40, 8, 8, 10), 0, 0); // overlay layer
        if (job != null) over(out, read("entity/villager/profession/" + job, 40, 8, 8, 10), 0, 0); // overlay layer
        // A 2 by 4 crop placed at columns 3–4, rows 6–9. collar() leaves columns 3–4 of rows 7–8
        // alone.
        over(out, read("entity/villager/villager", 26, 2, 2, 4), 3, 6);

        // This runs after every layer so it wins over them. In winter the scarf repaints rows 8
        // and 9 of it, and only row 3 stays.
        if (type.equals("elder")) { //gray
            int white = 0xffE8E8E8, grey = 0xffC8C8C8;
            for (int c : new int[]{1, 2, 5, 6}) {
                out[3][c] = white;
                out[8][c] = grey;
                out[9][c] = white;
            }
            out[9][0] = grey;
            out[9][7] = grey;
        }

        if (winter()) collar(out);

        face = out;
        // Either icon may be null. draw() then shows no icon for that mood.
        angry = read("particle/angry", 0, 0, 8, 8);
        glint = read("particle/glint", 0, 0, 8, 8);
    }

    /** A winter hat on the top rows and a knitted scarf on the lower rows. */
    private static void collar(int[][] out) {
        int red = 0xffC8202A, dark = 0xff961820;
        int white = 0xfff2f2f2, grey = 0xffd4d4dc;

        for (int c = 0; c < W; c++) { // band
            out[0][c] = (c < 2) ? dark : red;
            out[1][c] = (c == 0) ? dark : red; // asymmetric
            out[2][c] = (c & 1) == 0 ? white : grey;
        }
        for (int r = 7; r < H; r++) { // scarf
            for (int c = 0; c < W; c++) {
                boolean nose = (c == 3 || c == 4) && r <= 8;
                if (nose) continue; // leave the nose showing
                // The loop starts at 7, so this only thins row 7 to columns 0, 1, 6 and 7.
                if (r <= 7 && c >= 2 && c <= 5) continue; // row 7 only at the sides
                out[r][c] = ((r + c) & 1) == 0 ? white : grey;
            }
        }
    }

    /** Crop a rectangle of texels from a texture in the loaded resource packs. */
    private static int[][] read(String path, int u, int v, int w, int h) {
        var stack = Minecraft.getInstance().getResourceManager()
                .getResourceStack(Compat.mc("textures/" + path + ".png"));
        if (stack.isEmpty()) return null; // missing texture
        // Only the first entry of the resource stack is read.
        try (var in = stack.get(0).open()) {
            var img = ImageIO.read(in);
            // Scale to the texture's resolution, so higher-resolution packs still crop right.
            int k = Math.max(1, img.getWidth() / (path.startsWith("entity") ? 64 : 8));
            int[][] r = new int[h][w];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    r[y][x] = img.getRGB((u + x) * k, (v + y) * k);
            return r;
        } catch (Exception e) { return null; }
    }

    /** Classic over: paint what has alpha over what is there. */
    private static void over(int[][] base, int[][] top, int dx, int dy) {
        if (top == null) return; // a missing texture just leaves the part out
        for (int y = 0; y < top.length; y++)
            for (int x = 0; x < top[y].length; x++) {
                // Alpha 16 or below counts as transparent. Painted pixels are forced opaque.
                if (top[y][x] >>> 24 <= 16) continue;  //transparency
                // Only the far edges are checked. The offsets used here are never negative.
                if (y + dy >= H || x + dx >= W) continue; // clip to the face
                base[y + dy][x + dx] = top[y][x] | 0xff000000;
            }
    }

    /** Draws the face at the given position, or at the last one while reacting if x is negative. */
    public static void draw(GuiGraphicsExtractor g, int x, int y) {
        if (!Config.get().teacher && !preview) return;

        // No position given: stay where it last was, but only during a reaction.
        if (x < 0) {
            if (lastX < 0 || !reacting()) return;
            x = lastX;
            y = lastY;
        } else {
            lastX = x;
            lastY = y;
        }
        // Built on first use, after forget(), or when key() changes.
        if (face == null || !madeFor.equals(key())) load();
        if (face.length == 0) return;

        long age = System.currentTimeMillis() - moodSince;
        boolean mood = reacting();
        // A bounce on a hit, a shake side to side on a miss.
        int dx = mood && !happy ? (int) Math.round(Math.sin(age / 45.0) * 2) : 0;
        int dy = mood && happy && age < 900 ? (int) Math.round(Math.abs(Math.sin(age / 110.0)) * 2) : 0;

        // The backdrop always covers the full-size box with a 2 px margin, even for the smaller
        // child.
        ClientCompat.fill(g, x - 2, y - 2, x + WIDTH + 2, y + HEIGHT + 2, 0xd0181a26);
        // The child is drawn smaller, centred horizontally and bottom-aligned in the same box.
        int scale = madeFor.startsWith("child") ? 2 : SCALE;
        x += (SCALE - scale) * W / 2;
        y += (SCALE - scale) * H;

        // Bob gently while talking.
        if (talking()) dy = (int) Math.round(Math.sin((System.currentTimeMillis() - talkingSince) / 90.0));
        for (int r = 0; r < H; r++)
            for (int c = 0; c < W; c++) {
                int px = face[r][c];
                // Texels never painted by a layer stay 0 and are skipped.
                if (px >>> 24 == 0) continue;
                if (mood && !happy) { // redden on a miss
                    // Adds 60 to the red channel, capped at 255.
                    int red = Math.min(255, ((px >> 16) & 0xff) + 60);
                    px = (px & ~0x00ff0000) | (red << 16);
                }
                int sx = x + dx + c * scale, sy = y + dy + r * scale;
                ClientCompat.fill(g, sx, sy, sx + scale, sy + scale, px | 0xff000000);
            }
        if (madeFor.endsWith("+winter"))
            ClientCompat.fill(g, x + dx + W * scale - 1, y + dy - 3, x + dx + W * scale + 4, y + dy + 2, 0xffF2F2F2);

        if (talking()) {
            // Uses the stored position, so the bubble ignores the shake and the child offset.
            int bx = lastX + WIDTH - 4, by = lastY - 12; // above the face
            ClientCompat.fill(g, bx, by, bx + 18, by + 9, 0xfff4f4f4); //bubble
            ClientCompat.fill(g, bx + 2, by + 9, bx + 5, by + 11, 0xfff4f4f4); // tail
            // One dot at a time.
            int dots = (int) ((System.currentTimeMillis() - talkingSince) / 300 % 4);
            for (int i = 0; i < Math.min(3, dots); i++)
                ClientCompat.fill(g, bx + 3 + i * 5, by + 4, bx + 5 + i * 5, by + 6, 0xff303040);
        }

        if (mood) {
            int[][] icon = happy ? glint : angry;
            if (icon != null) {
                // Rises 6 px over the first 600 ms, then holds.
                float up = Math.min(1f, age / 600f) * 6; //rising puff
                // Each icon texel becomes 2 by 2 px, so the icon is 16 px square.
                int ix = x + WIDTH - 6, iy = y - 8 - (int) up;
                for (int r = 0; r < 8; r++)
                    for (int c = 0; c < 8; c++) {
                        int px = icon[r][c];
                        if (px >>> 24 <= 16) continue;
                        ClientCompat.fill(g, ix + c * 2 - 4, iy + r * 2 - 4, ix + c * 2 - 2, iy + r * 2 - 2,
                                happy ? 0xff5be37d : px | 0xff000000);
                    }
            }
        }
    }
}
