// Stand-in for Minecraft's LocalPlayer (stubs/; not part of the mod jar).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The player on this client; messages to it print as {@code [chat] …} and {@code [overlay] …}. */
public class LocalPlayer extends Player {

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    @Override
    public void sendOverlayMessage(Component message) {
        System.out.println("[overlay] " + message.getString());
    }
}
