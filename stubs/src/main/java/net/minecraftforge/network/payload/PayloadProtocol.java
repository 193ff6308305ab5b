// Stand-in for Forge's PayloadProtocol (stubs/; not part of the mod jar).
package net.minecraftforge.network.payload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A payload channel being built, before its packet types are added. */
public final class PayloadProtocol<B, P extends CustomPacketPayload> {

    private final Identifier name;
    private final int version;

    public PayloadProtocol(Identifier name, int version) {
        this.name = name;
        this.version = version;
    }

    /** The play phase: the only one the stand-in host has. */
    public PayloadProtocol<B, P> play() {
        return this;
    }

    public PayloadFlow<B, P> clientbound() {
        return new PayloadFlow<>(name, version, true);
    }
}
