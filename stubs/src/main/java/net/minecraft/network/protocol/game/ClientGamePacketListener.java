// Stand-in for the game's net.minecraft.network.protocol.game.ClientGamePacketListener: not the real game;
// the play packets the stand-in knows.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    void handleSetTime(ClientboundSetTimePacket packet);
}
