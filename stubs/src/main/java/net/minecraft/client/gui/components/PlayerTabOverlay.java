// Stand-in for the game's net.minecraft.client.gui.components.PlayerTabOverlay: not the real game.
package net.minecraft.client.gui.components;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    /** The list, one display name a row, centred at the top of the screen over a dark panel. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, Collection<PlayerInfo> players) {
        var font = Minecraft.getInstance().font;
        int width = 0;
        for (PlayerInfo info : players) width = Math.max(width, font.width(getNameForDisplay(info)));
        int x = (screenWidth - width) / 2;
        int y = 10;
        graphics.fill(x - 2, y - 1, x + width + 2, y + players.size() * font.lineHeight, 0x80000000);
        for (PlayerInfo info : players) {
            graphics.text(font, getNameForDisplay(info), x, y, 0xFFFFFFFF);
            y += font.lineHeight;
        }
    }

    /** The name shown in the player list: the profile's name. */
    public Component getNameForDisplay(PlayerInfo playerInfo) {
        return Component.literal(playerInfo.getProfile().name());
    }
}
