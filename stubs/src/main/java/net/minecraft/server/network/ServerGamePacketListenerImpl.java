// Stand-in for Minecraft's ServerGamePacketListenerImpl (stubs/; not part of the mod jar).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's side of the connection on the server; chat it is sent is printed. */
public class ServerGamePacketListenerImpl implements PacketListener {
    public final ServerPlayer player;
    private final Connection connection;
    /** Put into the printed lines ("[chat bob] ..."), so bots can be told apart; empty for the player. */
    public String tag = "";

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        // A payload handler's context finds its sender through the connection's listener.
        connection.setListener(this);
    }

    public Connection getConnection() {
        return connection;
    }

    /** Chat ({@code [chat] ...}) or the line over the hotbar ({@code [overlay] ...}). */
    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println("[" + (overlay ? "overlay" : "chat") + tag + "] " + message.getString());
    }
}
