/*
 * Every call into Iris goes through class and method names resolved at run time, and any throwable
 * becomes a fallback value (false, "", 32, true or the game directory's shaderpacks folder) plus
 * at most one warning. Config-backed methods fetch the live config object through irisConfig and
 * cache their Method handles in static fields. shadersActive prefers the public API's answer and
 * falls back to the config switch. listPacks records whether anything was found, which
 * packsAvailable then reuses. setShadowDistance changes only the in-memory value, so
 * saveShadowDistance must follow it for the change to persist.
 */
package dev.dorlavio.client.video;

import dev.dorlavio.client.DorlavioClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Every touch on Iris, isolated and reflective — Iris is an optional
 * dependency, so each call degrades to a fallback value instead of throwing.
 */
public final class IrisCompat {
    /**
     * Null until first asked, then holds the loader's answer for the rest of the run.
     */
    private static Boolean present;
    private static boolean warned;
    private static Method mShadersEnabled;
    private static Method mPackName;

    private IrisCompat() {}

    public static boolean present() {
        if (present == null) present = FabricLoader.getInstance().isModLoaded("iris");
        return present;
    }

    /** The config's switch. */
    public static boolean shadersEnabled() {
        try {
            Object config = irisConfig();
            Method m = mShadersEnabled;
            // The cached handle is reused only while its declaring class is exactly the config's
            // runtime class; if getMethod found it on a superclass, the lookup repeats on every
            // call.
            if (m == null || m.getDeclaringClass() != config.getClass()) {
                m = config.getClass().getMethod("areShadersEnabled");
                mShadersEnabled = m;
            }
            return (boolean) m.invoke(config);
        } catch (Throwable t) {
            warnOnce(t);
            return false;
        }
    }

    /** What the API reports as in use; falls back to the config's switch. */
    public static boolean shadersActive() {
        // Only this method checks present(); the others rely on Class.forName failing when Iris is
        // absent.
        if (!present()) return false;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            return (boolean) api.getMethod("isShaderPackInUse").invoke(instance);
        } catch (Throwable t) {
            warnOnce(t);
            // The fallback may itself fail and return false; warnOnce keeps that from logging
            // twice.
            return shadersEnabled();
        }
    }

    /** The selected pack's name, or "" when none is set. */
    public static String currentPack() {
        try {
            Object config = irisConfig();
            Method m = mPackName;
            if (m == null || m.getDeclaringClass() != config.getClass()) {
                m = config.getClass().getMethod("getShaderPackName");
                mPackName = m;
            }
            @SuppressWarnings("unchecked")
            Optional<String> name = (Optional<String>) m.invoke(config);
            // An empty Optional means no pack is selected and maps to "".
            return name.orElse("");
        } catch (Throwable t) {
            warnOnce(t);
            return "";
        }
    }

    /** Sorted directory/zip names in shaderpacks/. */
    public static List<String> listPacks() {
        List<String> packs = new ArrayList<>();
        try (Stream<Path> stream = Files.list(packsDirectory())) {
            // Entries come out in Path order; the ".zip" test is case-insensitive, so "Pack.ZIP"
            // is listed, while other regular files are skipped.
            stream.sorted().forEach(path -> {
                String name = path.getFileName().toString();
                if (Files.isDirectory(path) || name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    packs.add(name);
                }
            });
        } catch (Exception ignored) {
            // unreadable or missing directory: empty
        }
        // A missing or unreadable directory leaves the list empty, so this records false.
        packsAvailable = !packs.isEmpty();
        return packs;
    }

    // Memoized result of the last listing; null = not yet answered.
    private static Boolean packsAvailable;

    /** Whether shaderpacks/ had any packs at the last listing. */
    public static boolean packsAvailable() {
        // Only the first call scans; later calls return the last listing's result, so packs added
        // since then show up only after listPacks runs again.
        if (packsAvailable == null) listPacks();
        return packsAvailable;
    }

    /** Enable or disable through {@code Iris.toggleShaders}. */
    public static boolean setShadersEnabled(boolean enabled) {
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Method toggle = iris.getMethod("toggleShaders",
                    Minecraft.class, boolean.class);
            toggle.invoke(null, Minecraft.getInstance(), enabled);
            return true;
        } catch (Throwable t) {
            warnOnce(t);
            return false;
        }
    }

    /** Select a pack by directory/zip name and reload when shaders are on. */
    public static boolean setPack(String name) {
        try {
            Object config = irisConfig();
            config.getClass().getMethod("setShaderPackName", String.class).invoke(config, name);
            config.getClass().getMethod("save").invoke(config);
            // With shaders off, the name is only stored and saved, and no reload happens.
            if (shadersEnabled()) {
                Class.forName("net.irisshaders.iris.Iris").getMethod("reload").invoke(null);
            }
            return true;
        } catch (Throwable t) {
            warnOnce(t);
            return false;
        }
    }

    // Cached reflective lookups.
    private static Field fShadowDistance;
    private static Method mGetIrisConfig;

    private static Field shadowField() throws Exception {
        Field f = fShadowDistance;
        if (f == null) {
            f = Class.forName("net.irisshaders.iris.gui.option.IrisVideoSettings")
                    .getField("shadowDistance");
            fShadowDistance = f;
        }
        return f;
    }

    public static int shadowDistance() {
        try {
            return shadowField().getInt(null);
        } catch (Throwable t) {
            warnOnce(t);
            // The fallback equals the top of the range that setShadowDistance clamps to.
            return 32;
        }
    }

    /** Writes the shadow distance, clamped to 0..32; {@link #saveShadowDistance()}
     * persists it. */
    public static boolean setShadowDistance(int chunks) {
        try {
            // Out-of-range input is clamped rather than rejected: 40 is written as 32 and -3 as 0.
            shadowField().setInt(null, Math.clamp(chunks, 0, 32));
            return true;
        } catch (Throwable t) {
            warnOnce(t);
            return false;
        }
    }

    public static void saveShadowDistance() {
        try {
            Object config = irisConfig();
            config.getClass().getMethod("save").invoke(config);
        } catch (Throwable t) {
            warnOnce(t);
        }
    }

    /** Whether Iris enables its shadow-distance slider; true when unknown. */
    public static boolean shadowSliderEnabled() {
        try {
            return (boolean) Class.forName("net.irisshaders.iris.gui.option.IrisVideoSettings")
                    .getMethod("isShadowDistanceSliderEnabled").invoke(null);
        } catch (Throwable t) {
            // This failure path does not call warnOnce, and answering true leaves the slider
            // usable.
            return true;
        }
    }

    /** Opens Iris's own shader pack screen with {@code parent} as its parent. */
    public static boolean openPackSettings(Screen parent) {
        try {
            Class<?> cls = Class.forName("net.irisshaders.iris.gui.screen.ShaderPackScreen");
            Screen screen = (Screen) cls.getConstructor(Screen.class).newInstance(parent);
            Minecraft.getInstance().setScreenAndShow(screen);
            return true;
        } catch (Throwable t) {
            warnOnce(t);
            return false;
        }
    }

    public static Path packsDirectory() {
        try {
            return (Path) Class.forName("net.irisshaders.iris.Iris")
                    .getMethod("getShaderpacksDirectory").invoke(null);
        } catch (Throwable t) {
            // Without Iris, the folder is assumed to be "shaderpacks" under the game directory.
            return FabricLoader.getInstance().getGameDir().resolve("shaderpacks");
        }
    }

    private static Object irisConfig() throws Exception {
        Method m = mGetIrisConfig;
        if (m == null) {
            m = Class.forName("net.irisshaders.iris.Iris").getMethod("getIrisConfig");
            mGetIrisConfig = m;
        }
        // getIrisConfig is static, so it is invoked with a null receiver.
        return m.invoke(null);
    }

    private static void warnOnce(Throwable t) {
        // One flag serves all methods, so only the first failure from any of them is logged.
        if (!warned) {
            warned = true;
            DorlavioClient.LOGGER.warn("Dorlavio video: Iris bridge failed — shader controls degrade: {}", t.toString());
        }
    }
}
