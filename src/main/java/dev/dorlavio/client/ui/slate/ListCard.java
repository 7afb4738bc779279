package dev.dorlavio.client.ui.slate;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

/**
 * Shared draw ops for list cards: a rounded clip, row separators and the row
 * hover wash. Layout and state decisions stay at the call site.
 */
public final class ListCard {

    private ListCard() {}

    /**
     * Clip to a rounded rect and return the previous clip so the caller can
     * restore it with {@code setClip} after the clipped draws.
     */
    public static Shape clip(Graphics2D g, float x, float y, float w, float h, float radius) {
        // The previous clip may be null, meaning no clip, and setClip(null) restores that
        // correctly.
        Shape before = g.getClip();
        // clip() intersects with the current clip, so nested clips shrink rather than replace one
        // another.
        g.clip(new RoundRectangle2D.Float(x, y, w, h, radius * 2f, radius * 2f));
        return before;
    }

    /** One row separator line. */
    public static void separator(Graphics2D g, float x, float y, float w, float hairline) {
        g.setColor(Ink.BORDER);
        g.fillRect(Math.round(x), Math.round(y), Math.round(w), Math.round(hairline));
    }

    /** The hover wash over a row, faded by {@code t}. */
    public static void hoverWash(Graphics2D g, float x, float y, float w, float h, float t) {
        // Near-zero values skip the fill, so rows that are fading out don't cost a draw.
        if (t <= 0.003f) return;
        g.setColor(Ink.fade(Ink.ROW_HOVER, t));
        g.fillRect(Math.round(x), Math.round(y), Math.round(w), Math.round(h));
    }
}
