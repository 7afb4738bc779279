// Stand-in for the game's net.minecraft.client.renderer.state.gui.ScreenArea: not the real game.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface ScreenArea {
    /** The area's bounds on screen in GUI units, or null when it has none. */
    ScreenRectangle bounds();
}
