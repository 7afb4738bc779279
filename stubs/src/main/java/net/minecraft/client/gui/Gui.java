// Stand-in for the game's net.minecraft.client.gui.Gui: not the real game. It holds the open screen
// and the HUD, and extracts one GUI frame (HUD, then the screen) into GuiGraphicsExtractor's framebuffer.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud;
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    /** Every screen change: the old screen is removed, the new one laid out at the GUI-scaled window size. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null && old != screen) old.removed();
        if (screen != null) {
            var window = minecraft.getWindow();
            screen.init(minecraft, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The open screen's tick (the game calls it once per client tick). */
    public void tick() {
        if (screen != null) screen.tick();
    }

    /**
     * One GUI frame, the stand-in's entry for GameRenderer.render: clears the framebuffer to the
     * window size, then extracts the HUD (Fabric's HUD elements) and the open screen into it.
     */
    public void extractFrame(GuiRenderState state, DeltaTracker deltaTracker) {
        var window = minecraft.getWindow();
        GuiGraphicsExtractor.beginFrame(window.getWidth(), window.getHeight(), window.getGuiScale());
        state.reset();
        int mouseX = (int) minecraft.mouseHandler.getScaledXPos(window);
        int mouseY = (int) minecraft.mouseHandler.getScaledYPos(window);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, state, mouseX, mouseY);
        extractRenderState(graphics, deltaTracker);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        hud.extractRenderState(graphics, deltaTracker);
        if (screen != null) {
            graphics.nextStratum();
            float a = deltaTracker == null ? 1.0f : deltaTracker.getGameTimeDeltaPartialTick(false);
            screen.extractBackground(graphics, graphics.mouseX, graphics.mouseY, a);
            screen.extractRenderState(graphics, graphics.mouseX, graphics.mouseY, a);
        }
    }
}
