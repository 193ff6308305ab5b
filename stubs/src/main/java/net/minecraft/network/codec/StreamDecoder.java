// Stand-in for Minecraft's StreamDecoder (stubs/; not part of the mod jar).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {

    T decode(I buffer);
}
