package dev.dorlavio.client.video;

import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * The reflective surface for {@link Window}'s fullscreen ops, refresh rate, and
 * active video mode, whose names differ between game versions. Handles stay
 * null when absent and callers guard on null, so a missing accessor never
 * crashes the game.
 */
public final class WindowAccess {
    private static final MethodHandle TOGGLE;
    private static final MethodHandle SET_FULLSCREEN;
    /** {@code Window#getRefreshRate()} returning int. */
    private static final MethodHandle REFRESH_INT;
    /** {@code Window#getActiveVideoMode()} — fallback source. */
    private static final MethodHandle ACTIVE_MODE;
    /** Whatever {@code VideoMode#getRefreshRate} returns (int or float), coerced to float. */
    private static final MethodHandle MODE_REFRESH;

    static {
        // publicLookup can only reach public members, so a non-public accessor counts as absent
        // and leaves its handle null.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        MethodHandle toggle = null;
        MethodHandle set = null;
        try {
            // The single toggle is preferred; the boolean setter is looked up only when no toggle
            // exists, so at most one of these handles is non-null.
            toggle = lookup.findVirtual(Window.class, "toggleFullScreen", MethodType.methodType(void.class));
        } catch (ReflectiveOperationException ignored) {
            try {
                set = lookup.findVirtual(Window.class, "setFullscreen", MethodType.methodType(void.class, boolean.class));
            } catch (ReflectiveOperationException e) {
                DorlavioClient.LOGGER.error("Dorlavio: no fullscreen toggle on this drop — F11/fullscreen row inert", e);
            }
        }
        TOGGLE = toggle;
        SET_FULLSCREEN = set;

        MethodHandle refreshInt = null;
        MethodHandle activeMode = null;
        MethodHandle modeRefresh = null;
        try {
            // The int getter on the window wins; the active-mode route is resolved only when it is
            // missing, so REFRESH_INT and the pair below are never both set.
            refreshInt = lookup.findVirtual(Window.class, "getRefreshRate", MethodType.methodType(int.class));
        } catch (ReflectiveOperationException ignored) {
            try {
                activeMode = lookup.findVirtual(Window.class, "getActiveVideoMode",
                        MethodType.methodType(VideoMode.class));
                try {
                    modeRefresh = lookup.findVirtual(VideoMode.class, "getRefreshRate", MethodType.methodType(float.class));
                } catch (ReflectiveOperationException intInstead) {
                    // The int variant is adapted to the same float signature, so callers invoke
                    // MODE_REFRESH one way whichever form exists.
                    modeRefresh = lookup.findVirtual(VideoMode.class, "getRefreshRate", MethodType.methodType(int.class))
                            .asType(MethodType.methodType(float.class, VideoMode.class));
                }
            } catch (ReflectiveOperationException e) {
                DorlavioClient.LOGGER.error("Dorlavio: no refresh-rate accessor on this drop — presets assume 60 Hz", e);
            }
        }
        REFRESH_INT = refreshInt;
        ACTIVE_MODE = activeMode;
        MODE_REFRESH = modeRefresh;
    }

    private WindowAccess() {
    }

    /**
     * Whether LWJGL's GLFW class is available; every feature that calls into
     * GLFW must gate on this and stay inert otherwise.
     */
    private static final boolean GLFW_PRESENT;

    static {
        boolean glfw;
        try {
            // Passing false for initialize only checks that the class resolves, without running
            // GLFW's static setup.
            Class.forName("org.lwjgl.glfw.GLFW", false, WindowAccess.class.getClassLoader());
            glfw = true;
        } catch (Throwable t) {
            glfw = false;
        }
        GLFW_PRESENT = glfw;
    }

    public static boolean glfwPresent() {
        return GLFW_PRESENT;
    }

    /** Toggle fullscreen; a no-op when this drop exposes no toggle or the window is null. */
    public static void toggleFullscreen(Window window) {
        if (window == null) {
            return;
        }
        try {
            if (TOGGLE != null) {
                TOGGLE.invoke(window);
            } else if (SET_FULLSCREEN != null) {
                // The setter needs the target state, so the current one is read and inverted.
                SET_FULLSCREEN.invoke(window, !window.isFullscreen());
            }
        } catch (Throwable t) {
            DorlavioClient.LOGGER.warn("Dorlavio: fullscreen toggle failed", t);
        }
    }

    /** Monitor refresh rate, or 0 when the drop exposes no query. */
    public static int refreshRate(Window window) {
        if (window == null) {
            return 0;
        }
        try {
            if (REFRESH_INT != null) {
                // Returning 0 is the shared "unknown" value; every failure path below uses it too.
                return (int) REFRESH_INT.invoke(window);
            }
            if (ACTIVE_MODE == null || MODE_REFRESH == null) {
                return 0;
            }
            VideoMode mode = (VideoMode) ACTIVE_MODE.invoke(window);
            if (mode == null) {
                return 0;
            }
            // A fractional rate such as 59.94 rounds to 60.
            return Math.round((float) MODE_REFRESH.invoke(mode));
        } catch (Throwable t) {
            DorlavioClient.LOGGER.debug("Dorlavio: refresh-rate query failed", t);
            return 0;
        }
    }
}
