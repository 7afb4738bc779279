// Stand-in for the game's net.minecraft.client.gui.screens.Screen: not the real game. A plain screen:
// its widgets, input routed to them, Escape closes, init fires Fabric's AFTER_INIT.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public abstract class Screen {
    private static final int KEY_ESCAPE = 256;

    protected final Component title;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by setScreen (and on resize): lays the screen out anew, then fires AFTER_INIT. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {
    }

    /** The screen's own widget list (Fabric's Screens.getWidgets hands it out). */
    public List<AbstractWidget> widgets() {
        return widgets;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        for (AbstractWidget w : widgets) w.extractRenderState(graphics, mouseX, mouseY, a);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        extractTransparentBackground(graphics);
    }

    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0xB0101010);
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here; the game's Screen first asks shouldCloseOnEsc and also moves
        // focus with Tab and the arrow keys.
        if (event.key() == KEY_ESCAPE) {
            onClose();
            return true;
        }
        return false;
    }

    /**
     * Releases, typed characters, drags and scrolls reach no widget here, while the game's Screen
     * passes them on to its focused or hovered child.
     */
    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // No focus or dragging state is set here on a click, unlike the game.
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(event, doubleClick)) return true;
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void onFilesDrop(List<Path> paths) {
    }

    /**
     * A click on a chat component's style: a run-command click runs the command; the stand-in does no
     * other action. True when the style carried a click event.
     */
    public boolean handleComponentClicked(Style style) {
        ClickEvent click = style == null ? null : style.getClickEvent();
        if (click instanceof ClickEvent.RunCommand run && minecraft != null && minecraft.player != null) {
            minecraft.player.connection.sendCommand(run.command().startsWith("/") ? run.command().substring(1) : run.command());
        }
        return click != null;
    }
}
