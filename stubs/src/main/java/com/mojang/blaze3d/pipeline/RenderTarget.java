// Stand-in for the game's com.mojang.blaze3d.pipeline.RenderTarget: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width;
    public int height;
    private final boolean useDepth;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    public void createBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        colorTexture = new GpuTexture(width, height);
        colorTextureView = new GpuTextureView(colorTexture);
        if (useDepth) {
            depthTexture = new GpuTexture(width, height);
            depthTextureView = new GpuTextureView(depthTexture);
        }
    }

    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = null;
        colorTextureView = null;
        depthTexture = null;
        depthTextureView = null;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
