// Stand-in for Minecraft's Window (stubs/; not part of the mod jar).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** A window of fixed size with no display: only its size, GUI scale and which keys are held. */
public final class Window {
    private final int width;
    private final int height;
    private final int guiScale;
    private final Set<Integer> held = new HashSet<>();

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        // Integer division drops a partial scaled pixel here, while Minecraft's Window rounds it
        // up.
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    public synchronized boolean isKeyDown(int key) {
        return held.contains(key);
    }

    public synchronized void setKeyDown(int key, boolean down) {
        if (down) held.add(key);
        else held.remove(key);
    }
}
