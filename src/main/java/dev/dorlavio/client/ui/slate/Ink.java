package dev.dorlavio.client.ui.slate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Slate's master palette — one monochrome family; selection and activity are
 * expressed with alpha and weight rather than hue (the only hue is
 * {@link #DANGER}). Also holds the shared shape primitives every Slate view
 * draws with.
 */
public final class Ink {

    /* ── Surfaces ─────────────────────────────────────────────────────────── */

    public static final Color BG          = new Color(0x07, 0x07, 0x07); // #070707 — page / window ground
    public static final Color PANEL       = new Color(0x12, 0x12, 0x12); // #121212
    public static final Color SURFACE_TINT = new Color(0xd9, 0xd9, 0xd9, 13); // faint top wash over BG
    public static final Color CARD        = new Color(0x1d, 0x1d, 0x1d);
    public static final Color CARD_HOVER  = new Color(0x23, 0x23, 0x23);
    public static final Color CARD_BORDER = new Color(0x2c, 0x2f, 0x36, 133);
    public static final Color SURFACE_1   = CARD;
    public static final Color SURFACE_2   = CARD_HOVER;
    public static final Color SURFACE_3   = new Color(255, 255, 255, 18); // interactive well reads one step lighter than the card
    public static final Color SURFACE_HOVER = new Color(255, 255, 255, 26); // one step brighter on hover
    public static final Color BORDER      = new Color(255, 255, 255, 10);
    public static final Color BORDER_STRONG = CARD_BORDER;

    /* ── Text ─────────────────────────────────────────────────────────────── */

    public static final Color HEADING    = new Color(255, 255, 255);
    public static final Color TEXT_HI    = new Color(251, 251, 251);
    public static final Color SUBTITLE   = new Color(202, 202, 202);
    public static final Color TEXT_MID   = new Color(251, 251, 251, 153); // 0.60
    public static final Color TEXT_LOW   = new Color(251, 251, 251, 102); // 0.40
    public static final Color SEARCH_TEXT = new Color(0x56, 0x56, 0x56);
    public static final Color TAG_TEXT   = new Color(0xca, 0xcc, 0xd2);

    /* ── Buttons ──────────────────────────────────────────────────────────── */

    public static final Color BTN          = new Color(255, 255, 255, 8);
    public static final Color BTN_HOVER    = new Color(255, 255, 255, 15);
    public static final Color BTN_ACTIVE   = new Color(255, 255, 255, 18);
    public static final Color BTN_PRESS    = new Color(255, 255, 255, 20);
    public static final Color BTN_TEXT     = new Color(251, 251, 251, 128);
    public static final Color BTN_TEXT_HOVER = new Color(251, 251, 251, 179);
    public static final Color BTN_TEXT_DISABLED = new Color(251, 251, 251, 77);
    public static final Color BTN_DISABLED = new Color(255, 255, 255, 5);
    public static final Color ROW_HOVER    = new Color(255, 255, 255, 8); // list row hover wash
    /** The icon tile's resting ring. */
    public static final Color ICON_TILE_RING = new Color(255, 255, 255, 15);
    public static final Color CHIP_BG      = new Color(255, 255, 255, 10);
    public static final Color CHIP_LINE    = new Color(255, 255, 255, 5);
    public static final Color CHIP_TOP     = new Color(255, 255, 255, 10);

    /* ── Tabs & activity well ─────────────────────────────────────────────── */

    public static final Color TABS_BAR      = new Color(0x1c, 0x1c, 0x1c);
    public static final Color TABS_PILL     = new Color(0x49, 0x49, 0x49);
    /** The lit top inset, e.g. the toggle pill's shine. */
    public static final Color PILL_TOP = new Color(255, 255, 255, 41);
    public static final Color TABS_TEXT     = new Color(239, 239, 239, 128); // 0.50
    public static final Color TABS_TEXT_HOVER = new Color(239, 239, 239, 191); // 0.75
    public static final Color TABS_TEXT_ACTIVE = new Color(239, 239, 239);
    public static final Color PILL_BG       = CARD;
    public static final Color PILL_FG       = new Color(255, 255, 255);

    /** The solid ink fill of an active control (toggle on, selected chip). */
    public static final Color ON_FILL = TABS_TEXT_ACTIVE;

    /** Ink on a solid {@link #ON_FILL} — a toggle knob's face when on. */
    public static final Color ON_INK = CARD;

    /* ── Tooltip ──────────────────────────────────────────────────────────── */

    public static final Color TIP_HOVER   = new Color(32, 32, 32);
    public static final Color TIP_TEXT    = new Color(227, 227, 227);

    /* ── Plate and icons ──────────────────────────────────────────────────── */

    /** The translucent near-black fill of {@link #plate}. */
    public static final Color PLATE = new Color(0x18, 0x18, 0x18, 242);
    public static final Color ICON_FG = new Color(0xed, 0xed, 0xed, 153);
    public static final Color ICON_FG_HOVER = new Color(0xed, 0xed, 0xed);

    /* ── Input wells ──────────────────────────────────────────────────────── */

    public static final Color WELL = new Color(255, 255, 255, 18);
    public static final Color WELL_HOVER = new Color(255, 255, 255, 23);

    /* ── Form fields beyond the search input ──────────────────────────────── */

    /** A slider's resting track. */
    public static final Color TRACK = new Color(255, 255, 255, 26);
    /** The input focus ring. */
    public static final Color INPUT_FOCUS = new Color(78, 82, 92, 179);

    /* ── Destructive ──────────────────────────────────────────────────────── */

    /** The close button's hover wash. */
    public static final Color DANGER = new Color(0xf4, 0x5b, 0x5b);

    private Ink() {}

    /* ── Quality defaults ─────────────────────────────────────────────────────
     * One source of the antialiasing/stroke/resampling hints for every Slate
     * view. */

    public static void quality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /* ── Compositions ─────────────────────────────────────────────────────────
     * Strokes are inset by half their width so the line paints inside the
     * shape's outer edge. */

    /** Fill a round rect. */
    public static void fillRound(Graphics2D g, float x, float y, float w, float h,
            float r, Color c) {
        g.setColor(c);
        g.fill(new RoundRectangle2D.Float(x, y, w, h, r * 2f, r * 2f));
    }

    public static void strokeRound(Graphics2D g, float x, float y, float w, float h,
            float r, float strokeW, Color c) {
        g.setColor(c);
        g.setStroke(new BasicStroke(strokeW));
        // Insetting by half the stroke keeps the line inside the outer edge, and the radius
        // shrinks by the same amount so the corners stay concentric. For example, a stroke of 2 on
        // r=10 draws at an inset of 1 with r=9.
        float i = strokeW / 2f;
        g.draw(new RoundRectangle2D.Float(x + i, y + i, w - strokeW, h - strokeW,
                Math.max(0, (r - i) * 2f), Math.max(0, (r - i) * 2f)));
    }

    /** Fill a full-height pill. */
    public static void fillPill(Graphics2D g, float x, float y, float w, float h, Color c) {
        fillRound(g, x, y, w, h, h / 2f, c);
    }

    public static void strokePill(Graphics2D g, float x, float y, float w, float h,
            float strokeW, Color c) {
        strokeRound(g, x, y, w, h, h / 2f, strokeW, c);
    }

    /** The standard card: {@link #CARD} fill, inward glow and hairline border. */
    public static void card(Graphics2D g, float x, float y, float w, float h,
            float r, float hairline) {
        card(g, x, y, w, h, r, hairline, CARD);
    }

    /**
     * {@link #card} over an explicit fill. The inward glow is a cached image
     * keyed by the rounded geometry and scale.
     */
    public static void card(Graphics2D g, float x, float y, float w, float h,
            float r, float hairline, Color fill) {
        fillRound(g, x, y, w, h, r, fill);
        // A hairline of 0 or less is treated as scale 1 for the glow.
        float scale = hairline > 0 ? hairline : 1f;
        int iw = Math.round(w), ih = Math.round(h), ir = Math.round(r);
        // The glow is skipped when the size rounds to zero, because BufferedImage rejects zero
        // dimensions.
        if (iw > 0 && ih > 0) {
            // The key packs width, height and radius into 16 bits each, plus the scale in quarter
            // steps. Values of 65536 or more would collide with the neighbouring fields. Scale is
            // rounded to 0.25, so 1.1 and 1.2 share an image.
            long key = iw | ((long) ih << 16) | ((long) ir << 32)
                    | ((long) Math.round(scale * 4) << 48);
            BufferedImage glow = GLOW_CACHE.get(key);
            if (glow == null) {
                glow = renderGlow(iw, ih, ir, scale);
                GLOW_CACHE.put(key, glow);
            }
            // The cached image is drawn at the rounded position, so the glow snaps to whole pixels
            // while the fill does not.
            g.drawImage(glow, Math.round(x), Math.round(y), null);
        }
        strokeRound(g, x, y, w, h, r, Math.max(1f, hairline), CARD_BORDER);
    }

    /** Small LRU cache of rendered glow images. */
    private static final LinkedHashMap<Long, BufferedImage> GLOW_CACHE =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<Long, BufferedImage> eldest) {
                    // The cache holds at most 12 glows before the oldest is evicted.
                    return size() > 12;
                }
            };

    /** Normal CDF via the tanh approximation. */
    private static float gaussCdf(float x) {
        float x3 = x * x * x;
        // This is the tanh form of the normal CDF. It is 0.5 at x=0 and approaches 1 for large x.
        return 0.5f * (1f + (float) Math.tanh(0.7978846f * (x + 0.044715f * x3)));
    }

    /**
     * Inward gaussian glow: ring i traces the rect inset by i + 0.5 with alpha
     * following a gaussian falloff. The fractional part of each ring's alpha is
     * approximated by a dashed 1-alpha stroke covering that fraction of the ring.
     */
    private static BufferedImage renderGlow(int iw, int ih, int ir, float scale) {
        BufferedImage img = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        quality(g);
        g.clip(new RoundRectangle2D.Float(0, 0, iw, ih, ir * 2f, ir * 2f));
        float sigma = 25f * scale;
        // Rings go out to 2.5 sigma, for example 62 px at scale 1, but the loop stops early once
        // alpha becomes negligible.
        for (int i = 0; i < (int) (2.5f * sigma); i++) {
            // The peak is about 0.02 × 0.5 × 255 ≈ 2.5 alpha levels at the edge. Integer alpha is
            // too coarse for this, which is why the fractional part gets dithered.
            float af = 0.02f * (1f - gaussCdf((i + 0.5f) / sigma)) * 255f;
            // The alpha only shrinks as i grows, so once it falls below 0.15 every later ring
            // would be invisible too.
            if (af < 0.15f) break;
            int lo = (int) af;
            float frac = af - lo;
            float in = 0.5f + i;
            RoundRectangle2D.Float ring = new RoundRectangle2D.Float(in, in,
                    iw - 2f * in, ih - 2f * in,
                    Math.max(0, (ir - in) * 2f), Math.max(0, (ir - in) * 2f));
            if (lo > 0) {
                g.setStroke(new BasicStroke(1f));
                g.setColor(new Color(255, 255, 255, lo));
                g.draw(ring);
            }
            // Fractions within 3% of either end are not worth dashing. Near 0 they are dropped,
            // and near 1 they are rounded up below.
            if (frac > 0.03f && frac < 0.97f) {
                // Dash pattern lights frac of the perimeter; the golden-ratio phase
                // offset keeps the rings' dashes from lining up.
                float unit = 4f;
                // Multiplying i by 2.618 and keeping the fractional part spreads the phases across
                // 0..1 without repeating, so the dashes don't line up into stripes.
                float phase = ((i * 2.618034f) % 1f) * unit;
                g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 10f,
                        new float[] { unit * frac, unit * (1f - frac) }, phase));
                g.setColor(new Color(255, 255, 255, 1));
                g.draw(ring);
            } else if (frac >= 0.97f) {
                // Nearly a whole step: round up to a solid ring.
                g.setStroke(new BasicStroke(1f));
                g.setColor(new Color(255, 255, 255, lo + 1));
                g.draw(ring);
            }
        }
        g.dispose();
        return img;
    }

    /**
     * A two-stop inset highlight: the stroke is {@code c} at the top, fading to
     * clear over the upper 45% of the height.
     */
    public static void topHighlight(Graphics2D g, float x, float y, float w, float h,
            float r, float hairline, Color c) {
        // The gradient spans 45% of the height, but always at least 1px, so the paint never gets a
        // zero-length gradient.
        g.setPaint(new LinearGradientPaint(x, y, x, y + Math.max(1, h * 0.45f),
                new float[] { 0f, 1f }, new Color[] { c, alpha(c, 0f) },
                MultipleGradientPaint.CycleMethod.NO_CYCLE));
        g.setStroke(new BasicStroke(Math.max(1f, hairline)));
        float i = Math.max(1f, hairline) / 2f;
        g.draw(new RoundRectangle2D.Float(x + i, y + i, w - 2 * i, h - 2 * i,
                Math.max(0, (r - i) * 2f), Math.max(0, (r - i) * 2f)));
    }

    /**
     * The dark plate: a soft drop shadow, the translucent {@link #PLATE} fill,
     * faint dark and light rims, a top highlight and a bottom shade.
     */
    public static void plate(Graphics2D g, float x, float y, float w, float h,
            float r, float hairline) {
        plate(g, x, y, w, h, r, hairline, true);
    }

    /** {@link #plate} with the drop shadow optional. */
    public static void plate(Graphics2D g, float x, float y, float w, float h,
            float r, float hairline, boolean dropShadow) {
        // The shadow image is cached by the rounded geometry, like the card glow.
        float hl = Math.max(1, hairline);
        // This pad has to match renderPlateShadow's ceil(16 × hairline), or the shadow image will
        // be misplaced.
        int pad = (int) Math.ceil(16f * hl); // shadow spread around the plate
        int iw = Math.round(w), ih = Math.round(h), ir = Math.round(r);
        if (dropShadow && iw > 0 && ih > 0) {
            // This key uses the same packing and limits as the glow cache.
            long key = iw | ((long) ih << 16) | ((long) ir << 32)
                    | ((long) Math.round(hl * 4) << 48);
            BufferedImage shadow = PLATE_SHADOW_CACHE.get(key);
            if (shadow == null) {
                shadow = renderPlateShadow(iw, ih, ir, hl);
                PLATE_SHADOW_CACHE.put(key, shadow);
            }
            // The shadow sits one hairline lower than the plate, which gives a slight drop. It is
            // drawn before the fill so the plate covers it.
            g.drawImage(shadow, Math.round(x) - pad,
                    Math.round(y + 1f * hairline) - pad, null);
        }
        fillRound(g, x, y, w, h, r, PLATE);
        // A dark rim and then a light rim are drawn on the same path. Their low alphas blend into
        // a neutral edge.
        strokeRound(g, x, y, w, h, r, hairline, new Color(0, 0, 0, 15));
        strokeRound(g, x, y, w, h, r, hairline, new Color(196, 196, 196, 20));
        topHighlight(g, x, y, w, h, r, hairline, new Color(255, 255, 255, 10));
        bottomShade(g, x, y, w, h, r, hairline, new Color(0, 0, 0, 15));
    }

    private static final LinkedHashMap<Long, BufferedImage> PLATE_SHADOW_CACHE =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<Long, BufferedImage> eldest) {
                    return size() > 16;
                }
            };

    /**
     * The plate's drop shadow: stacked black rings out to 16 hairlines, alpha
     * falling off quadratically from 0.075.
     */
    private static BufferedImage renderPlateShadow(int iw, int ih, int ir, float hairline) {
        float spread = 16f * hairline;
        int pad = (int) Math.ceil(spread);
        BufferedImage img = new BufferedImage(iw + 2 * pad, ih + 2 * pad,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        quality(g);
        float peak = 0.075f;
        // Rings go outer to inner, as in Chrome.window. The spread is the upper bound, so the
        // outermost ring has alpha 0 and there is no visible hard edge.
        for (int i = (int) spread; i >= 1; i--) {
            float t = i / spread;
            fillRound(g, pad - i, pad - i, iw + 2 * i, ih + 2 * i, ir + i,
                    alpha(Color.BLACK, peak * (1f - t) * (1f - t)));
        }
        g.dispose();
        return img;
    }

    /** The neutral chip: pill fill + hairline + top highlight. */
    public static void chip(Graphics2D g, float x, float y, float w, float h, float hairline) {
        fillPill(g, x, y, w, h, CHIP_BG);
        strokePill(g, x, y, w, h, Math.max(1f, hairline), CHIP_LINE);
        topHighlight(g, x, y, w, h, h / 2f, hairline, CHIP_TOP);
    }

    /** Bottom counterpart of {@link #topHighlight}. */
    public static void bottomShade(Graphics2D g, float x, float y, float w, float h,
            float r, float hairline, Color c) {
        // This mirrors topHighlight, going from the bottom edge upward.
        g.setPaint(new LinearGradientPaint(x, y + h, x, y + h - Math.max(1, h * 0.45f),
                new float[] { 0f, 1f }, new Color[] { c, alpha(c, 0f) },
                MultipleGradientPaint.CycleMethod.NO_CYCLE));
        g.setStroke(new BasicStroke(Math.max(1f, hairline)));
        float i = Math.max(1f, hairline) / 2f;
        g.draw(new RoundRectangle2D.Float(x + i, y + i, w - 2 * i, h - 2 * i,
                Math.max(0, (r - i) * 2f), Math.max(0, (r - i) * 2f)));
    }

    /* ── Colour helpers ───────────────────────────────────────────────────── */

    public static Color lerp(Color a, Color b, float t) {
        // t is clamped so callers can pass raw animation values. The channels are truncated rather
        // than rounded.
        t = Math.min(1, Math.max(0, t));
        return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t),
                (int) (a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
    }

    public static Color alpha(Color c, float a) {
        // The alpha value a is a 0..1 fraction. It replaces the colour's own alpha instead of
        // multiplying it.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                Math.min(255, Math.max(0, Math.round(a * 255))));
    }

    /** Multiply a color's own alpha by {@code f}. */
    public static Color fade(Color c, float f) {
        // For example, a 153-alpha colour faded by 0.5 gives round(76.5) = 77.
        return alpha(c, c.getAlpha() / 255f * Math.min(1, Math.max(0, f)));
    }

    /** Packed ARGB with the alpha clamped to 0..255. */
    public static int argb(Color c, int alpha) {
        // Only the alpha is clamped. The RGB values come from a Color, so they are already within
        // 0..255.
        return Math.min(255, Math.max(0, alpha)) << 24 | (c.getRed() << 16)
                | (c.getGreen() << 8) | c.getBlue();
    }

    public static int argb(Color c) {
        return argb(c, c.getAlpha());
    }
}
