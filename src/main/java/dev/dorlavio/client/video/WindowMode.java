package dev.dorlavio.client.video;

import dev.dorlavio.client.mixin.WindowInvoker;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

/**
 * Applies the window's mode settings once, on the first client tick: GLFW
 * auto-iconify follows the exclusive-fullscreen option (always off on
 * Windows), and a fullscreen window gets its mode re-applied.
 */
public final class WindowMode {
    /**
     * Touched only from the client tick callback, so it needs no synchronization; once set, later
     * ticks do nothing.
     */
    private static boolean applied;

    private WindowMode() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (applied) {
                return;
            }
            // Set before apply so that a throwing apply is not retried every tick.
            applied = true;
            apply(client);
        });
    }

    private static void setAutoIconify(long handle, boolean on) {
        GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, on ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
    }

    /**
     * Sets auto-iconify from the exclusive-fullscreen option and re-applies the
     * mode of a fullscreen window. No-op without a window or without GLFW.
     */
    public static void apply(Minecraft client) {
        if (client == null || client.getWindow() == null) {
            return;
        }
        // Every GLFW call below requires LWJGL's GLFW to be present.
        if (!WindowAccess.glfwPresent()) {
            return;
        }
        // On Windows auto-iconify is always off whatever the option says; elsewhere it follows
        // exclusive fullscreen.
        boolean autoIconify = Util.getPlatform() != Util.OS.WINDOWS
                && (Boolean) client.options.exclusiveFullscreen().get();
        setAutoIconify(client.getWindow().handle(), autoIconify);

        // Windowed mode is left as is; only a fullscreen window has its mode re-applied through
        // the invoker.
        if (client.getWindow().isFullscreen()) {
            ((WindowInvoker) client.getWindow()).dorlavio$setMode();
        }
    }
}
