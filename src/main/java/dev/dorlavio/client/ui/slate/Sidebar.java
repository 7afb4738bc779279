package dev.dorlavio.client.ui.slate;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Slate sidebar rows: group captions and pill tabs. Every row is scaled by
 * its section's dim, so a whole section fades together.
 */
public final class Sidebar {
    /** Tab text inset from the rail's left edge, logical px. */
    public static final float TEXT_X = 14;
    /** Closed-state residue alpha. */
    public static final float DIM = 0.40f;

    private Sidebar() {}

    /** Section caption above a tab group. */
    public static void groupLabel(Graphics2D g, String text, float x, float top, float dim, float s) {
        Font f = Typeface.regular(12 * s, 0f);
        FontMetrics fm = g.getFontMetrics(f);
        Typeface.draw(g, f, text, x, top + fm.getAscent(), Ink.fade(Ink.TEXT_MID, dim));
    }

    /**
     * One pill tab; {@code active} and {@code hover} are 0..1 channels.
     */
    public static void item(Graphics2D g, float x, float y, float w, float h,
            String label, float active, float hover, float dim, float s, float hairline) {
        // Every channel is multiplied by dim first, so a section at DIM 0.4 draws a full active
        // pill at alpha 0.4.
        float a = active * dim;
        float hv = hover * dim;
        float r = Metrics.pill(h);
        // active fill carries a matching 1px ring and a top highlight
        if (a > 0.003f) {
            Ink.fillRound(g, x, y, w, h, r, Ink.fade(Ink.SURFACE_3, a));
            Ink.strokeRound(g, x, y, w, h, r, hairline, Ink.fade(Ink.CHIP_LINE, a));
            Ink.topHighlight(g, x, y, w, h, r, hairline, Ink.fade(Ink.PILL_TOP, 0.37f * a));
        }
        // hover wash only where the active pill does not already cover
        if (hv > 0.003f && a < 0.997f) {
            Ink.fillRound(g, x, y, w, h, r, Ink.fade(Ink.ROW_HOVER, hv * (1f - a)));
        }
        // inactive: low, brighten on hover; active: full; all scaled by the section dim
        Color color = Ink.lerp(Ink.TABS_TEXT, Ink.TABS_TEXT_HOVER, hv);
        color = Ink.lerp(color, Ink.TABS_TEXT_ACTIVE, a);
        Typeface.drawCentered(g, Typeface.medium(13 * s, 0f), label, x + TEXT_X * s,
                y + h / 2f, Ink.fade(color, dim), false);
    }
}
