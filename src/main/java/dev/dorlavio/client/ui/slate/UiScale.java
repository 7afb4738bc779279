package dev.dorlavio.client.ui.slate;

import com.mojang.blaze3d.platform.Window;

/**
 * Resolution-aware UI scale for the Slate menu: the window's size relative to
 * a 1440x1080 reference, damped by √(gui scale / auto scale). Floors:
 * {@link #MENU_FLOOR} for full-surface panels; the corner HUD holds a smaller
 * one via {@link #hud(int, int, int, int)}.
 */
public final class UiScale {
    public static final float REF_H = 1080f;
    public static final float REF_W = 1440f;
    public static final float MENU_FLOOR = 0.85f;
    public static final float HUD_FLOOR = 0.75f;
    private static final float FIT_FLOOR = 0.3f;

    private UiScale() {}

    /**
     * Window resolution factor — the smaller of the height and width ratios
     * to the reference, floored at {@link #MENU_FLOOR}.
     */
    public static float window(int fbW, int fbH) {
        // Example: a 1920x1080 window gives min(1.0, 1.333) = 1.0, and a 1280x720 window gives
        // min(0.667, 0.889), floored to 0.85.
        return Math.max(MENU_FLOOR, Math.min(fbH / REF_H, fbW / REF_W));
    }

    /**
     * √(gui_scale / autoScale), capped at 1.0: 1.0 at or above the auto-fit
     * value, smaller below it.
     */
    public static float guiFactor(int guiScale, int autoScale) {
        // Both scales are clamped to at least 1, so a zero or negative input cannot divide by zero
        // or take the root of a negative.
        int auto = Math.max(1, autoScale);
        int gui = Math.max(1, guiScale);
        // Example: gui 2 with auto 4 gives √0.5 ≈ 0.707, while any gui at or above auto gives 1.0.
        return (float) Math.sqrt(Math.min(1f, gui / (float) auto));
    }

    /**
     * HUD factor — window factor times gui factor, floored at {@link #HUD_FLOOR}.
     */
    public static float hud(int fbW, int fbH, int guiScale, int autoScale) {
        return Math.max(HUD_FLOOR, window(fbW, fbH) * guiFactor(guiScale, autoScale));
    }

    /**
     * Menu factor: window factor times gui factor, floored at
     * {@link #MENU_FLOOR}, then limited so the surface's minimum content size
     * fits the framebuffer, never below {@link #FIT_FLOOR}.
     */
    public static float menu(int fbW, int fbH, int guiScale, int autoScale,
                             float minWDp, float minHDp) {
        float s = Math.max(MENU_FLOOR, window(fbW, fbH) * guiFactor(guiScale, autoScale));
        // The fit limit overrides MENU_FLOOR, so on a small framebuffer the result can fall below
        // 0.85, down to FIT_FLOOR.
        float fit = Math.min(fbW / minWDp, fbH / minHDp);
        return Math.max(FIT_FLOOR, Math.min(s, fit));
    }

    /**
     * The chooser overlay's factor: window factor times gui factor, floored
     * at {@link #MENU_FLOOR}.
     */
    public static float overlay(int fbW, int fbH, int guiScale, int autoScale) {
        return Math.max(MENU_FLOOR, window(fbW, fbH) * guiFactor(guiScale, autoScale));
    }

    /**
     * The auto-fit gui scale for this window — {@code calculateScale(0, false)}.
     */
    public static int autoScale(Window window) {
        // Scale 0 asks for the largest scale the window allows, which is the value the gui scale
        // is compared against.
        return window.calculateScale(0, false);
    }

    // Window-based entry points over the pure derivations above.

    public static float hud(Window window) {
        return hud(window.getWidth(), window.getHeight(),
                window.getGuiScale(), autoScale(window));
    }

    public static float menu(Window window, float minWDp, float minHDp) {
        return menu(window.getWidth(), window.getHeight(),
                window.getGuiScale(), autoScale(window), minWDp, minHDp);
    }

    /** The overlay factor for a live window. */
    public static float overlay(Window window) {
        return overlay(window.getWidth(), window.getHeight(),
                window.getGuiScale(), autoScale(window));
    }
}
