// Stand-in for the game's net.minecraft.client.gui.screens.TitleScreen: not the real game; a plain
// screen with the game's name on it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        Component name = Component.literal("Minecraft");
        graphics.text(font, name, (width - font.width(name)) / 2, height / 4, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, a);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The title screen is where the game rests: Escape does not close it. */
    @Override
    public void onClose() {
    }
}
