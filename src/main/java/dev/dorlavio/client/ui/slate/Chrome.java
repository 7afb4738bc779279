package dev.dorlavio.client.ui.slate;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Slate chrome roles — the stateful, animated pieces (toggle, close button, scrollbar)
 * plus a thin facade over {@link Ink} so a draw routine reads as design intent.
 * Sizes are in unscaled units; the {@code s} factor scales them.
 */
public final class Chrome {

    /* ── Dimensions ───────────────────────────────────────────────────────── */

    /** Settings-window titlebar height. */
    public static final float TITLEBAR_H = 52f;

    /** Settings-window corner radius. */
    public static final float WIN_RADIUS = 20f;

    /** Window shadow spread. */
    public static final float SHADOW = 32f;

    public static final float TOGGLE_W = 36f;
    public static final float TOGGLE_H = 21f;
    public static final float CTRL_D = 32f;
    public static final float FADE_H = 26f;

    private Chrome() {}

    /* ── Window: stacked soft shadow + hairline ───────────────────────────────
     * The shadow is centered on the window rather than offset. */

    /**
     * The settings window: a centered shadow — rings every {@code stepPx} out to
     * {@code shadowPx}, with black alpha falling off quadratically — then the
     * background fill and a hairline border.
     */
    public static void window(Graphics2D g, float x, float y, float w, float h,
            float radiusPx, float shadowPx, float stepPx, float hairline) {
        // Rings run from the outermost inward so each smaller, darker ring paints over the larger
        // ones. A step below 1 is clamped to 1 so the loop always ends. With shadowPx 0 the loop
        // doesn't run.
        for (int i = (int) shadowPx; i >= 1; i -= Math.max(1, (int) stepPx)) {
            // The value t goes from 1 at the outer ring toward 0 near the window. For example,
            // with a shadow of 32 the ring at i=16 gets alpha 0.028 × 0.25 = 0.007.
            float t = i / shadowPx;
            Ink.fillRound(g, x - i, y - i, w + 2f * i, h + 2f * i, radiusPx + i,
                    Ink.alpha(Color.BLACK, 0.028f * (1f - t) * (1f - t)));
        }
        // The fill goes on after the shadow so it covers the inner rings, leaving only the part
        // outside the window edge visible.
        Ink.fillRound(g, x, y, w, h, radiusPx, Ink.BG);
        Ink.strokeRound(g, x, y, w, h, radiusPx, hairline, Ink.CARD_BORDER);
    }

    /* ── Binary as a toggle: pill + knob ────────────────────────────────────── */

    /** {@link #toggle} with no hover state. */
    public static void toggle(Graphics2D g, float x, float y, float s, float t, float hairline) {
        toggle(g, x, y, s, t, 0f, hairline);
    }

    /**
     * A binary preference as a pill+knob — on is the solid ink fill, off is the
     * quiet interactive well; {@code t} eases between them and slides the knob.
     * Hover ({@code hv}) brightens the off well one step.
     */
    public static void toggle(Graphics2D g, float x, float y, float s, float t, float hv,
            float hairline) {
        // The pill is 36×21 units and the knob is 15, which leaves a 3-unit margin on each side:
        // (21 − 15) / 2 = 3.
        float w = TOGGLE_W * s, h = TOGGLE_H * s;
        // OFF reads as the interactive-well family.
        Color off = Ink.lerp(Ink.SURFACE_3, new Color(255, 255, 255, 23), hv);
        Ink.fillPill(g, x, y, w, h, Ink.lerp(off, Ink.ON_FILL, t));
        // Inset highlight, fading out as the toggle turns on.
        Ink.topHighlight(g, x, y, w, h, h / 2f, hairline,
                Ink.fade(Ink.PILL_TOP, 0.37f * (1f - t)));
        float knob = 15f * s;
        // The knob travels TOGGLE_W − 21 = 15 units, from a 3-unit inset at t=0 to 36 − 3 − 15 =
        // 18 at t=1. If TOGGLE_W changes, this offset has to follow it.
        float kx = x + 3f * s + (TOGGLE_W - 21f) * s * t;
        g.setColor(Ink.lerp(new Color(251, 251, 251, 128), Ink.ON_INK, t));
        g.fill(new Ellipse2D.Float(kx, y + (h - knob) / 2f, knob, knob));
    }

    /** A radio chip: active is the ink fill, inactive the quiet chip. */
    public static void choiceChip(Graphics2D g, float x, float y, float w, float h,
            boolean on, float hairline) {
        if (on) Ink.fillPill(g, x, y, w, h, Ink.ON_FILL);
        else Ink.chip(g, x, y, w, h, hairline);
    }

    /* ── Window-close control ───────────────────────────────────────────────── */

    /**
     * A round close button with an X glyph. On hover a {@link Ink#DANGER} disc
     * fades in and the glyph brightens to white. {@code hv} is the eased hover
     * amount (0..1).
     */
    public static void closeButton(Graphics2D g, float x, float y, float s, float hv, float hairline) {
        float d = CTRL_D * s;
        // Near-zero hover skips the disc entirely instead of drawing an invisible fill.
        if (hv > 0.004f) {
            g.setColor(Ink.fade(Ink.DANGER, hv));
            g.fill(new Ellipse2D.Float(x, y, d, d));
        }
        // The glyph sits in an 11-unit padded box and is then pulled in another 1.5 units per end.
        // At s=1 that gives a 7-unit X inside the 32-unit disc.
        float pad = 11f * s;
        float x0 = x + pad, y0 = y + pad, x1 = x + d - pad, y1 = y + d - pad;
        g.setColor(Ink.lerp(Ink.ICON_FG, new Color(255, 255, 255), hv));
        // The stroke never goes below 1px, so the X stays visible at small scales.
        g.setStroke(new BasicStroke(Math.max(1f, 1.1f * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Float(x0 + 1.5f * s, y0 + 1.5f * s, x1 - 1.5f * s, y1 - 1.5f * s));
        g.draw(new Line2D.Float(x1 - 1.5f * s, y0 + 1.5f * s, x0 + 1.5f * s, y1 - 1.5f * s));
    }

    /* ── Scrollbar ───────────────────────────────────────────────────────────── */

    /**
     * White thumb at about 0.09 alpha at rest, 0.16 on full hover; drawn only when
     * the content overflows. {@code xRight} is the scrollbar lane's right edge; the
     * lane itself is 8px wide. {@code hv} is the eased hover amount (0..1).
     */
    public static void scrollbar(Graphics2D g, float xRight, float y, float viewH, float contentH,
            float offset, float s, float hv) {
        // Nothing is drawn unless the content is more than 1px taller than the view. Above that,
        // contentH − viewH is at least 1, so the division below is safe.
        if (contentH <= viewH + 1f) return;
        float laneW = 8f * s;
        // The thumb is proportional to the visible fraction but never shorter than 24 units. For
        // example, a 200 view over 800 content gives 50.
        float thumbH = Math.max(24f * s, viewH * (viewH / contentH));
        float travel = viewH - thumbH;
        // Clamping keeps overscroll, or an offset past the end, from pushing the thumb outside the
        // lane.
        float frac = Math.min(1f, Math.max(0f, offset / (contentH - viewH)));
        // The alpha goes from 23/255 ≈ 0.09 at rest to 41/255 ≈ 0.16 at full hover.
        int alpha = Math.round(23f + 18 * hv);
        Ink.fillRound(g, xRight - laneW, y + travel * frac, laneW, thumbH, 4f * s,
                new Color(255, 255, 255, alpha));
    }

    /* ── Scroll edge fades: ground → transparent gradients ───────────────────── */

    /**
     * One fade band: {@code ground} at {@code topOpaque ? y : y+height} tapering
     * to transparent at the other edge, shaped by the given corner radius (0 =
     * rect). Paints over the content.
     */
    public static void fadeBand(Graphics2D g, float x, float y, float w, float height,
            Color ground, float radius, boolean topOpaque) {
        // This is the ground colour at zero alpha rather than a generic transparent. That way the
        // gradient only fades alpha and doesn't drift toward another colour.
        Color clear = Ink.alpha(ground, 0f);
        g.setPaint(new GradientPaint(0, y, topOpaque ? ground : clear,
                0, y + height, topOpaque ? clear : ground));
        if (radius > 0f) {
            // The round-rect arc arguments are diameters, so the radius is doubled.
            g.fill(new RoundRectangle2D.Float(x, y, w, height, radius * 2f, radius * 2f));
        } else {
            // The rect path snaps to whole pixels.
            g.fillRect(Math.round(x), Math.round(y), Math.round(w), Math.round(height));
        }
    }

    /**
     * The two scroll fades in one call: the top band shows once scrolled away
     * from the top, the bottom band while more content lies below.
     * {@code maxOffset} is the scroller's maximum offset.
     */
    public static void scrollFade(Graphics2D g, float x, float viewTop, float w,
            float viewH, float offset, float maxOffset, Color ground, float radius, float s) {
        float h = FADE_H * s;
        // The 1px dead zone keeps a fade from flickering on at rest positions that are off by
        // sub-pixel amounts.
        if (offset > 1f) fadeBand(g, x, viewTop, w, h, ground, radius, true);
        if (offset < maxOffset - 1f) fadeBand(g, x, viewTop + viewH - h, w, h, ground, radius, false);
    }
}
