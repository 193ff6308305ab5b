// Stand-in for Minecraft's KeyboardHandler (stubs/; not part of the mod jar).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Keys from the host. With a screen open a press goes to the screen; with none it presses the key
 * mappings bound to it. The clipboard is a string, also printed as {@code [clipboard] …}.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key going down (true) or up (false), by GLFW code. */
    public void keyPress(int key, boolean down) {
        minecraft.getWindow().setKeyDown(key, down);
        InputConstants.Key k = InputConstants.key(key);
        // A release never reaches the screen here, while Minecraft's KeyboardHandler passes it to
        // the open screen's keyReleased.
        if (!down) {
            KeyMapping.set(k, false);
        } else if (minecraft.screen != null) {
            minecraft.screen.keyPressed(new KeyEvent(key, 0, 0));
        } else {
            KeyMapping.set(k, true);
            KeyMapping.click(k);
        }
    }

    /** Characters typed into the open screen. */
    public void charTyped(String text) {
        text.codePoints().forEach(c -> {
            if (minecraft.screen != null) minecraft.screen.charTyped(new CharacterEvent(c, 0));
        });
    }

    public void setClipboard(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text);
    }
}
