// Stand-in for the game's net.minecraft.client.renderer.state.gui.BlitRenderState: not the real
// game; a plain record of one textured quad.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2f;

public record BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose,
        int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1, int color,
        ScreenRectangle scissorArea, ScreenRectangle bounds) implements GuiElementRenderState {

    public BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose,
            int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1, int color,
            ScreenRectangle scissorArea) {
        // Bounds ignore scissorArea here, while the game clips them to the scissor rectangle when
        // one is set.
        this(pipeline, textureSetup, pose, x0, y0, x1, y1, u0, u1, v0, v1, color, scissorArea,
                new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose));
    }
}
