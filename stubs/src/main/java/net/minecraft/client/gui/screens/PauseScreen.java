// Stand-in for the game's net.minecraft.client.gui.screens.PauseScreen: not the real game; the
// pause menu with "Return to Game" and "Disconnect" buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int x = width / 2 - 102;
        int y = height / 4 + 8;
        // Only these two buttons are made here; the game's pause menu adds more, such as Options.
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> onClose())
                .bounds(x, y, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.disconnect"),
                b -> minecraft.disconnectWithSavingScreen()).bounds(x, y + 24, 204, 20).build());
    }
}
