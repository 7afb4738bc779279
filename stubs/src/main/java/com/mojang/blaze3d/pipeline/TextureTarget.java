// Stand-in for the game's com.mojang.blaze3d.pipeline.TextureTarget: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

public class TextureTarget extends RenderTarget {
    private final String label;

    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(useDepth);
        this.label = label;
        createBuffers(width, height);
    }
}
