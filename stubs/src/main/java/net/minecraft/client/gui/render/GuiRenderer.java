// Stand-in for the game's net.minecraft.client.gui.render.GuiRenderer: not the real game. The
// stand-in's GUI is painted as it is extracted (see GuiGraphicsExtractor), so rendering a state
// only ends its frame.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.List;

import net.fabricmc.fabric.impl.client.rendering.GuiRendererExtensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class GuiRenderer implements AutoCloseable, GuiRendererExtensions {
    private final GuiRenderState renderState;
    private final List<PictureInPictureRenderer> pictureInPictureRenderers;

    /**
     * featureRenderDispatcher is ignored in this stub.
     */
    public GuiRenderer(GuiRenderState renderState, FeatureRenderDispatcher featureRenderDispatcher,
            List<PictureInPictureRenderer> pictureInPictureRenderers) {
        this.renderState = renderState;
        this.pictureInPictureRenderers = List.copyOf(pictureInPictureRenderers);
    }

    /** Draws the state into the main render target; the stand-in has painted it while extracting, so only the target is looked up. */
    public void render() {
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }

    @Override
    public void fabric_onReady() {
    }

    public void endFrame() {
        renderState.reset();
    }

    @Override
    public void close() {
        pictureInPictureRenderers.forEach(PictureInPictureRenderer::close);
    }
}
