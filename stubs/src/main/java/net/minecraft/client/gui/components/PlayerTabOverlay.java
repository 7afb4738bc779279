// Stand-in for the game's net.minecraft.client.gui.components.PlayerTabOverlay: not the real game.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    /** The name shown in the player list: the profile's name. */
    public Component getNameForDisplay(PlayerInfo playerInfo) {
        return Component.literal(playerInfo.getProfile().name());
    }
}
