// Stand-in for the game's net.minecraft.client.gui.render.pip.GuiEntityRenderer: not the real game; draws nothing.
package net.minecraft.client.gui.render.pip;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

public class GuiEntityRenderer extends PictureInPictureRenderer {
    public GuiEntityRenderer(EntityRenderDispatcher entityRenderDispatcher) {
    }
}
