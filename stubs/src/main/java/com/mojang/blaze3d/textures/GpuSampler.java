// Stand-in for the game's com.mojang.blaze3d.textures.GpuSampler: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.textures;

public class GpuSampler {
    private final FilterMode filter;

    public GpuSampler(FilterMode filter) {
        this.filter = filter;
    }
}
