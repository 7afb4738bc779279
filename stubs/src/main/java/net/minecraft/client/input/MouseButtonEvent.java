// Stand-in for the game's net.minecraft.client.input.MouseButtonEvent: not the real game; a plain value.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public boolean hasShiftDown() {
        return (buttonInfo.modifiers() & 1) != 0;
    }

    public boolean hasControlDown() {
        return (buttonInfo.modifiers() & 2) != 0;
    }

    public boolean hasAltDown() {
        return (buttonInfo.modifiers() & 4) != 0;
    }
}
