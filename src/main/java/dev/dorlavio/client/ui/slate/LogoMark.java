package dev.dorlavio.client.ui.slate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

/**
 * The Slate logo mark, drawn into Graphics2D.
 *
 * <p>The mark is two polygons in a 100-unit viewBox, filled through Java2D so
 * it stays crisp at any size.
 */
public final class LogoMark {
    private LogoMark() {}

    // lid
    private static final Path2D.Double LID = poly(
            18, 15, 82, 15, 82, 57, 55, 57, 55, 41, 18, 41);
    // stem
    private static final Path2D.Double STEM = poly(18, 57, 54, 57, 54, 85, 18, 85);

    /**
     * Takes flat x,y pairs; the first pair is the move-to and the rest are line-to, so an odd
     * count or fewer than two values would index past the array.
     */
    private static Path2D.Double poly(double... xy) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        p.closePath();
        return p;
    }

    /** Draws the mark into a square of {@code sizePx} at (x, y), filled with {@code color}. */
    public static void draw(Graphics2D g, float x, float y, float sizePx, Color color) {
        AffineTransform oldTx = g.getTransform();
        g.translate(x, y);
        // Scales the 100-unit viewBox to the requested size, e.g. sizePx 48 gives k 0.48, so the
        // lid's right edge at 82 lands at 39.36px.
        float k = sizePx / 100f;
        g.scale(k, k);
        g.setColor(color);
        g.fill(LID);
        g.fill(STEM);
        // Restores the caller's transform so the translate and scale do not leak into later
        // drawing.
        g.setTransform(oldTx);
    }
}
