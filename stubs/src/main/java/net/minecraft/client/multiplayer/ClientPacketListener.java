// Stand-in for Minecraft's ClientPacketListener (stubs/; not part of the mod jar).
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;

/** The client's play handler, bound to the client end of the connection. */
public class ClientPacketListener implements PacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
        connection.setListener(this);
    }

    public Connection getConnection() {
        return connection;
    }
}
