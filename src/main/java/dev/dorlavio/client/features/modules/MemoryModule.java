/*
 * Shows JVM heap use against the maximum heap, with optional percent and bar. sample() reads the
 * runtime figures at most once a second and caches the used and maximum bytes, percent, formatted
 * text and text width; widthDp, contentKey and paint all call it first, so whichever runs first in
 * a frame triggers the read. contentKey combines percent, used GiB in tenths and the two option
 * flags, so repaints follow visible changes only.
 */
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
 * Memory HUD — the JVM heap in use against the maximum heap size.
 */
public final class MemoryModule extends HudModule {

    private static final float GIB = 1024f * 1024f * 1024f;
    private static final long SAMPLE_MS = 1000L;
    /**
     * Zero means never sampled, so the first call always reads the heap.
     */
    private long sampledAt;

    public MemoryModule() {
        super("memory", "Memory",
                "How much of the heap the game is using right now.");
    }

    @Override public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("percent", "Percent", true),
                ModuleOption.bool("bar", "Bar", false));
    }

    @Override public HudAnchor defaultAnchor() { return HudAnchor.TOP_RIGHT; }
    @Override public float defaultOffsetY() { return 182; }
    @Override public float defaultScale() { return 1.15f; }

    private long usedBytes;
    private long maxBytes = 1L;
    private int percent = -1;
    private String cachedText = "—";
    /**
     * A negative width forces the first sample to build the text even if no figure registers as
     * changed.
     */
    private float cachedTextDp = -1f;

    private static final float VALUE_X = 44f;
    private static final float PAD_R = 12f;
    private static final float PERCENT_W = 40f;
    private static final float BAR_W = 52f;

    /** Reads the heap figures at most once per {@link #SAMPLE_MS}. */
    private void sample() {
        long now = System.currentTimeMillis();
        if (sampledAt != 0L && now - sampledAt < SAMPLE_MS) return;
        sampledAt = now;
        Runtime rt = Runtime.getRuntime();
        // Clamping max to at least 1 keeps the percent division from dividing by zero.
        long max = Math.max(1L, rt.maxMemory());
        long used = rt.totalMemory() - rt.freeMemory();
        // E.g. 2 GiB used of an 8 GiB maximum gives 25.
        int pct = (int) (used * 100L / max);
        // The readout has 0.1 GiB resolution — recomposing when that
        // hasn't visibly moved is wasted work.
        boolean changed = Math.round(used / GIB * 10f) != Math.round(usedBytes / GIB * 10f)
                || pct != percent || max != maxBytes;
        // Raw figures are stored on every sample even when the text is kept.
        usedBytes = used;
        maxBytes = max;
        percent = pct;
        if (changed || cachedTextDp < 0f) {
            // Formats with a dot decimal regardless of locale, e.g. "2.0 / 8.0 GiB".
            cachedText = String.format(Locale.ROOT, "%.1f / %.1f GiB",
                    used / GIB, max / GIB);
            cachedTextDp = valueDp(cachedText);
        }
    }

    /**
     * The percent column starts at least 104 dp past the value, or 10 dp past the text if the text
     * is wider.
     */
    private float tailX() {
        return Math.max(VALUE_X + 104f, VALUE_X + cachedTextDp + 10f);
    }

    @Override
    public float widthDp(Minecraft mc) {
        sample();
        float w = tailX();
        // The percent column is as wide as "100%" plus 10 dp (or 40 dp at least), so a changing
        // number does not shift the bar.
        if (boolOption("percent")) w += Math.max(PERCENT_W, valueConstDp("100%") + 10f);
        if (boolOption("bar")) w += BAR_W;
        // Keeps the right padding after the text when neither tail element is shown.
        return Math.max(w, VALUE_X + cachedTextDp + PAD_R);
    }

    @Override public float heightDp(Minecraft mc) { return 34f; }

    @Override
    public Object contentKey(Minecraft mc) {
        sample();
        // Percent times 100000, plus tenths of a GiB times 8, leaves the low bits for the two
        // flags: 25% at 2.0 GiB with both flags gives 2500000 + 160 + 3.
        return (long) percent * 100000L
                + Math.round(usedBytes / GIB * 10f) * 8L
                + (boolOption("percent") ? 1 : 0)
                + (boolOption("bar") ? 2 : 0);
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        sample();
        plate(g, w, h, s);
        float cy = h / 2f;
        label(g, "mem", 12f * s, cy, s);
        value(g, cachedText, VALUE_X * s, cy, s);
        float x = tailX() * s;
        if (boolOption("percent")) {
            value(g, percent + "%", x, cy, s);
            x += Math.max(PERCENT_W, valueConstDp("100%") + 10f) * s;
        }
        if (boolOption("bar")) {
            // The bar is 44 dp wide inside the 52 dp column reserved by widthDp.
            float barW = 44f * s;
            int barH = Math.round(3f * s);
            float barY = cy - barH / 2f;
            // The fill is clamped to at least 2% so a sliver always shows, and to at most the full
            // bar.
            float frac = Math.min(1f, Math.max(0.02f, percent / 100f));
            g.setColor(Ink.WELL);
            g.fillRoundRect(Math.round(x), Math.round(barY),
                    Math.round(barW), barH, barH, barH);
            // The fill switches to the danger colour at 90% and above.
            g.setColor(percent >= 90 ? Ink.DANGER : Ink.TRACK);
            g.fillRoundRect(Math.round(x), Math.round(barY),
                    Math.round(barW * frac), barH, barH, barH);
        }
    }
}
