// Stand-in for the game's com.mojang.blaze3d.platform.VideoMode: not the real game; a plain value.
package com.mojang.blaze3d.platform;

public final class VideoMode {
    private final int width;
    private final int height;
    private final int refreshRate;

    public VideoMode(int width, int height, int refreshRate) {
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRefreshRate() {
        return refreshRate;
    }
}
