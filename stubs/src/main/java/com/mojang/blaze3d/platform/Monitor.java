// Stand-in for the game's com.mojang.blaze3d.platform.Monitor: not the real game; one fixed monitor.
package com.mojang.blaze3d.platform;

public final class Monitor {
    private final VideoMode currentMode;

    public Monitor(VideoMode currentMode) {
        this.currentMode = currentMode;
    }

    public VideoMode getCurrentMode() {
        return currentMode;
    }

    public int getX() {
        return 0;
    }

    /**
     * Always 0, while the game's monitor reports its position on the desktop.
     */
    public int getY() {
        return 0;
    }
}
