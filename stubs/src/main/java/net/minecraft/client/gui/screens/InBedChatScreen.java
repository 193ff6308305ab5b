// Stand-in for Minecraft's InBedChatScreen (stubs/; not part of the mod jar).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The screen shown while the player lies in bed. */
public class InBedChatScreen extends Screen {
    /**
     * No chat box or leave-bed button, unlike the game's screen.
     */
    public InBedChatScreen() {
        super(Component.translatable("multiplayer.stopSleeping"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
