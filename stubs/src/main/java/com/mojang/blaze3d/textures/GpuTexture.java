// Stand-in for the game's com.mojang.blaze3d.textures.GpuTexture: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    @Override
    public void close() {
        closed = true;
    }
}
