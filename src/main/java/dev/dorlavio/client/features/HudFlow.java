package dev.dorlavio.client.features;

import java.util.Arrays;

/**
 * Pure-geometry helper that keeps HUD boxes from overlapping.
 *
 * <p>Boxes already placed are recorded with {@link #add} in a flat array with an
 * {@code x, y, w, h} stride. {@link #settle} slides a new box up or down until it overlaps
 * none of them, and {@link #place} tries the preferred direction first, then the opposite one,
 * and otherwise picks the position with the least overlap.
 *
 * <p>Coordinates have {@code y} growing down the screen.
 */
final class HudFlow {
    /** Recorded boxes (x, y, w, h). Reused across frames; only {@link #count} resets. */
    private float[] rects = new float[48 * 4];

    private int count;

    /** Forgets every box without releasing the backing array. */
    void clear() {
        count = 0;
    }

    int size() {
        return count;
    }

    /**
     * Records a box so later placements avoid it. Boxes with zero or negative width or height
     * are ignored.
     *
     * @param x left edge
     * @param y top edge
     * @param w width
     * @param h height
     */
    void add(float x, float y, float w, float h) {
        // Empty or inverted boxes cannot overlap anything, so recording them would only cost
        // settle() passes.
        if (w <= 0 || h <= 0) return;
        // Capacity doubles, e.g. 192 floats (48 boxes) grow to 384 when the 49th box arrives.
        if ((count + 1) * 4 > rects.length) rects = Arrays.copyOf(rects, rects.length * 2);
        final int o = count++ * 4;
        rects[o] = x;
        rects[o + 1] = y;
        rects[o + 2] = w;
        rects[o + 3] = h;
    }

    /**
     * Chooses a top edge for a box so it avoids the recorded boxes and stays on screen.
     *
     * @param x left edge of the box
     * @param firstPreferred preferred top edge before any collision resolution
     * @param w width of the box
     * @param h height of the box
     * @param up {@code true} to resolve collisions upward first, {@code false} downward first
     * @param gap spacing kept between stacked boxes
     * @param screenH screen height the box must fit within
     * @return the resolved top edge
     */
    float place(float x, float firstPreferred, float w, float h,
                boolean up, float gap, float screenH) {
        // Preferred direction first.
        final float first = settle(x, firstPreferred, w, h, up, gap);
        // A result is accepted only if the whole box lies within 0 to screenH.
        if (first >= 0 && first + h <= screenH) return first;

        // The preferred direction runs off screen, so try the opposite one.
        final float second = settle(x, firstPreferred, w, h, !up, gap);
        if (second >= 0 && second + h <= screenH) return second;

        // Neither fits: keep the preferred edge unless a clamped candidate overlaps less.
        final float maxY = Math.max(0, screenH - h);
        float best = firstPreferred;
        // Both candidates must strictly beat the unmoved position, so ties keep the preferred
        // edge.
        float bestCover = covered(x, firstPreferred, w, h);
        for (final float candidate : new float[]{clamp(first, maxY), clamp(second, maxY)}) {
            final float cover = covered(x, candidate, w, h);
            if (cover < bestCover) {
                best = candidate;
                bestCover = cover;
            }
        }
        return best;
    }

    /** Keeps {@code v} inside {@code [0, max]}. */
    private static float clamp(float v, float max) {
        return Math.max(0, Math.min(v, max));
    }

    /**
     * Total area the box at {@code (x, y)} shares with recorded boxes, summed over all of them.
     *
     * @param x candidate left edge
     * @param y candidate top edge
     * @param w width of the box
     * @param h height of the box
     * @return the summed overlap area; zero means the box overlaps nothing recorded
     */
    float covered(float x, float y, float w, float h) {
        float sum = 0;
        for (int o = 0; o < count * 4; o += 4) {
            final float ix = Math.min(x + w, rects[o] + rects[o + 2]) - Math.max(x, rects[o]);
            final float iy = Math.min(y + h, rects[o + 1] + rects[o + 3]) - Math.max(y, rects[o + 1]);
            // Edge-touching boxes give ix or iy of 0 and add nothing, e.g. x 0..10 against 10..20.
            if (ix > 0 && iy > 0) sum += ix * iy;
        }
        return sum;
    }

    /**
     * Moves a box past recorded boxes until it overlaps none of them, repeating the sweep so
     * overlaps exposed by an earlier move are cleared too.
     *
     * @param x fixed left edge
     * @param y starting top edge
     * @param w width of the box
     * @param h height of the box
     * @param up {@code true} to clear an overlap by moving the box upward, {@code false} downward
     * @param gap spacing kept between the box and the one it was moved past
     * @return the resulting top edge
     */
    float settle(float x, float y, float w, float h, boolean up, float gap) {
        // count + 1 passes bound the loop: each pass moves the box past at least one box, and
        // oscillating between boxes still stops.
        for (int pass = 0; pass <= count; pass++) {
            boolean moved = false;
            for (int o = 0; o < count * 4; o += 4) {
                final float ox = rects[o];
                final float oy = rects[o + 1];
                final float ow = rects[o + 2];
                final float oh = rects[o + 3];
                // Strict comparisons let boxes that only share an edge stay put, so a box placed
                // gap away is not moved again.
                if (x < ox + ow && x + w > ox && y < oy + oh && y + h > oy) {
                    // Only y changes; x stays fixed, so the box stacks vertically in its column.
                    y = up ? oy - gap - h : oy + oh + gap;
                    moved = true;
                }
            }
            if (!moved) break;
        }
        return y;
    }
}
