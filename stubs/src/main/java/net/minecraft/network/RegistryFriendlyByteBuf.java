// Stand-in for Minecraft's RegistryFriendlyByteBuf (stubs/; not part of the mod jar).
package net.minecraft.network;

/** The play-phase buffer payload codecs read and write. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {

    public RegistryFriendlyByteBuf() {
    }

    public RegistryFriendlyByteBuf(byte[] bytes) {
        super(bytes);
    }
}
