// Stand-in for Minecraft's Connection: one end of a loopback connection (stubs/; not part of the mod jar).
package net.minecraft.network;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraftforge.network.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One end of an in-memory connection. What one end sends reaches the other as bytes, read back
 * by the channel it was sent on; a packet the other end can't read disconnects both ends.
 */
public final class Connection {

    private static final Logger LOGGER = LoggerFactory.getLogger("Connection");

    private final boolean clientSide;
    private final Executor gameThread;
    private final Map<Identifier, Integer> channels;
    private Connection remote;
    private PacketListener listener;
    private Consumer<Object> sink;
    private Consumer<Component> onDisconnect;
    private volatile Component disconnectedReason;

    private Connection(boolean clientSide, Executor gameThread) {
        this.clientSide = clientSide;
        this.gameThread = gameThread;
        this.channels = Channel.versions();
    }

    /**
     * A connected pair, both ends having every channel built so far. Returns the client end;
     * {@link #remote()} is the server end. Work a packet handler enqueues runs on the receiving
     * side's executor.
     */
    public static Connection loopback(Executor clientThread, Executor serverThread) {
        Connection client = new Connection(true, clientThread);
        Connection server = new Connection(false, serverThread);
        client.remote = server;
        server.remote = client;
        return client;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public Connection remote() {
        return remote;
    }

    public Executor gameThread() {
        return gameThread;
    }

    /** True when this end registered the channel with this version. */
    public boolean hasChannel(Identifier name, int version) {
        Integer v = channels.get(name);
        return v != null && v == version;
    }

    public PacketListener getPacketListener() {
        return listener;
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    /** Payloads this end receives go to the sink instead of the channel's handlers (a bot's end). */
    public void setSink(Consumer<Object> sink) {
        this.sink = sink;
    }

    public Consumer<Object> sink() {
        return sink;
    }

    /** Called once with the reason when this end is disconnected. */
    public void setDisconnectListener(Consumer<Component> onDisconnect) {
        this.onDisconnect = onDisconnect;
    }

    public boolean isConnected() {
        return disconnectedReason == null;
    }

    /** Sends raw packet bytes to the other end. */
    public void transmit(byte[] bytes) {
        if (isConnected()) {
            remote.receive(bytes);
        }
    }

    private void receive(byte[] bytes) {
        if (!isConnected()) {
            return;
        }
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(bytes);
            Identifier name = buf.readIdentifier();
            Channel<?> channel = Channel.byName(name);
            if (channel == null || !channels.containsKey(name)) {
                LOGGER.warn("Unknown custom packet identifier: {}", name);
                return;
            }
            channel.receive(this, buf);
        } catch (RuntimeException e) {
            LOGGER.error("Error receiving packet on the {} side", clientSide ? "client" : "server", e);
            disconnect(Component.literal("Internal Exception: " + e));
        }
    }

    /** Closes both ends; each end's listener hears the reason. */
    public void disconnect(Component reason) {
        if (!isConnected()) {
            return;
        }
        disconnectedReason = reason;
        remote.disconnectedReason = reason;
        remote.notifyDisconnect();
        notifyDisconnect();
    }

    private void notifyDisconnect() {
        if (onDisconnect != null) {
            onDisconnect.accept(disconnectedReason);
        } else {
            LOGGER.warn("Disconnected ({} side): {}", clientSide ? "client" : "server", disconnectedReason.getString());
        }
    }
}
