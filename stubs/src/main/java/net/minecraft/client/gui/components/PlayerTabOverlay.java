// Stand-in for the game's net.minecraft.client.gui.components.PlayerTabOverlay: not the real game.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    /** The list, one display name a row, centred at the top of the screen over a dark panel. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, Collection<PlayerInfo> players) {
        var font = Minecraft.getInstance().font;
        // Each name is made once and used both to measure the panel and to draw the row.
        List<Component> names = new ArrayList<>(players.size());
        for (PlayerInfo info : players) names.add(getNameForDisplay(info));
        int width = 0;
        for (Component name : names) width = Math.max(width, font.width(name));
        int x = (screenWidth - width) / 2;
        int y = 10;
        graphics.fill(x - 2, y - 1, x + width + 2, y + players.size() * font.lineHeight, 0x80000000);
        for (Component name : names) {
            graphics.text(font, name, x, y, 0xFFFFFFFF);
            y += font.lineHeight;
        }
    }

    /** The name shown in the player list: the profile's name. */
    public Component getNameForDisplay(PlayerInfo playerInfo) {
        // Unlike the game, no tab-list display name or team formatting is used; only the profile
        // name.
        return Component.literal(playerInfo.getProfile().name());
    }
}
