// Stand-in for the game's net.minecraft.client.gui.screens.Overlay: not the real game.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
