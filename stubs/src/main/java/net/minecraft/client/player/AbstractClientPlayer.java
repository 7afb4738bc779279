// Stand-in for the game's net.minecraft.client.player.AbstractClientPlayer: not the real game; a player on
// the client with a skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    /** The game's default skin for a player without one of their own; no cape, no elytra. */
    private PlayerSkin skin = new PlayerSkin(new ClientAsset.ResourceTexture(
            Identifier.withDefaultNamespace("entity/player/wide/steve"),
            Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")),
            null, null, PlayerModelType.WIDE, false);

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    public void setSkin(PlayerSkin skin) {
        this.skin = skin;
    }
}
