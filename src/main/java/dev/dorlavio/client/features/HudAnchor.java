package dev.dorlavio.client.features;

/** A draggable module's anchor: the element sits offset from a screen fraction, so it keeps its place
 *  relative to that point as the window resizes. Nine points on a 3×3 grid; {@link #fx}/{@link #fy}
 *  are the anchor's fractions of the screen width and height. */
public enum HudAnchor {
    /**
     * The fractions are 0, 0.5 and 1 only; resolveX and resolveY test exactly 1f to detect right
     * and bottom anchors.
     */
    TOP_LEFT("top-left", 0f, 0f),
    TOP_CENTER("top", 0.5f, 0f),
    TOP_RIGHT("top-right", 1f, 0f),
    CENTER_LEFT("left", 0f, 0.5f),
    CENTER("center", 0.5f, 0.5f),
    CENTER_RIGHT("right", 1f, 0.5f),
    BOTTOM_LEFT("bottom-left", 0f, 1f),
    BOTTOM_CENTER("bottom", 0.5f, 1f),
    BOTTOM_RIGHT("bottom-right", 1f, 1f);

    public final String key;
    public final float fx, fy;

    HudAnchor(String key, float fx, float fy) {
        this.key = key;
        this.fx = fx;
        this.fy = fy;
    }

    /** Picker label — "middle" names the row, "center" names the anchor itself (CENTER_*). */
    public String label() {
        return switch (this) {
            case TOP_LEFT -> "top left";
            case TOP_CENTER -> "top center";
            case TOP_RIGHT -> "top right";
            case CENTER_LEFT -> "middle left";
            case CENTER -> "center";
            case CENTER_RIGHT -> "middle right";
            case BOTTOM_LEFT -> "bottom left";
            case BOTTOM_CENTER -> "bottom center";
            case BOTTOM_RIGHT -> "bottom right";
        };
    }

    public static HudAnchor byKey(String key) {
        for (HudAnchor a : values())
            if (a.key.equals(key))
                return a;
        // Null or unrecognized config values fall back here, so a null key returns TOP_LEFT
        // without throwing.
        return TOP_LEFT; // an unknown key reads as top-left
    }

    /** Where a w×h (scaled) element's top-left sits: anchor + offset. On a right/bottom anchor the
     *  offset is mirrored, so a positive offset always points away from that edge. */
    public float resolveX(float sw, float w, float offsetDpX, float s) {
        // Subtracting fx*w aligns the element's matching edge with the anchor point; for sw=400
        // and w=100, a centre anchor gives 200-50=150.
        float base = fx * sw - fx * w;
        // The offset is scaled by s; on a right anchor with sw=400, w=100, offset 10 and s=2, x =
        // 300-20 = 280.
        return base + offsetDpX * s * (fx == 1f ? -1f : 1f);
    }

    public float resolveY(float sh, float h, float offsetDpY, float s) {
        float base = fy * sh - fy * h;
        return base + offsetDpY * s * (fy == 1f ? -1f : 1f);
    }

    /** The grid anchor for a drop point, by screen thirds (row-major index into the grid). */
    public static HudAnchor nearest(float fracX, float fracY) {
        // The bounds are strict, so a point exactly at a third goes to the next cell; 0.5 lands in
        // column 1.
        int col = fracX < 1f / 3f ? 0 : fracX < 2f / 3f ? 1 : 2;
        int row = fracY < 1f / 3f ? 0 : fracY < 2f / 3f ? 1 : 2;
        // The values() order must stay row-major (top row first), otherwise this index picks the
        // wrong anchor.
        return values()[row * 3 + col];
    }

    /** The inverse of {@link #resolveX} for a drag-drop: the offset that resolves back to {@code x}. */
    public float offsetDpX(float sw, float w, float x, float s) {
        float base = fx * sw - fx * w;
        // Divides by s, so s must be non-zero; the result is the value resolveX needs to return x.
        return (x - base) / s * (fx == 1f ? -1f : 1f);
    }

    public float offsetDpY(float sh, float h, float y, float s) {
        float base = fy * sh - fy * h;
        return (y - base) / s * (fy == 1f ? -1f : 1f);
    }
}
