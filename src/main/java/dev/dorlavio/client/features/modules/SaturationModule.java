package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.ui.slate.Ink;

import java.awt.Graphics2D;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Saturation readout, shown with one decimal, in points or shanks. An optional meter shows the
 * fill against the maximum.
 */
public final class SaturationModule extends HudModule {
    /**
     * Upper bound for the meter fill: a saturation of 10 fills half the bar, and anything at or
     * above 20 fills it fully.
     */
    private static final float MAX = 20f;

    public SaturationModule() {
        super("saturation", "Saturation", "The hidden half of your hunger bar.");
    }

    @Override public List<ModuleOption> options() {
        return List.of(
                ModuleOption.choice("units", "Units", "points", "points", "shanks"),
                ModuleOption.bool("meter", "Meter", false));
    }

    @Override public HudAnchor defaultAnchor() { return HudAnchor.TOP_RIGHT; }


    @Override public float defaultOffsetY() { return 218f; }
    @Override public float defaultScale() { return 1.15f; }

    // Tenths of a point, so the cache keys on the displayed value, not the raw float.
    private int lastTenths = Integer.MIN_VALUE;
    private boolean lastShanks;
    private String cachedText = "—";
    /** Fill share of the meter bar, recomputed in the same refresh — not in paint. */
    private float fraction;

    /** Points are a max-20 scale; shanks are drumsticks of two points each (10 max). */
    private void refresh(Minecraft mc) {
        if (mc.player == null) return;
        float sat = mc.player.getFoodData().getSaturationLevel();
        // The fill share is clamped to 0..1, so a value outside the range never draws past either
        // end of the bar.
        fraction = Math.min(1f, Math.max(0f, sat / MAX));
        boolean shanks = "shanks".equals(option("units"));
        // Rounding to tenths means 4.96 and 5.04 both key as 50, so the text is rebuilt only when
        // the shown digit changes.
        int tenths = Math.round(sat * 10f);
        // A change of units must also rebuild the text, even when the saturation itself has not
        // changed.
        if (tenths == lastTenths && shanks == lastShanks) return;
        lastTenths = tenths;
        lastShanks = shanks;
        // Shanks halve the point value; both render as x.x.
        cachedText = String.format(java.util.Locale.ROOT, "%.1f", shanks ? tenths / 20f : tenths / 10f);
    }

    @Override public boolean visible(Minecraft mc) { return mc.player != null; }

    /** Where the meter bracket opens, matching paint. */
    private float meterX() { return Math.max(128f, VALUE_X + valueDp(cachedText) + PAD_R); }

    @Override public float widthDp(Minecraft mc) {
        refresh(mc);
        if (!boolOption("meter")) return Math.max(130f, VALUE_X + valueDp(cachedText) + PAD_R);
        // The meter sits right of the number so the two never overlap.
        return Math.max(186f, meterX() + METER_W + PAD_R);
    }

    @Override public float heightDp(Minecraft mc) { return 34f; }

    @Override public Object contentKey(Minecraft mc) {
        refresh(mc);
        // The key packs three parts into one long: tenths times 4, plus bit 0 for shanks and bit 1
        // for the meter. For example, 5.0 shown in shanks with the meter on gives 50*4+1+2 = 203.
        return lastTenths * 4L + (lastShanks ? 1L : 0L) + (boolOption("meter") ? 2L : 0L);
    }

    private static final float VALUE_X = 46f, PAD_R = 12f, METER_W = 46f;

    @Override public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        refresh(mc);
        plate(g, w, h, s);
        float cy = h / 2f;
        label(g, "sat", 12f * s, cy, s);
        value(g, cachedText, VALUE_X * s, cy, s);
        if (boolOption("meter")) {
            // A minimum fill width so a small non-zero saturation still shows a visible sliver.
            float x = meterX() * s, barW = METER_W * s;
            int barH = Math.round(3f * s);
            float barY = cy - barH / 2f;
            g.setColor(Ink.WELL);
            g.fillRoundRect(Math.round(x), Math.round(barY), Math.round(barW), barH, barH, barH);
            if (fraction > 0f) {
                g.setColor(Ink.TRACK);
                // The fill is at least 4% of the bar's width. At a scale of 1 that is about 1.8dp
                // of the 46dp bar.
                g.fillRoundRect(Math.round(x), Math.round(barY), Math.round(barW * Math.max(0.04f, fraction)), barH, barH, barH);
            }
        }
    }
}
