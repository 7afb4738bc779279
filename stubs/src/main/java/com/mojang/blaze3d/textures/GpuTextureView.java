// Stand-in for the game's com.mojang.blaze3d.textures.GpuTextureView: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    public int getWidth(int mipLevel) {
        return texture.getWidth(mipLevel);
    }

    public int getHeight(int mipLevel) {
        return texture.getHeight(mipLevel);
    }
}
