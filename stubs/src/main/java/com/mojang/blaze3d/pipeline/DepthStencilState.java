// Stand-in for the game's com.mojang.blaze3d.pipeline.DepthStencilState: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.pipeline;

public record DepthStencilState(boolean depthTest, boolean depthWrite) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(true, true);
}
