/*
 * Draws live key and mouse state as a three-column grid: W above A S D, then an optional LMB/RMB
 * row with clicks per second and an optional space bar. contentKey polls the inputs on every call,
 * recording in down and changedAt each slot's state and the time it last flipped, then packs
 * states, eased press fractions and CPS into one long so the widget repaints only when one of them
 * moves. paint depends on that polling: press(i) turns each slot's flip time into an eased 0–1
 * fraction that blends the cell colours, and keyLabel caches the bound key names shown on the
 * movement cells.
 */
package dev.dorlavio.client.features.modules;

import com.mojang.blaze3d.platform.InputConstants;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.InputTracker;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.Typeface;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Keystrokes — WASD, the mouse buttons with clicks-per-second and the
 * space bar, drawn as rounded cells: no textures, no item icons.
 */
public final class KeystrokesModule extends HudModule {

    /**
     * All sizes are in dp and are multiplied by the scale s when painting.
     */
    private static final float CELL = 30f;
    private static final float GAP = 3f;
    private static final float MOUSE_H = 22f;
    private static final float SPACE_H = 14f;
    /** Press/release transitions glide over this long. */
    private static final long FLASH_MS = 160L;

    // 0 W, 1 A, 2 S, 3 D, 4 LMB, 5 RMB, 6 Space
    private final boolean[] down = new boolean[7];
    /**
     * Time of each slot's most recent press or release, read by press() to run the glide.
     */
    private final long[] changedAt = new long[7];
    // Scratch buffer for the current poll.
    private final boolean[] sampled = new boolean[7];

    public KeystrokesModule() {
        super("keystrokes", "Keystrokes",
                "Shows the keys you're pressing as you play.");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("mouse", "Mouse + CPS", true),
                ModuleOption.bool("space", "Space bar", true));
    }

    @Override public HudAnchor defaultAnchor() { return HudAnchor.CENTER_LEFT; }
    @Override public float defaultOffsetY() { return 90; }
    @Override public float defaultScale() { return 1.7f; }

    @Override
    public float widthDp(Minecraft mc) {
        // Three cells and two gaps: 3·30 + 2·3 = 96 dp.
        return CELL * 3 + GAP * 2;
    }

    @Override
    public float heightDp(Minecraft mc) {
        // Two rows of keys give 63 dp; the mouse row adds 25 and the space bar 17, so 105 dp with
        // both shown.
        float h = CELL * 2 + GAP;
        if (boolOption("mouse")) h += MOUSE_H + GAP;
        if (boolOption("space")) h += SPACE_H + GAP;
        return h;
    }

    /**
     * Samples go into a scratch array first so changedAt is stamped only on a real transition;
     * holding a key does not restart its glide.
     */
    private void poll(Minecraft mc) {
        sampled[0] = mc.options.keyUp.isDown();
        sampled[1] = mc.options.keyLeft.isDown();
        sampled[2] = mc.options.keyDown.isDown();
        sampled[3] = mc.options.keyRight.isDown();
        sampled[4] = InputTracker.leftDown();
        sampled[5] = InputTracker.rightDown();
        sampled[6] = mc.options.keyJump.isDown(); // vanilla "Jump" is the space key
        long now = System.currentTimeMillis();
        for (int i = 0; i < sampled.length; i++) {
            if (sampled[i] != down[i]) {
                down[i] = sampled[i];
                changedAt[i] = now;
            }
        }
    }

    /**
     * The same boxed Long is returned while the packed value stays the same; a new one is stored
     * only when it differs.
     */
    private Long boxedKey = 0L;

    @Override
    public Object contentKey(Minecraft mc) {
        poll(mc);
        long key = 0L;
        // The first loop packs the seven pressed bits; the second folds in each slot's press
        // fraction rounded to 0–8, so the key keeps changing while a glide runs.
        for (boolean b : down) key = (key << 1) | (b ? 1 : 0);
        for (int i = 0; i < down.length; i++) {
            key = key * 9L + Math.round(press(i) * 8f);
        }
        if (boolOption("mouse")) {
            // Left and right CPS are folded in base 1000 so a change in either one changes the
            // key.
            key = ((key * 1000L + InputTracker.leftCps())
                    * 1000L + InputTracker.rightCps()) + 1L;
        }
        if (key != boxedKey) boxedKey = key;
        return boxedKey;
    }

    /**
     * Repaints come from contentKey changes, not from per-frame animation.
     */
    @Override public boolean animating() { return false; }

    /**
     * Ease-out over FLASH_MS: 80 ms after a press t is 0.5 and eased 0.75, so a pressed key
     * returns 0.75 and a released one 0.25.
     */
    private float press(int i) {
        float t = Math.min(1f, (System.currentTimeMillis() - changedAt[i]) / (float) FLASH_MS);
        float eased = 1f - (1f - t) * (1f - t); // ease-out
        return down[i] ? eased : 1f - eased;
    }

    /**
     * Last bound key per movement slot, compared by reference to decide when labelCache must be
     * rebuilt.
     */
    private final Object[] boundKeys = new Object[4];
    private final String[] labelCache = new String[4];

    /** The moving key's label, re-read only when the binding changes. */
    private String keyLabel(int idx, KeyMapping mapping) {
        InputConstants.Key key = KeyMappingHelper.getBoundKeyOf(mapping);
        if (key != boundKeys[idx]) {
            boundKeys[idx] = key;
            String name = key.getDisplayName().getString().toUpperCase(Locale.ROOT);
            // Names are upper-cased and cut to three characters, so "SPACE" shows as "SPA".
            labelCache[idx] = name.length() > 3 ? name.substring(0, 3) : name;
        }
        return labelCache[idx];
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        float cell = CELL * s;
        float gap = GAP * s;
        Font font = Typeface.semibold(11f * s, 0.02f);

        // Movement: W centered above ASD. Bindings are
        // polled here so a rebind shows up live.
        keyLabel(0, mc.options.keyUp);
        // The return values are unused because the text calls read labelCache directly, which is
        // why these refreshes must run before drawing.
        keyLabel(1, mc.options.keyLeft);
        keyLabel(2, mc.options.keyDown);
        keyLabel(3, mc.options.keyRight);
        // W occupies the middle column of the top row.
        pill(g, cell + gap, 0, cell, cell, press(0), s);
        text(g, font, labelCache[0], cell + gap + cell / 2f, cell / 2f, press(0));

        float row2 = cell + gap;
        // Slots 1–3 (A, S, D) fill columns 0–2 of the second row.
        for (int i = 0; i < 3; i++) {
            float x = i * (cell + gap);
            pill(g, x, row2, cell, cell, press(i + 1), s);
            text(g, font, labelCache[i + 1], x + cell / 2f, row2 + cell / 2f, press(i + 1));
        }

        float y = row2 + cell + gap;
        if (boolOption("mouse")) {
            // The two mouse cells share the width minus one gap; at s = 1 each is (96 − 3) / 2 =
            // 46.5 px.
            float half = (w - gap) / 2f;
            Font small = Typeface.semibold(9.5f * s, 0.02f);
            pill(g, 0, y, half, MOUSE_H * s, press(4), s);
            text(g, small, "LMB " + InputTracker.leftCps(), half / 2f, y + MOUSE_H * s / 2f, press(4));
            pill(g, half + gap, y, half, MOUSE_H * s, press(5), s);
            text(g, small, "RMB " + InputTracker.rightCps(), half + gap + half / 2f, y + MOUSE_H * s / 2f, press(5));
            y += MOUSE_H * s + gap;
        }

        if (boolOption("space")) {
            pill(g, 0, y, w, SPACE_H * s, press(6), s);
            // A centered dash instead of the word — quieter at small scale.
            float t = press(6);
            g.setColor(Ink.lerp(Ink.TEXT_MID, Ink.TEXT_HI, t));
            // The dash spans 32% of the width, is centred, and is at least 2 px tall.
            float dashW = w * 0.32f;
            g.fillRoundRect(Math.round((w - dashW) / 2f),
                    Math.round(y + SPACE_H * s / 2f - 1f * s),
                    Math.round(dashW), Math.round(Math.max(1.5f * s, 2f)), 2, 2);
        }
    }

    /**
     * t is the press fraction: 0 gives the resting plate colour, 1 the pill colour, with values in
     * between blended.
     */
    private static void pill(Graphics2D g, float x, float y, float w, float h,
                             float t, float s) {
        float r = 8f * s;
        // Resting cells stay hairline-bordered; pressed cells blend
        // toward the pill color with a top highlight.
        Color calm = Ink.PLATE;
        Color lit = Ink.TABS_PILL;
        Ink.fillRound(g, x, y, w, h, r, Ink.lerp(calm, lit, t));
        // The border is at least one pixel and tracks the rounded scale.
        float hairline = Math.max(1f, Math.round(s));
        // The border fades out as t rises and is not drawn at all once the cell is fully pressed;
        // the highlight likewise appears only above t 0.01.
        if (t < 0.99f) {
            Ink.strokeRound(g, x, y, w, h, r, hairline,
                    Ink.fade(Ink.BORDER, 1f - t));
        }
        if (t > 0.01f) {
            Ink.topHighlight(g, x, y, w, h, r, hairline,
                    Ink.fade(Ink.PILL_TOP, t));
        }
    }

    /**
     * Label colour follows the same press fraction as its cell.
     */
    private static void text(Graphics2D g, Font font, String label,
                             float cx, float cy, float t) {
        Typeface.drawCentered(g, font, label, cx, cy,
                Ink.lerp(Ink.TEXT_MID, Ink.TEXT_HI, t), true);
    }
}
