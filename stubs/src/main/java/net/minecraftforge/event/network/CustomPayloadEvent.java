// Stand-in for Forge's CustomPayloadEvent (stubs/; not part of the mod jar).
package net.minecraftforge.event.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Holds the context a payload handler gets. */
public final class CustomPayloadEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger("CustomPayloadEvent");

    private CustomPayloadEvent() {
    }

    /** The receiving end of one payload. */
    public static final class Context {

        private final Connection connection;
        private boolean packetHandled;

        public Context(Connection connection) {
            this.connection = connection;
        }

        /** Runs the work on the receiving side's game thread; if it throws, the connection drops. */
        public void enqueueWork(Runnable work) {
            connection.gameThread().execute(() -> {
                if (!connection.isConnected()) {
                    return;
                }
                try {
                    work.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Failed to handle packet", e);
                    connection.disconnect(Component.literal("Packet handling error: " + e));
                }
            });
        }

        /** The player who sent it, on the server side; null on the client. */
        public ServerPlayer getSender() {
            return connection.getPacketListener() instanceof ServerGamePacketListenerImpl l ? l.player : null;
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
