// Stand-in for the game's com.mojang.blaze3d.platform.Window: not the real game; a hidden GLFW
// window without a graphics context (where a display is there), and the size, title, mode and gui
// scale the mod reads and sets.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import net.minecraft.client.Minecraft;

import org.lwjgl.system.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Window {
    private static final Logger LOGGER = LoggerFactory.getLogger("Window");

    static {
        // Without a display there is no GLFW window and the handle is 0. Without LWJGL's argument
        // checks, a GLFW call the mod makes on it then reports "not initialized" and does nothing
        // instead of throwing.
        Configuration.DISABLE_CHECKS.set(true);
    }

    private final long handle;
    private boolean fullscreen;
    private int x;
    private int y;
    private int width;
    private int height;
    private int windowedX;
    private int windowedY;
    private int windowedWidth;
    private int windowedHeight;
    private int guiScale = 1;
    private String title = "";
    /** Follows the window system's focus events (GLFW's focus callback). */
    private boolean focused = true;
    private final Monitor monitor;

    public Window(int width, int height, String title) {
        this.handle = createHandle(width, height, title);
        this.width = this.windowedWidth = width;
        this.height = this.windowedHeight = height;
        this.title = title;
        // The one monitor always reports the window's starting size at 60 Hz, so fullscreen takes
        // that size, not a real display's.
        this.monitor = new Monitor(new VideoMode(width, height, 60));
        setGuiScale(calculateScale(0, false));
        if (handle != 0L) {
            GLFW.glfwSetWindowFocusCallback(handle, (window, focus) -> focused = focus);
        }
    }

    private static long createHandle(int width, int height, String title) {
        try {
            if (!GLFW.glfwInit()) return 0L;
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            return GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        } catch (Throwable t) {
            LOGGER.warn("No GLFW window: {}", t.toString());
            return 0L;
        }
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }



    public int getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(int scale) {
        this.guiScale = Math.max(1, scale);
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    /** The largest scale (capped by guiScale when non-zero) that keeps at least 320x240 gui pixels. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    public void setWindowed(int width, int height) {
        this.width = this.windowedWidth = width;
        this.height = this.windowedHeight = height;
        this.fullscreen = false;
        setMode();
        resized();
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void toggleFullScreen() {
        fullscreen = !fullscreen;
        setMode();
        resized();
    }

    /** Tells the game the window has a new size, so the gui scale and open screen follow. */
    private void resized() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.getWindow() == this && minecraft.gui != null) {
            minecraft.resizeGui();
        }
    }

    private void setMode() {
        if (fullscreen) {
            VideoMode mode = monitor.getCurrentMode();
            windowedX = x;
            windowedY = y;
            windowedWidth = width;
            windowedHeight = height;
            x = 0;
            y = 0;
            width = mode.getWidth();
            height = mode.getHeight();
        } else {
            x = windowedX;
            y = windowedY;
            width = windowedWidth;
            height = windowedHeight;
        }
    }

    public boolean isSoftScreen() {
        return false;
    }

    public Monitor findBestMonitor() {
        return monitor;
    }

    public int getRefreshRate() {
        return monitor.getCurrentMode().getRefreshRate();
    }

    public boolean isIconified() {
        // Always false in this stub, unlike the game's window, which follows GLFW's iconify
        // events.
        return false;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setTitle(String title) {
        // Only stored; the game's window also sets the GLFW title.
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}
