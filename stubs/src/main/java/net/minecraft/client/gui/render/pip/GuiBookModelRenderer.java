// Stand-in for the game's net.minecraft.client.gui.render.pip.GuiBookModelRenderer: not the real game; draws nothing.
package net.minecraft.client.gui.render.pip;

public class GuiBookModelRenderer extends PictureInPictureRenderer {
}
