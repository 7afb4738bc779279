// Stand-in for the game's net.minecraft.client.player.LocalPlayer: not the real game; the player this client
// controls, with its connection.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.connection = connection;
    }

    /** Spectator when the client's game mode says so. */
    @Override
    public boolean isSpectator() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.gameMode != null && mc.gameMode.getPlayerMode() == GameType.SPECTATOR;
    }
}
