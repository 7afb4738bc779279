// Stand-in for the game's net.minecraft.network.PacketListener: not the real game; something packets are handled by.
package net.minecraft.network;

public interface PacketListener {
}
