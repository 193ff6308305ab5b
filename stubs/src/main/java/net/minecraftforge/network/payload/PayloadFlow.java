// Stand-in for Forge's PayloadFlow (stubs/; not part of the mod jar).
package net.minecraftforge.network.payload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;

/** Adds packet types to a channel, first in one direction, then the other. */
public final class PayloadFlow<B, P extends CustomPacketPayload> {

    private final Identifier name;
    private final int version;
    private boolean clientbound;
    private final Map<Identifier, Channel.Entry<?>> toClient = new LinkedHashMap<>();
    private final Map<Identifier, Channel.Entry<?>> toServer = new LinkedHashMap<>();

    PayloadFlow(Identifier name, int version, boolean clientbound) {
        this.name = name;
        this.version = version;
        this.clientbound = clientbound;
    }

    /** Adds a type going the current direction; a type id may be added once per direction. */
    @SuppressWarnings("unchecked")
    public <T extends P> PayloadFlow<B, P> add(CustomPacketPayload.Type<T> type, StreamCodec<B, T> codec,
                                             BiConsumer<T, CustomPayloadEvent.Context> handler) {
        Map<Identifier, Channel.Entry<?>> into = clientbound ? toClient : toServer;
        if (into.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " added twice to channel " + name);
        }
        into.put(type.id(), new Channel.Entry<>((StreamCodec<? super RegistryFriendlyByteBuf, T>) codec, handler));
        return this;
    }

    public PayloadFlow<B, P> serverbound() {
        clientbound = false;
        return this;
    }

    public Channel<P> build() {
        return new Channel<>(name, version, toClient, toServer);
    }
}
