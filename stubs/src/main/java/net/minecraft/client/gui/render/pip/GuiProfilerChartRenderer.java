// Stand-in for the game's net.minecraft.client.gui.render.pip.GuiProfilerChartRenderer: not the real game; draws nothing.
package net.minecraft.client.gui.render.pip;

public class GuiProfilerChartRenderer extends PictureInPictureRenderer {
}
