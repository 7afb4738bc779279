// Stand-in for the game's net.minecraft.network.codec.StreamDecoder: not the real game; reads a value from a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
