// Stand-in for Forge's network Channel (stubs/; not part of the mod jar).
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named, versioned payload channel. A payload goes out as its channel name, its type id and
 * the bytes its codec writes; the other end reads it back and calls the handler.
 */
public final class Channel<P extends CustomPacketPayload> {

    private static final Logger LOGGER = LoggerFactory.getLogger("Channel");
    private static final Map<Identifier, Channel<?>> ALL = new ConcurrentHashMap<>();

    /** A payload type's codec and handler. */
    public record Entry<T>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                    BiConsumer<T, CustomPayloadEvent.Context> handler) {
    }

    private final Identifier name;
    private final int version;
    private final Map<Identifier, Entry<?>> clientbound;
    private final Map<Identifier, Entry<?>> serverbound;

    public Channel(Identifier name, int version, Map<Identifier, Entry<?>> clientbound, Map<Identifier, Entry<?>> serverbound) {
        this.name = name;
        this.version = version;
        this.clientbound = Map.copyOf(clientbound);
        this.serverbound = Map.copyOf(serverbound);
        ALL.put(name, this);
    }

    public static Channel<?> byName(Identifier name) {
        return ALL.get(name);
    }

    /** Every channel built so far, with its version. */
    public static Map<Identifier, Integer> versions() {
        Map<Identifier, Integer> out = new HashMap<>();
        ALL.forEach((name, channel) -> out.put(name, channel.version));
        return out;
    }

    /** True when the other end of the connection registered this channel with the same version. */
    public boolean isRemotePresent(Connection connection) {
        return connection.remote().hasChannel(name, version);
    }

    /** Encodes the payload and hands the bytes to the other end. */
    @SuppressWarnings("unchecked")
    public void send(P packet, Connection connection) {
        Identifier id = packet.type().id();
        Entry<Object> entry = (Entry<Object>) (connection.isClientSide() ? serverbound : clientbound).get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered to go "
                    + (connection.isClientSide() ? "serverbound" : "clientbound") + " on channel " + name);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        buf.writeIdentifier(name);
        buf.writeIdentifier(id);
        entry.codec().encode(buf, packet);
        connection.transmit(buf.toByteArray());
    }

    /** Reads one payload arriving at {@code connection} and hands it on. Throws when it can't be read. */
    @SuppressWarnings("unchecked")
    public void receive(Connection connection, RegistryFriendlyByteBuf buf) {
        Identifier id = buf.readIdentifier();
        Entry<Object> entry = (Entry<Object>) (connection.isClientSide() ? clientbound : serverbound).get(id);
        if (entry == null) {
            throw new IllegalStateException("Unknown payload " + id + " on channel " + name);
        }
        Object payload = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Packet was larger than I expected, found " + buf.readableBytes()
                    + " bytes extra whilst reading packet " + id);
        }
        if (connection.sink() != null) {
            connection.sink().accept(payload);
            return;
        }
        CustomPayloadEvent.Context context = new CustomPayloadEvent.Context(connection);
        entry.handler().accept(payload, context);
        if (!context.getPacketHandled()) {
            LOGGER.warn("Payload {} on channel {} was not marked handled", id, name);
        }
    }
}
