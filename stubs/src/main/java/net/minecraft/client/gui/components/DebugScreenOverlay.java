// Stand-in for the game's net.minecraft.client.gui.components.DebugScreenOverlay: not the real game;
// it keeps the last frame duration it was given.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private long lastFrameNanos;

    public boolean showDebugScreen() {
        return false;
    }

    /** The game's renderer reports every frame's duration here. */
    public void logFrameDuration(long nanos) {
        lastFrameNanos = nanos;
    }
}
