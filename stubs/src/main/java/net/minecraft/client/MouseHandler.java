// Stand-in for Minecraft's MouseHandler (stubs/; not part of the mod jar).
package net.minecraft.client;

import net.minecraft.client.input.MouseButtonEvent;

/** The mouse position (GUI pixels) and its buttons, handed to the open screen. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double x = -1, y = -1;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Gives the position last set by moveTo, in GUI pixels; the game's mouse handler reports
     * window pixels and screens scale them down.
     */
    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }

    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** A button going down (true) or up (false) where the mouse is. */
    public void button(int button, boolean down) {
        if (minecraft.screen == null) return;
        MouseButtonEvent e = new MouseButtonEvent(x, y, button);
        if (down) minecraft.screen.mouseClicked(e, false);
        else minecraft.screen.mouseReleased(e);
    }
}
