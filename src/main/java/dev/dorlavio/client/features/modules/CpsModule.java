/*
 * Draws a single-row HUD card with the left and right click rates that InputTracker reports. Width
 * comes from a fixed sample string, so the card does not jitter as the digits change. contentKey
 * returns the same boxed object until either count changes.
 */
package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.InputTracker;
import dev.dorlavio.client.ui.slate.UiScale;

import java.awt.Graphics2D;

import net.minecraft.client.Minecraft;

/**
 * CPS — left and right clicks per second. Sampling is
 * {@link dev.dorlavio.client.features.InputTracker}'s job; this just reads.
 */
public final class CpsModule extends HudModule {

    private static final float VALUE_X = 44f;
    private static final float PAD_R = 12f;

    public CpsModule() {
        super("cps", "CPS", "How many times per second you're clicking.");
    }

    @Override
    public HudAnchor defaultAnchor() {
        return HudAnchor.BOTTOM_CENTER;
    }

    @Override
    public float defaultOffsetX() {
        return 0f;
    }

    @Override
    public float defaultOffsetY() {
        // 29 GUI pixels above the bottom edge, converted to HUD dp, plus a 10dp margin.
        var window = Minecraft.getInstance().getWindow();
        float s = UiScale.hud(window);
        // For example, a GUI scale of 2 and a HUD scale of 1 give 29*2/1 + 10 = 68dp.
        return 29f * window.getGuiScale() / s + 10f;
    }

    @Override
    public float defaultScale() {
        return 1.15f;
    }

    private static String cpsText() {
        return InputTracker.leftCps() + "  ·  " + InputTracker.rightCps();
    }

    @Override
    public float widthDp(Minecraft mc) {
        // Measuring a constant string chosen by magnitude means the width only steps when either
        // count reaches 100, not on every digit change.
        String sample = Math.max(InputTracker.leftCps(), InputTracker.rightCps()) < 100
                ? "44  ·  44" // two-digit ceiling
                : "4444  ·  4444"; // wider counts: four digits wide
        // Never narrower than 118dp.
        return Math.max(118f, VALUE_X + valueConstDp(sample) + PAD_R);
    }

    @Override
    public float heightDp(Minecraft mc) {
        return 34f;
    }

    private Long boxedKey = 0L;

    @Override
    public Object contentKey(Minecraft mc) {
        // Packs both counts into one long for a cheap comparison.
        long key = InputTracker.leftCps() * 100L + InputTracker.rightCps();
        // The boxed Long is unboxed for this numeric comparison. A new box is stored only when the
        // value differs, so callers see the same object while the counts hold.
        if (key != boxedKey) // boxed once per CPS change
            boxedKey = key;
        return boxedKey;
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        plate(g, w, h, s);
        float cy = h / 2f;
        label(g, "cps", PAD_R * s, cy, s);
        // The value may use everything between VALUE_X and the right padding.
        value(g, cpsText(), VALUE_X * s, cy, s, w - (VALUE_X + PAD_R) * s);
    }
}
