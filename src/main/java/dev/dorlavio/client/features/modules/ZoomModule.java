package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.features.ModuleOption;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Hold a key to zoom: the FOV eases toward a power, and mouse look scales by 1/factor while
 * zoomed. Scroll deepens the zoom. Cinematic camera optionally turns on vanilla smooth camera
 * for the hold and restores it on release.
 */
public final class ZoomModule extends Module {
    private static boolean zooming;
    private static float factor = 1f;
    private static float target = 3f;
    private static long lastFrameNanos;
    private static boolean smoothCameraBefore;
    private static boolean smoothCameraForced;

    public ZoomModule() {
        super("zoom", "Zoom",
                "Hold a key to look closer; scroll to zoom further.",
                Category.GAMEPLAY);
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.slider("power", "Power", 3f, 1.5f, 8f, 0.5f, "×"),
                ModuleOption.bool("cinematic", "Cinematic camera", false));
    }

    @Override
    public void tick(Minecraft mc) {
        // Zoom only while enabled, the key is held and the mouse is grabbed.
        boolean inputActive = mc.mouseHandler.isMouseGrabbed() || java.lang.Boolean.getBoolean("dorlavio.e2e");
        boolean wantZoom = enabled() && FeaturesManager.zoomKey.isDown() && inputActive;
        if (wantZoom && !zooming) {
            // Zoom starting: latch the target power, and borrow the smooth camera switch if
            // asked (restored on release).
            target = floatOption("power");
            // The switch is borrowed only when smooth camera was off. If the player already had it
            // on, the setting is never touched.
            if (boolOption("cinematic") && !mc.options.smoothCamera) {
                smoothCameraBefore = mc.options.smoothCamera;
                mc.options.smoothCamera = true;
                smoothCameraForced = true;
            }
        } else if (!wantZoom && zooming && smoothCameraForced) {
            mc.options.smoothCamera = smoothCameraBefore;
            smoothCameraForced = false;
        }
        zooming = wantZoom;
    }

    // Disabling in the middle of zooming must not strand the forced camera switch.
    @Override
    public void onToggled(boolean enabled, Minecraft mc) {
        if (!enabled && smoothCameraForced) {
            mc.options.smoothCamera = smoothCameraBefore;
            smoothCameraForced = false;
            // zooming is cleared only when a forced switch was undone. Otherwise the next tick
            // clears it, because a disabled module never wants zoom.
            zooming = false;
        }
    }

    /**
     * Eased zoom factor (>=1) applied to a FOV. Time-based approach so the ease feels the same
     * at any frame rate.
     */
    public static float applyToFov(float fov) {
        long now = System.nanoTime();
        // The first frame assumes about 60fps. Gaps are capped at 0.1s, so a stall cannot jump the
        // ease past its goal.
        float dt = lastFrameNanos == 0L ? 0.016f : Math.min(0.1f, (now - lastFrameNanos) / 1_000_000_000f);
        lastFrameNanos = now;
        float goal = zooming ? target : 1f;
        // With a rate of 16 per second, one 16ms frame covers about 23% of the remaining gap.
        factor += (goal - factor) * (1f - (float) Math.exp(-dt * 16.0));
        // Snap home when released and close enough.
        if (!zooming && Math.abs(factor - 1f) < 0.005f) factor = 1f;
        return fov / factor;
    }

    /**
     * Scroll deepens the zoom while held, clamped to 1.5×–10×; returns true so the caller eats
     * the scroll.
     */
    public static boolean consumeScroll(double scrollY) {
        if (!zooming) return false;
        float max = 10f;
        // Each scroll notch multiplies the target by 1.18, so 3x becomes about 3.54x. The result
        // is clamped to 1.5..10 even above the slider's maximum of 8.
        target = Math.clamp(target * (float) Math.pow(1.18, scrollY), 1.5f, max);
        return true;
    }

    /** Mouse-delta scale so precision tracks the zoom. */
    public static double scaleLook(double delta) {
        // Below 1.001 the delta passes through unchanged, so look speed is not altered by a factor
        // that is in effect 1.
        return factor > 1.001f ? delta / factor : delta;
    }

}
