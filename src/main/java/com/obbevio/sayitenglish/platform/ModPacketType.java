/*
 * Pairs a custom payload type with the stream codec that writes and reads it. The codec may work
 * on registry-aware buffers or any of their supertypes. channel exposes the type's id for filing
 * receivers.
 */
package com.obbevio.sayitenglish.platform;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One payload type of the mod's channel: its id and how it is written and read.
 */
public record ModPacketType<T extends ModPacket>(CustomPacketPayload.Type<T> type,
                                                StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {

    /** The key client receivers are filed under; the same id a packet reports by type().id(). */
    public Identifier channel() {
        return type.id();
    }
}
