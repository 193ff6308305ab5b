// Stand-in for Minecraft's KeyMapping (stubs/; not part of the mod jar).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named key binding: held state and a count of presses not yet consumed. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    /**
     * The key stays fixed for the mapping's life, while Minecraft's KeyMapping can be rebound with
     * setKey.
     */
    private final InputConstants.Key key;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.key = InputConstants.key(keyCode);
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        synchronized (ALL) {
            return ALL.stream().filter(m -> m.key == key).toList();
        }
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : bound(key)) m.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : bound(key)) m.setDown(down);
    }

    /** Opening a screen lets go of every key and drops the clicks not yet consumed. */
    public static void releaseAll() {
        synchronized (ALL) {
            for (KeyMapping m : ALL) {
                m.clickCount = 0;
                m.isDown = false;
            }
        }
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public String saveString() {
        return key.getName();
    }

    /** A group of mappings in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
