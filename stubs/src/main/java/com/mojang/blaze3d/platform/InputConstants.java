// Stand-in for Minecraft's InputConstants (stubs/; not part of the mod jar).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Keys by GLFW code and by their saved names ("key.keyboard.y", "key.mouse.left"). */
public final class InputConstants {

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public static final Key UNKNOWN = new Key("key.keyboard.unknown", Type.KEYSYM, -1);

    private static final Map<Integer, String> NAMES = new HashMap<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) NAMES.put((int) Character.toUpperCase(c), String.valueOf(c));
        for (int d = 0; d <= 9; d++) {
            NAMES.put(48 + d, String.valueOf(d));
            NAMES.put(320 + d, "keypad." + d);
        }
        String[] named = {"32 space", "39 apostrophe", "44 comma", "45 minus", "46 period", "47 slash",
                "59 semicolon", "61 equal", "91 left.bracket", "92 backslash", "93 right.bracket", "96 grave.accent",
                "256 escape", "257 enter", "258 tab", "259 backspace", "260 insert", "261 delete", "262 right",
                "263 left", "264 down", "265 up", "266 page.up", "267 page.down", "268 home", "269 end",
                "280 caps.lock", "330 keypad.decimal", "331 keypad.divide", "332 keypad.multiply",
                "333 keypad.subtract", "334 keypad.add", "335 keypad.enter", "336 keypad.equal",
                "340 left.shift", "341 left.control", "342 left.alt", "343 left.win", "344 right.shift",
                "345 right.control", "346 right.alt", "347 right.win", "348 menu"};
        for (String n : named) {
            String[] p = n.split(" ");
            NAMES.put(Integer.parseInt(p[0]), p[1]);
        }
        // Only F1 to F12 get names here, while Minecraft names function keys up to F25; higher
        // codes fall back to key.keyboard.N.
        for (int f = 1; f <= 12; f++) NAMES.put(289 + f, "f" + f);
    }

    private InputConstants() {}

    /** The keyboard key with this GLFW code. */
    public static Key key(int code) {
        String n = NAMES.get(code);
        return getKey("key.keyboard." + (n != null ? n : code < 0 ? "unknown" : String.valueOf(code)));
    }

    /** A key from its saved name; "key.keyboard.N" names a key without a name of its own. */
    public static Key getKey(String name) {
        synchronized (BY_NAME) {
            Key k = BY_NAME.get(name);
            if (k != null) return k;
            if (name.startsWith("key.mouse.")) {
                String b = name.substring(10);
                int button = b.equals("left") ? 0 : b.equals("right") ? 1 : b.equals("middle") ? 2
                        : Integer.parseInt(b) - 1;
                k = new Key(name, Type.MOUSE, button);
            } else if (name.startsWith("key.keyboard.")) {
                String n = name.substring(13);
                int code = -1;
                for (var e : NAMES.entrySet()) if (e.getValue().equals(n)) code = e.getKey();
                if (code < 0 && n.matches("\\d+")) code = Integer.parseInt(n);
                if (code < 0 && !n.equals("unknown")) throw new IllegalArgumentException("Unknown key name: " + name);
                k = code < 0 ? UNKNOWN : new Key(name, Type.KEYSYM, code);
            } else {
                throw new IllegalArgumentException("Unknown key name: " + name);
            }
            BY_NAME.put(name, k);
            return k;
        }
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** Printable keys show their own letter; the others read from the lang files. */
        public Component getDisplayName() {
            // Minecraft asks GLFW for the keyboard layout's name of a printable key, but this stub
            // takes the last part of the saved name, so key.keyboard.y shows Y on any layout.
            String n = name.substring(name.lastIndexOf('.') + 1);
            boolean printable = type == Type.KEYSYM && n.length() == 1 && !name.contains("keypad");
            return printable ? Component.literal(n.toUpperCase(Locale.ROOT)) : Component.translatable(name);
        }
    }
}
