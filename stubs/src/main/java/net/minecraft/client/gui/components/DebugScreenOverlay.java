// Stand-in for the game's net.minecraft.client.gui.components.DebugScreenOverlay: not the real game;
// it is told each frame's duration and keeps nothing (the mod's mixin taps logFrameDuration).
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    public boolean showDebugScreen() {
        // Always false in this stub; the game reports whether the debug screen shows.
        return false;
    }

    /** The game's renderer reports every frame's duration here. */
    public void logFrameDuration(long nanos) {
        // Nothing reads the duration in the stand-in; the method stays as the mixin's hook point.
    }
}
