package dev.dorlavio.client.perf;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.GameRenderState;

/**
 * Renders the 3D world at a fraction of the main target's resolution and upscales it into the
 * real main target afterwards.
 *
 * <p>How: the caller swaps the main render target for a smaller one returned by
 * {@link #beginWorld}, the world renders into it, and {@link #endWorld} blits the scaled image
 * back into the real target and hands that target back.
 *
 * <p>The scale is fixed; there is no settings UI. Anything that would make scaling unsafe —
 * no Iris shader pack in use, a non-sRGB Iris colour space, Distant Horizons, panorama capture,
 * fabulous transparency — turns the path off and falls back to native rendering.
 */
public final class RenderScale {
    /**
     * Not read anywhere in this class; the scale actually used comes from configuredScale.
     */
    private static final float SPIKE_SCALE = 0.75f;
    /**
     * Must stay strictly between 0 and 1 to take effect; wantedScale treats anything else as off
     * and logs it as a gate.
     */
    private static float configuredScale = 0.75f;

    /** The off-screen target the world renders into. Sized to scale * main target. */
    private static RenderTarget worldTarget;

    /** Non-null only between beginWorld and endWorld, holding the real main target. */
    private static RenderTarget stashedMain;

    /** The scale in effect this frame; used to detect a change that needs a sky reset. */
    private static float activeScale = 1.0f;

    /** Set after anything goes wrong; the path never re-enables for the rest of the run. */
    private static boolean broken;
    /**
     * Keeps the disable warning to one line per run even if several failure paths fire.
     */
    private static boolean warned;

    /** Gates already logged, so the inactive-state log says why once instead of every frame. */
    private static final Set<String> loggedGates = new HashSet<>();

    // Counters reported by the summary line.
    private static long swaps;
    private static long blits;

    private RenderScale() {}

    /**
     * Called while {@code main} is the real main target. Returns the target to render the world
     * into, or null to leave the world rendering into {@code main} unchanged.
     */
    public static RenderTarget beginWorld(RenderTarget main) {
        // A non-null stash means endWorld was skipped for the last swap, so returning the stashed
        // target lets the caller restore the real main target before this path disables itself for
        // good.
        if (stashedMain != null) {
            // A world phase was already opened and never closed. Put the main target back
            // before doing anything else.
            RenderTarget stale = stashedMain;
            disable("world phase re-entered while still swapped", null);
            return stale;
        }

        // Evaluated every frame, so a gate that closes mid-run, such as a pack unload or a colour
        // space change, falls back to native rendering on the next frame.
        float wanted = wantedScale(main);

        // Tracks transitions in both directions, including back to 1.0, so the sky is reset when
        // leaving the scaled path too.
        if (wanted != activeScale) {
            activeScale = wanted;
            // The sky has to repopulate against the new target size when the scale changes.
            requestSkyReset();
        }
        // A null return means no swap happened, so stashedMain stays null and the matching
        // endWorld also returns null.
        if (wanted >= 1.0f) {
            return null;
        }

        try {
            // Rounded and clamped to at least 1 pixel, so a 1920x1080 target at 0.75 gives
            // 1440x810 and a 1x1 target still yields 1x1.
            int w = Math.max(1, Math.round(main.width * wanted));
            int h = Math.max(1, Math.round(main.height * wanted));

            // A single target is reused across frames and resized only when the rounded size
            // changes, which avoids reallocating every frame.
            RenderTarget world = worldTarget;
            if (world == null) {
                world = new TextureTarget("Dorlavio World", w, h, true, GpuFormat.RGBA8_UNORM);
                worldTarget = world;
            } else if (world.width != w || world.height != h) {
                world.resize(w, h);
            }

            // Must run after any resize and before the swap, since resizing can change the depth
            // version this compares.
            separateIrisDepthVersion(main, world, w, h);

            // Stashed only after allocation succeeded; on an exception the swap never happened and
            // nothing needs restoring.
            stashedMain = main;
            swaps++;
            return world;
        } catch (Throwable t) {
            // Returning null leaves the world rendering into main, and broken keeps the path off
            // from here on.
            disable("world target allocation", t);
            return null;
        }
    }

    /**
     * Blits the scaled world into the real main target and returns that target so the caller
     * can restore it.
     */
    public static RenderTarget endWorld(RenderTarget current) {
        RenderTarget main = stashedMain;
        // No swap is open, either because this frame rendered natively or because disable already
        // cleared the stash.
        if (main == null) {
            return null;
        }
        try {
            // The blit is skipped when the caller passes the main target itself, since there would
            // be nothing to copy.
            if (current != null && current != main) {
                upscale(current, main);
                blits++;
            }
        } catch (Throwable t) {
            disable("upscale blit", t);
            // Hand the real target back; the next frame renders natively.
            return main;
        } finally {
            // Cleared on every exit path, so a failed blit cannot leave the next beginWorld seeing
            // a stale swap.
            stashedMain = null;
        }
        return main;
    }

    /**
     * Failsafe: if the world phase is still swapped in at the frame boundary, return the real
     * target and let the caller put it back.
     */
    public static RenderTarget forceRestore() {
        // Reaching the frame boundary with a swap still open counts as a failure and disables the
        // path, not just a cleanup.
        RenderTarget main = stashedMain;
        if (main == null) {
            return null;
        }
        stashedMain = null;
        disable("frame boundary reached with the world target still swapped in", null);
        return main;
    }

    /**
     * The scale to render at this frame, or 1.0 to render natively. Ordered so the cheap
     * switch is checked before any of the safety probes run.
     */
    private static float wantedScale(RenderTarget main) {
        // Checked first, so once the path is broken or switched off, none of the Iris or loader
        // probes run.
        if (broken || !PerfTweaks.renderScale()) {
            return 1.0f;
        }
        if (main == null
                || main.width <= 0
                || main.height <= 0) {
            return gateOff("the main render target has no size");
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return gateOff("no level is loaded");
        }
        GameRenderer renderer = minecraft.gameRenderer;
        if (renderer == null) {
            return gateOff("no game renderer");
        }
        Camera mainCamera = renderer.mainCamera();
        if (mainCamera != null && mainCamera.isPanoramicMode()) {
            return gateOff("panorama capture in progress");
        }
        GameRenderState gameState = renderer.gameRenderState();
        // A null render state is treated the same as fabulous transparency: the path is gated off.
        if (gameState == null || gameState.useShaderTransparency()) {
            return gateOff("Fabulous graphics (shader transparency) is active");
        }
        if (distantHorizonsLoaded()) {
            return gateOff("Distant Horizons is installed");
        }
        // Returns false when Iris is absent, so without Iris the path never engages.
        if (!irisPackInUse()) {
            return gateOff("no Iris shader pack is actually in use");
        }
        if (!irisColorSpaceIsSrgb()) {
            return gateOff("the Iris colour space is not sRGB");
        }
        float scale = configuredScale;
        if (scale > 0.0f && scale < 1.0f) {
            return scale;
        }
        return gateOff("the configured scale is not below 1.0");
    }

    /**
     * Logs why the path is off, once per reason, so a declined gate is visible in the log
     * instead of silently falling back to native rendering.
     */
    private static float gateOff(String reason) {
        // Set.add returns false for a reason already logged, so each distinct reason is logged
        // once per run.
        if (loggedGates.add(reason)) {
            DorlavioClient.LOGGER.info("Dorlavio render scale inactive: {}", reason);
        }
        return 1.0f;
    }

    /**
     * Whether Iris has a shader pack in use. Never true when Iris is absent.
     *
     * <p>The api types are only reached by reflection, because in an environment without Iris
     * they never resolve.
     */
    private static int packProbeState;
    /**
     * Bound to the IrisApi instance, so each call is a plain no-argument invoke.
     */
    private static MethodHandle packInUse;

    private static boolean irisPackInUse() {
        // State 0 means not yet probed. It moves to 2 before the attempt, so a failed lookup is
        // never retried.
        if (packProbeState == 0) {
            packProbeState = 2;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                Object instance = (Object) lookup.findStatic(api, "getInstance", MethodType.methodType(api)).invoke();
                packInUse = lookup.findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class)).bindTo(instance);
                packProbeState = 1;
            } catch (Throwable t) {
                packInUse = null; // no Iris, or an API we do not recognise
            }
        }
        MethodHandle probe = packInUse;
        if (probe == null) {
            return false;
        }
        try {
            return (boolean) probe.invoke();
        } catch (Throwable t) {
            // A call that throws disables the probe for the rest of the run; later checks return
            // false.
            packInUse = null;
            return false;
        }
    }

    /**
     * Whether the Iris colour space is sRGB. Read live rather than latched once, so changes
     * to the setting are respected.
     */
    private static int colorSpaceProbeState;
    /**
     * The field is cached, but its value is read on each call.
     */
    private static Field colorSpaceField;
    private static Object srgb;

    private static boolean irisColorSpaceIsSrgb() {
        if (colorSpaceProbeState == 0) {
            colorSpaceProbeState = 2;
            try {
                colorSpaceField = Class.forName("net.irisshaders.iris.gui.option.IrisVideoSettings").getField("colorSpace");
                srgb = Class.forName("net.irisshaders.iris.pathways.colorspace.ColorSpace").getField("SRGB").get(null);
                colorSpaceProbeState = 1;
            } catch (Throwable t) {
                colorSpaceField = null;
                srgb = null;
            }
        }
        Field field = colorSpaceField;
        // Any lookup failure reads as "not sRGB", which keeps the path off.
        if (field == null || srgb == null) {
            return false;
        }
        try {
            // IrisVideoSettings.colorSpace is a mutable static, so this is read live.
            return field.get(null) == srgb;
        } catch (Throwable t) {
            // Clearing the field turns every later check into "not sRGB".
            colorSpaceField = null;
            return false;
        }
    }

    /**
     * When the world target reports the same Iris depth-buffer version as the main target,
     * its buffers are recreated so the two carry distinct versions. Without Iris the probe is
     * absent and nothing happens.
     */
    private static int versionProbeState;
    /**
     * Set to null on a failed call, which turns the separation step into a no-op for the rest of
     * the run.
     */
    private static MethodHandle depthBufferVersion;

    private static void separateIrisDepthVersion(RenderTarget main, RenderTarget world, int w, int h) {
        MethodHandle probe = irisDepthVersionProbe();
        if (probe == null) {
            return;
        }
        try {
            // The buffers are recreated only when the versions match; otherwise the world target
            // is left as is.
            if ((int) probe.invoke(main) == (int) probe.invoke(world)) {
                world.destroyBuffers();
                world.createBuffers(w, h);
            }
        } catch (Throwable t) {
            depthBufferVersion = null;
        }
    }

    /**
     * Resolved at most once; versionProbeState follows the same 0/1/2 scheme as the other probes.
     */
    private static MethodHandle irisDepthVersionProbe() {
        if (versionProbeState == 0) {
            versionProbeState = 2;
            try {
                Class<?> ext = Class.forName("net.irisshaders.iris.targets.Blaze3dRenderTargetExt");
                depthBufferVersion = MethodHandles.publicLookup()
                        .findVirtual(ext, "iris$getDepthBufferVersion", MethodType.methodType(int.class));
                versionProbeState = 1;
            } catch (Throwable t) {
                depthBufferVersion = null;
            }
        }
        return depthBufferVersion;
    }

    /**
     * Whether Distant Horizons is installed. Probed once; the mod either is or is not loaded
     * for the whole run.
     */
    private static Boolean distantHorizons;

    /**
     * The boxed Boolean uses null to mean "not yet probed".
     */
    private static boolean distantHorizonsLoaded() {
        Boolean loaded = distantHorizons;
        if (loaded == null) {
            loaded = FabricLoader.getInstance().isModLoaded("distanthorizons");
            distantHorizons = loaded;
        }
        return loaded;
    }

    /** Blit with the Tracy blit pipeline: one full-screen triangle, no vertex buffer. */
    private static void upscale(RenderTarget src, RenderTarget dst) {
        // Draws into dst's colour view with no depth attachment, so only colour reaches the real
        // target.
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass pass = encoder.createRenderPass(() -> "Dorlavio render scale upscale", dst.getColorTextureView(), Optional.empty())) {
            pass.setPipeline(RenderPipelines.TRACY_BLIT);
            RenderSystem.bindDefaultUniforms(pass);
            // Linear filtering with clamp-to-edge smooths the upscale and stops edge texels from
            // wrapping around.
            pass.bindTexture("InSampler", src.getColorTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            // Three vertices with no vertex buffer bound: the pipeline generates the full-screen
            // triangle itself.
            pass.draw(3, 1, 0, 0);
        }
    }

    /** Forces the sky to repopulate against the target it is about to be drawn onto. */
    private static void requestSkyReset() {
        // A failure here is swallowed, so it can never disable the render path.
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.gameRenderer == null) {
                return;
            }
            GameRenderState gameState = minecraft.gameRenderer.gameRenderState();
            if (gameState != null && gameState.levelRenderState != null) {
                gameState.levelRenderState.shouldResetSkyRenderer = true;
            }
        } catch (Throwable ignored) {
            // Best effort; a failed reset is ignored.
        }
    }

    /**
     * Clears the stash without returning it. Callers that still need the real target must read
     * stashedMain before calling this.
     */
    private static void disable(String where, Throwable t) {
        broken = true;
        stashedMain = null;
        // Dropping back to native changes the target size, so the sky needs the same reset as any
        // other scale change.
        if (activeScale != 1.0f) {
            activeScale = 1.0f;
            requestSkyReset();
        }
        if (!warned) {
            warned = true;
            if (t == null) {
                DorlavioClient.LOGGER.warn("Dorlavio render scale disabled ({})", where);
            } else {
                DorlavioClient.LOGGER.warn("Dorlavio render scale disabled ({})", where, t);
            }
        }
    }

    /** Whether the world is currently being rendered into the scaled target. */
    public static boolean engaged() {
        // Reports whether the last wanted scale was below 1, not whether a swap is open right now.
        return !broken && activeScale < 1.0f;
    }

    /** The scale currently in effect (1.0 when off). */
    public static float scale() {
        return activeScale;
    }

    /** Dimensions of the scaled target, 0 before the first scaled frame. */
    public static int worldWidth() {
        RenderTarget world = worldTarget;
        return world == null ? 0 : world.width;
    }

    public static int worldHeight() {
        RenderTarget world = worldTarget;
        return world == null ? 0 : world.height;
    }

    public static long swapCount() {
        return swaps;
    }

    public static long blitCount() {
        return blits;
    }

    /** One-line state, showing whether the scaled path ran at all. */
    public static String summary() {
        return String.format(
                "render scale %s %.2f %dx%d swaps %d blits %d",
                broken ? "broken" : (activeScale < 1.0f ? "on" : "off"),
                activeScale,
                worldWidth(),
                worldHeight(),
                swaps,
                blits);
    }
}
