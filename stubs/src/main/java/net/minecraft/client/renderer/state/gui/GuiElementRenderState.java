// Stand-in for the game's net.minecraft.client.renderer.state.gui.GuiElementRenderState: not the
// real game; an element the GUI extracted this frame.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface GuiElementRenderState extends ScreenArea {
    RenderPipeline pipeline();

    /** The stand-in's record of a draw call: its pipeline (may be null) and its bounds. */
    record Plain(RenderPipeline pipeline, ScreenRectangle bounds) implements GuiElementRenderState {
    }
}
