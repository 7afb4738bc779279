// Stand-in for the game's net.minecraft.network.protocol.Packet: not the real game; a packet applies itself to its listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
