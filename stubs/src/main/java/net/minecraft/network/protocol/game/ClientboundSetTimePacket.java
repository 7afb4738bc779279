// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundSetTimePacket: not the real game;
// the server's time sync (sent every 20 server ticks).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetTime(this);
    }
}
