// Stand-in for the game's net.minecraft.client.gui.components.debug.DebugEntryCategory: not the real game.
package net.minecraft.client.gui.components.debug;

public enum DebugEntryCategory {
    SCREEN_TEXT,
    RENDERER
}
