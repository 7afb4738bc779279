// Stand-in for the game's net.minecraft.client.gui.components.debug.DebugScreenEntry: not the real game.
package net.minecraft.client.gui.components.debug;

public interface DebugScreenEntry {
    default DebugEntryCategory category() {
        return DebugEntryCategory.SCREEN_TEXT;
    }
}
