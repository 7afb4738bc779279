// Stand-in for the game's net.minecraft.client.input.KeyEvent: not the real game; a plain value
// (modifier bits as GLFW: 1 shift, 2 control, 4 alt).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & 4) != 0;
    }

    /** Control+V. */
    public boolean isPaste() {
        return key == 86 && hasControlDown() && !hasShiftDown() && !hasAltDown();
    }
}
