// Stand-in for the game's net.minecraft.SharedConstants: not the real game; the debug switches are off.
package net.minecraft;

public class SharedConstants {
    public static final boolean DEBUG_HOTKEYS = false;
}
