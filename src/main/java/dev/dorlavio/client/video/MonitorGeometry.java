package dev.dorlavio.client.video;

import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * The {@link Monitor}'s position and mode. The {@code currentMode}/{@code x}/{@code y}
 * accessors are bound reflectively under either of their known names, and this class only
 * reports the feature unavailable when none of them can be found (a feature absent, never a
 * crash).
 */
public final class MonitorGeometry {

    private static final MethodHandle CURRENT_MODE;
    private static final MethodHandle MONITOR_X;
    private static final MethodHandle MONITOR_Y;

    /** Whether this drop's window declares {@code isSoftScreen}; probed, not guessed. */
    private static final boolean SOFT_SCREEN;

    static {
        // publicLookup binds only public members of public classes, so an accessor that is not
        // public counts as absent.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // Names are tried in order and the first one that resolves wins; the return type must
        // match exactly, so a renamed accessor with a different signature is not bound.
        CURRENT_MODE = find(lookup, MethodType.methodType(VideoMode.class), "currentMode", "getCurrentMode");
        MONITOR_X = find(lookup, MethodType.methodType(int.class), "x", "getX");
        MONITOR_Y = find(lookup, MethodType.methodType(int.class), "y", "getY");
        // One missing handle is enough to turn the feature off, because available() requires all
        // three.
        if (CURRENT_MODE == null || MONITOR_X == null || MONITOR_Y == null) {
            DorlavioClient.LOGGER.error("Dorlavio: no Monitor geometry accessor on this drop — fullscreen stays vanilla");
        }
        boolean soft;
        try {
            // getDeclaredMethod looks at Window itself, not its superclasses. Any Throwable,
            // including a linkage error, reads as absent.
            Window.class.getDeclaredMethod("isSoftScreen");
            soft = true;
        } catch (Throwable t) {
            soft = false;
        }
        SOFT_SCREEN = soft;
    }

    private MonitorGeometry() {}

    /** First public method on {@link Monitor} matching any of {@code names} with {@code type}, or null. */
    private static MethodHandle find(MethodHandles.Lookup lookup, MethodType type, String... names) {
        for (String name : names) {
            try {
                return lookup.findVirtual(Monitor.class, name, type);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /** The monitor's current mode, or null when this drop has no such accessor or the call throws. */
    public static VideoMode currentMode(Monitor monitor) {
        if (monitor == null || CURRENT_MODE == null) {
            return null;
        }
        try {
            return (VideoMode) CURRENT_MODE.invoke(monitor);
        } catch (Throwable t) {
            DorlavioClient.LOGGER.debug("Dorlavio: Monitor.currentMode failed", t);
            return null;
        }
    }

    /** The monitor's X origin in the virtual desktop, or 0 when unqueryable. */
    public static int x(Monitor monitor) {
        return coord(MONITOR_X, monitor);
    }

    /** The monitor's Y origin in the virtual desktop, or 0 when unqueryable. */
    public static int y(Monitor monitor) {
        return coord(MONITOR_Y, monitor);
    }

    /**
     * Shared by x() and y(). A null monitor, an unbound handle and a failed call all return 0,
     * which looks the same as a real origin at 0.
     */
    private static int coord(MethodHandle handle, Monitor monitor) {
        if (monitor == null || handle == null) {
            return 0;
        }
        try {
            // The int cast makes the call site type (Monitor)int, which matches the bound handle's
            // type exactly.
            return (int) handle.invoke(monitor);
        } catch (Throwable t) {
            DorlavioClient.LOGGER.debug("Dorlavio: Monitor coordinate query failed", t);
            return 0;
        }
    }

    /**
     * Whether the window placement must compensate the one-pixel anti-flip inset: true when
     * this drop's window declares {@code isSoftScreen}, false otherwise.
     */
    public static boolean compensatesAntiFlipPixel() {
        return SOFT_SCREEN;
    }

    public static boolean available() {
        return CURRENT_MODE != null && MONITOR_X != null && MONITOR_Y != null;
    }
}
