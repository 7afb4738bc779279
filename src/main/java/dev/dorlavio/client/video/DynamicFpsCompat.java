package dev.dorlavio.client.video;

import dev.dorlavio.client.DorlavioClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The Dynamic FPS mod's switch, for the "Background FPS" row.
 *
 * <p>This class steers the mod through its own config: disabling Dynamic FPS
 * leaves the background limit to vanilla and Dorlavio; the row's background
 * modes re-enable it.
 *
 * <p>Everything is reflective: each step's miss degrades to
 * {@code false}/no-op rather than throwing.
 */
public final class DynamicFpsCompat {
    private static Boolean present;
    private static boolean warned;

    private DynamicFpsCompat() {}

    public static boolean present() {
        // The answer is cached after the first call, so the loaded-mod check runs only once.
        if (present == null) present = FabricLoader.getInstance().isModLoaded("dynamic_fps");
        return present;
    }

    /** The mod's configured enabled state. */
    public static boolean enabled() {
        if (!present()) return false;
        try {
            Object config = config();
            // The unboxing cast throws when the method does not return a boolean. That is caught
            // and reads as disabled.
            return (boolean) config.getClass().getMethod("enabled").invoke(config);
        } catch (Throwable t) {
            warnOnce(t);
            return false;
        }
    }

    /** Flip the mod's enabled flag and apply it live; true when the switch
     * took or already had the requested value. */
    public static boolean setEnabled(boolean enabled) {
        if (!present()) return false;
        try {
            Object config = config();
            Method get = config.getClass().getMethod("enabled");
            // When the requested state is already set, the method returns early, so no live reload
            // runs and nothing is logged.
            if ((boolean) get.invoke(config) == enabled) return true;
            config.getClass().getMethod("setEnabled", boolean.class).invoke(config, enabled);
            // The config change alone does not reach the running mod. onConfigChanged applies it
            // live.
            Class.forName("dynamic_fps.impl.DynamicFPSMod")
                    .getMethod("onConfigChanged").invoke(null);
            DorlavioClient.LOGGER.info("Dorlavio video: Dynamic FPS {}", enabled ? "enabled" : "disabled");
            return true;
        } catch (Throwable t) {
            warnOnce(t);
            return false;
        }
    }

    private static Object config() throws Exception {
        Class<?> cls = Class.forName("dynamic_fps.impl.config.DynamicFPSConfig");
        Field instance = cls.getField("INSTANCE");
        return instance.get(null);
    }

    private static void warnOnce(Throwable t) {
        // Only the first failure is logged, which keeps a per-frame caller from flooding the log.
        if (!warned) {
            warned = true;
            DorlavioClient.LOGGER.warn("Dorlavio video: Dynamic FPS bridge failed — the background FPS row only steers vanilla: {}",
                    t.toString());
        }
    }
}
