package dev.dorlavio.client.ui.slate;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Slate's type ladder: Inter, one family, three weights.
 *
 * <p>Fonts are cached derivations of three weights parsed from
 * {@code /assets/cinder/font/}. Tracking is applied through
 * {@link TextAttribute#TRACKING}; text is painted with one {@code drawString}
 * through {@link #draw}/{@link #drawCentered}.
 */
public final class Typeface {
    private Typeface() {}

    // Point sizes of the ladder.
    public static final float H1 = 24, H2 = 22, H3 = 16, INPUT = 15, ROW = 14;
    public static final float BODY = 13, PILL = 13;
    public static final float NOTE = 12;
    public static final float META_L = 12.5f;
    public static final float FINE = 11.5f;
    public static final float LABEL = 11, META = 10.5f, CHIP = 9.5f;

    private static Font regularBase, mediumBase, semiboldBase;

    /**
     * Parse the three weights once. Idempotent; a failed read throws
     * {@link IllegalStateException}.
     */
    public static synchronized void load() {
        // Later calls return once regularBase is set. If a read throws partway, regularBase may
        // already be set while a later weight stays null, and the next load() returns without
        // retrying.
        if (regularBase != null) return;
        regularBase = read("/assets/cinder/font/inter-regular.ttf");
        mediumBase = read("/assets/cinder/font/inter-medium.ttf");
        semiboldBase = read("/assets/cinder/font/inter-semibold.ttf");
    }

    private static Font read(String resource) {
        // getResourceAsStream yields null for a missing resource, and createFont then throws. The
        // catch turns that into the IllegalStateException.
        try (InputStream in = Typeface.class.getResourceAsStream(resource)) {
            return Font.createFont(Font.TRUETYPE_FONT, in);
        } catch (Exception e) {
            throw new IllegalStateException("Slate: cannot load " + resource, e);
        }
    }

    /** Fonts derived per (weight, size, tracking); cleared when full. */
    private static final int CACHE_MAX = 96;
    private static final Map<Long, Font> CACHE = new ConcurrentHashMap<>();

    public static Font regular(float sizePx, float tracking) { return derive(0, sizePx, tracking); }
    public static Font medium(float sizePx, float tracking) { return derive(1, sizePx, tracking); }
    public static Font semibold(float sizePx, float tracking) { return derive(2, sizePx, tracking); }

    private static Font derive(int weight, float sizePx, float tracking) {
        // Key layout: weight in the top two bits, the size's float bits shifted up by 30, and the
        // low 30 bits of the tracking's bits. The shifted size bits overlap the weight bits and
        // the tracking's upper bits are dropped, so distinct inputs can share a key.
        long key = ((long) weight << 62) | (long) Float.floatToIntBits(sizePx) << 30
                | (Float.floatToIntBits(tracking) & 0x3FFFFFFFL);
        Font hit = CACHE.get(key);
        // The hit path takes no lock. Only a miss synchronizes.
        return hit != null ? hit : deriveSlow(weight, sizePx, tracking, key);
    }

    /** Miss path, serialized: loads the bases if needed and derives once. */
    private static synchronized Font deriveSlow(int weight, float sizePx, float tracking, long key) {
        load();
        // Checked again under the lock, so another thread that derived the same key first wins and
        // no duplicate Font is built.
        Font hit = CACHE.get(key);
        if (hit != null) return hit;
        // Clearing the whole map rather than evicting keeps the size at most CACHE_MAX without
        // tracking use order. The cost is that every font is derived again after a clear.
        if (CACHE.size() >= CACHE_MAX) CACHE.clear();
        Font base = (weight == 2 ? semiboldBase : weight == 1 ? mediumBase : regularBase).deriveFont(sizePx);
        Font font = base;
        // Zero tracking keeps the plain size-derived font and skips the attribute map.
        if (tracking != 0f) {
            Map<TextAttribute, Object> attrs = new HashMap<>();
            attrs.put(TextAttribute.TRACKING, tracking);
            font = base.deriveFont(attrs);
        }
        CACHE.put(key, font);
        return font;
    }

    /** Width measured with the graphics' own render context. */
    public static float width(Graphics2D g, Font font, String text) {
        return (float) font.getStringBounds(text, g.getFontRenderContext()).getWidth();
    }

    /** A graphics-free metrics context for CPU-side panel math. */
    private static final FontRenderContext MEASURE_FRC =
            new FontRenderContext(null, true, true);

    /** {@link #width} on a fixed measurement context — no drawing needs it. */
    public static float width(Font font, String text) {
        // Anti-aliased with fractional metrics, so the widths can differ slightly from width(g,
        // ...) under a different render context.
        return (float) font.getStringBounds(text, MEASURE_FRC).getWidth();
    }

    /** Tail-elided fit: the longest prefix that fits beside a trailing "…". */
    public static String fit(Font font, String text, float maxWidth) {
        // Null and empty text are returned as given, and so is text that already fits.
        if (text == null || text.isEmpty() || width(font, text) <= maxWidth) return text;
        float ellipsis = width(font, "…");
        // Returns an empty string when not even the ellipsis fits.
        if (ellipsis > maxWidth) return "";
        // Binary search the longest prefix that still fits beside the "…".
        int lo = 0, hi = text.length();
        while (lo < hi) {
            // The upper midpoint avoids a loop that never ends when lo = mid. For example, lo=3
            // and hi=4 gives mid=4.
            int mid = (lo + hi + 1) >>> 1;
            if (width(font, text.substring(0, mid)) + ellipsis <= maxWidth) lo = mid; else hi = mid - 1;
        }
        // When the cut would land just after a high surrogate, the cut moves back one char so no
        // lone surrogate is left.
        if (lo > 0 && Character.isHighSurrogate(text.charAt(lo - 1))) lo--; // never split a pair
        // A zero-length prefix yields the ellipsis alone. Trailing spaces are stripped so the "…"
        // sits against the last visible glyph.
        return lo == 0 ? "…" : text.substring(0, lo).stripTrailing() + "…";
    }

    /** Vertically centered on cy from ascent/descent; horizontally on cx when centerX. */
    public static void drawCentered(Graphics2D g, Font font, String text, float cx, float cy, Color color, boolean centerX) {
        g.setFont(font);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics(font);
        float x = centerX ? cx - width(g, font, text) / 2f : cx;
        // Half of (ascent − descent) below cy puts the visual middle of the glyphs on cy. For
        // example, ascent 12 and descent 4 put the baseline at cy + 4.
        float baseline = cy + (fm.getAscent() - fm.getDescent()) / 2f;
        g.drawString(text, x, baseline);
    }

    /** Paint at a left-edge x and a baseline y — text rows share a baseline. */
    public static void draw(Graphics2D g, Font font, String text, float x, float baselineY, Color color) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, baselineY);
    }

    /**
     * Running-state text: a soft white band sweeps periodically through the
     * glyphs of {@code text} anchored at {@code x}. Time-driven only:
     * the band travels while the screen keeps painting, stops when it stops.
     */
    public static void shimmer(Graphics2D g, Font font, String text, float x, float cy, double timeSec) {
        var frc = g.getFontRenderContext();
        FontMetrics fm = g.getFontMetrics(font);
        float baseline = cy + (fm.getAscent() - fm.getDescent()) / 2f;
        // One outline serves both passes: the rest-state fill and the
        // travelling band.
        Shape glyphs = font.createGlyphVector(frc, text).getOutline(x, baseline);
        g.setColor(new Color(0x6F6C6C));
        g.fill(glyphs);
        float w = (float) glyphs.getBounds2D().getWidth();
        // Empty or blank text has zero width, so only the rest fill is painted.
        if (w <= 0) return;
        // The cycle is two seconds long and the phase runs 0..1.
        float phase = (float) ((timeSec / 2.0) % 1.0);
        // Band traverses from fully left of the word to fully right, then idles.
        float hcx = x + (-1f + 3f * phase) * w;
        // With half set to 0.4·w, the band is 0.8 word widths wide.
        float half = w * 0.40f;
        // clear is the same grey with alpha 0, so the edges fade without shifting hue.
        Color hi = new Color(0xEDEDED), clear = new Color(0xEDEDED, true);
        g.setPaint(new LinearGradientPaint(hcx - half, 0, hcx + half, 0,
                new float[]{0f, 0.5f, 1f}, new Color[]{clear, hi, clear},
                MultipleGradientPaint.CycleMethod.NO_CYCLE));
        g.fill(glyphs);
    }
}
