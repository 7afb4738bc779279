// Stand-in for the game's net.minecraft.client.gui.components.AbstractWidget: not the real game; a
// plain box with a message, drawn as a filled rectangle with its text.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private final Component message;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Component getMessage() {
        return message;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        if (!visible) return;
        boolean hover = active && isMouseOver(mouseX, mouseY);
        graphics.fill(x, y, x + width, y + height, hover ? 0xFF5A5A5A : 0xFF3A3A3A);
        graphics.fill(x, y + height - 1, x + width, y + height, 0xFF1A1A1A);
        var font = Minecraft.getInstance().font;
        int tw = font.width(message);
        graphics.text(font, message, x + (width - tw) / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /**
     * Unlike the game's widget, which plays the button click sound before onClick, this stub plays
     * no sound; it still takes only the left button over an active, visible widget.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !isMouseOver(event.x(), event.y()) || event.button() != 0) return false;
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }
}
