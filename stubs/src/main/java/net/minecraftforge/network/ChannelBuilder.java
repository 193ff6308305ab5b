// Stand-in for Forge's ChannelBuilder (stubs/; not part of the mod jar).
package net.minecraftforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.network.payload.PayloadProtocol;

/** Starts a channel: its name and protocol version. */
public final class ChannelBuilder {

    private final Identifier name;
    private int version;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.version = version;
        return this;
    }

    public PayloadProtocol<RegistryFriendlyByteBuf, CustomPacketPayload> payloadChannel() {
        return new PayloadProtocol<>(name, version);
    }
}
