/*
 * Gathers thin wrappers around Minecraft client, GLFW and GUI drawing calls so the rest of the
 * client calls through one class. Key mappings all share one category that is registered when the
 * class loads. Key codes below 256 are translated from USB HID usage ids to GLFW codes before the
 * mapping is built. The drawing helpers forward to the graphics object, with push and pop
 * bracketing any scaled or moved drawing. Text direction comes from java.text.Bidi.
 */
package com.obbevio.sayitenglish.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.obbevio.sayitenglish.SayIt;

import java.text.Bidi;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/** Helpers that keep the Minecraft client calls in one place. */
public final class ClientCompat {
    private ClientCompat() {}

    /**
     * Registered once, during class initialisation, under the mod's "main" id; every mapping made
     * by key() shares it.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(SayIt.id("main"));

    /**
     * A key mapping in the mod's category. Codes below 256 are USB HID keyboard usage ids
     * (4 = A … 29 = Z, 226 = Left Alt, 229 = Right Shift); 256 and up are GLFW key codes as
     * they are (321..324 = keypad 1..4).
     */
    public static KeyMapping key(String name, int code) {
        // Example: code 4 goes through glfw and becomes GLFW_KEY_A, while 321 is passed through
        // unchanged. An unmapped id below 256 becomes GLFW_KEY_UNKNOWN.
        return new KeyMapping(name, code < 256 ? glfw(code) : code, CATEGORY);
    }

    /** The GLFW key code of a USB HID keyboard usage id, or GLFW_KEY_UNKNOWN. */
    private static int glfw(int usage) {
        // Letters, digits 1..9, F-keys and keypad 1..9 run in the same order in both numberings,
        // so an offset from the range start is enough. Example: usage 6 is A + 2, which is
        // GLFW_KEY_C.
        if (usage >= 4 && usage <= 29) return GLFW.GLFW_KEY_A + usage - 4;
        // 0 is handled on its own at 39, because HID puts it after 9 while GLFW puts it before 1.
        if (usage >= 30 && usage <= 38) return GLFW.GLFW_KEY_1 + usage - 30;
        if (usage >= 58 && usage <= 69) return GLFW.GLFW_KEY_F1 + usage - 58;
        // Keypad 0 sits apart at 98, after keypad 9, so it is also a separate case.
        if (usage >= 89 && usage <= 97) return GLFW.GLFW_KEY_KP_1 + usage - 89;
        if (usage >= 104 && usage <= 115) return GLFW.GLFW_KEY_F13 + usage - 104;
        return switch (usage) {
            case 39 -> GLFW.GLFW_KEY_0;
            case 40 -> GLFW.GLFW_KEY_ENTER;
            case 41 -> GLFW.GLFW_KEY_ESCAPE;
            case 42 -> GLFW.GLFW_KEY_BACKSPACE;
            case 43 -> GLFW.GLFW_KEY_TAB;
            case 44 -> GLFW.GLFW_KEY_SPACE;
            case 45 -> GLFW.GLFW_KEY_MINUS;
            case 46 -> GLFW.GLFW_KEY_EQUAL;
            case 47 -> GLFW.GLFW_KEY_LEFT_BRACKET;
            case 48 -> GLFW.GLFW_KEY_RIGHT_BRACKET;
            // Two usage ids map to the same backslash key.
            case 49, 50 -> GLFW.GLFW_KEY_BACKSLASH;
            case 51 -> GLFW.GLFW_KEY_SEMICOLON;
            case 52 -> GLFW.GLFW_KEY_APOSTROPHE;
            case 53 -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            case 54 -> GLFW.GLFW_KEY_COMMA;
            case 55 -> GLFW.GLFW_KEY_PERIOD;
            case 56 -> GLFW.GLFW_KEY_SLASH;
            case 57 -> GLFW.GLFW_KEY_CAPS_LOCK;
            case 70 -> GLFW.GLFW_KEY_PRINT_SCREEN;
            case 71 -> GLFW.GLFW_KEY_SCROLL_LOCK;
            case 72 -> GLFW.GLFW_KEY_PAUSE;
            case 73 -> GLFW.GLFW_KEY_INSERT;
            case 74 -> GLFW.GLFW_KEY_HOME;
            case 75 -> GLFW.GLFW_KEY_PAGE_UP;
            case 76 -> GLFW.GLFW_KEY_DELETE;
            case 77 -> GLFW.GLFW_KEY_END;
            case 78 -> GLFW.GLFW_KEY_PAGE_DOWN;
            case 79 -> GLFW.GLFW_KEY_RIGHT;
            case 80 -> GLFW.GLFW_KEY_LEFT;
            case 81 -> GLFW.GLFW_KEY_DOWN;
            case 82 -> GLFW.GLFW_KEY_UP;
            case 83 -> GLFW.GLFW_KEY_NUM_LOCK;
            case 84 -> GLFW.GLFW_KEY_KP_DIVIDE;
            case 85 -> GLFW.GLFW_KEY_KP_MULTIPLY;
            case 86 -> GLFW.GLFW_KEY_KP_SUBTRACT;
            case 87 -> GLFW.GLFW_KEY_KP_ADD;
            case 88 -> GLFW.GLFW_KEY_KP_ENTER;
            case 98 -> GLFW.GLFW_KEY_KP_0;
            case 99 -> GLFW.GLFW_KEY_KP_DECIMAL;
            case 100 -> GLFW.GLFW_KEY_WORLD_2;
            case 101 -> GLFW.GLFW_KEY_MENU;
            case 103 -> GLFW.GLFW_KEY_KP_EQUAL;
            case 224 -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case 225 -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case 226 -> GLFW.GLFW_KEY_LEFT_ALT;
            case 227 -> GLFW.GLFW_KEY_LEFT_SUPER;
            case 228 -> GLFW.GLFW_KEY_RIGHT_CONTROL;
            case 229 -> GLFW.GLFW_KEY_RIGHT_SHIFT;
            case 230 -> GLFW.GLFW_KEY_RIGHT_ALT;
            case 231 -> GLFW.GLFW_KEY_RIGHT_SUPER;
            // Every id not listed, such as 102 or 232..255, ends here.
            default -> GLFW.GLFW_KEY_UNKNOWN;
        };
    }

    /** Is the keyboard key with this GLFW code held down right now. */
    public static boolean keyHeld(int code) {
        // Reads the live key state from the window, not from a key mapping, so it sees the
        // physical key whatever it is bound to.
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), code);
    }

    /** Opens the screen, or closes the open one with null. */
    public static void openScreen(Minecraft mc, Screen screen) {
        mc.setScreen(screen);
    }

    public static Screen currentScreen(Minecraft mc) {
        // Null when no screen is open.
        return mc.screen;
    }

    /** Opens an https link or a {@code file:} folder with the system's handler. */
    public static void openLink(String url) {
        Util.getPlatform().openUri(url);
    }

    public static void fill(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        g.fill(x1, y1, x2, y2, color);
    }

    public static void text(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        g.text(font, text, x, y, color);
    }

    /** Text centred on x. */
    public static void centered(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        g.centeredText(font, text, x, y, color);
    }

    public static int width(Font font, String text) {
        return font.width(text);
    }

    /** Moves the origin to (x, y) and scales everything drawn until {@link #pop}. */
    public static void push(GuiGraphicsExtractor g, float x, float y, float scale) {
        // Translating before scaling keeps x and y in unscaled units. Example: after push(g, 10,
        // 20, 2), text at (5, 0) lands at (20, 20). Every push needs its pop, or the transform
        // carries into later drawing.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
    }

    public static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    /** The item's icon with its count. */
    public static void item(GuiGraphicsExtractor g, ItemStack stack, int x, int y) {
        g.item(stack, x, y);
        // The decorations are drawn after the icon so the count sits on top; they use the client's
        // own font.
        g.itemDecorations(Minecraft.getInstance().font, stack, x, y);
    }

    /** True when the text's first strongly directed letter is written right to left. */
    public static boolean rightToLeft(String text) {
        // With the default-left-to-right flag, text that has no strongly directed letters (digits,
        // punctuation, empty) counts as left to right, so this returns false for it. A Hebrew or
        // Arabic word returns true.
        return !new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
    }
}
