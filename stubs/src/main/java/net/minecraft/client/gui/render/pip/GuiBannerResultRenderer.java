// Stand-in for the game's net.minecraft.client.gui.render.pip.GuiBannerResultRenderer: not the real game; draws nothing.
package net.minecraft.client.gui.render.pip;

import net.minecraft.client.resources.model.AtlasManager;

public class GuiBannerResultRenderer extends PictureInPictureRenderer {
    public GuiBannerResultRenderer(AtlasManager atlasManager) {
    }
}
