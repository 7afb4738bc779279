// Stand-in for the game's net.minecraft.client.renderer.texture.AbstractTexture: not the real game;
// there is no GPU texture behind it.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    /** No GPU in the stand-in: there is no view. */
    public GpuTextureView getTextureView() {
        return null;
    }

    @Override
    public void close() {
    }
}
