// Stand-in for the game's net.minecraft.network.codec.StreamMemberEncoder: not the real game; a value writes itself.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
