package com.obbevio.sayitenglish.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Marker for the mod's networked payloads.
 */
public interface ModPacket extends CustomPacketPayload {
}
