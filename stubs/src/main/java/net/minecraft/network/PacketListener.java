// Stand-in for Minecraft's PacketListener (stubs/; not part of the mod jar).
package net.minecraft.network;

/** The game-side handler bound to one end of a connection. */
public interface PacketListener {
}
