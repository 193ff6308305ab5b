// Stand-in for Minecraft's StreamEncoder (stubs/; not part of the mod jar).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {

    void encode(O buffer, T value);
}
