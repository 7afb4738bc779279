package dev.dorlavio.client.emotes.anim;

/**
 * One animation curve: keyframes joined by segments that are Bezier, linear or
 * constant. Bezier segments are evaluated by solving the curve's X for T by
 * bisection and reading the value off the Y curve.
 *
 * <p>A looping channel with more than one keyframe gets an extra seam segment from
 * the last keyframe back to the first, shifted by {@code length}.
 *
 * <p>Handles that reach further than the segment's span are scaled back toward
 * their keyframe so they stay within it.
 */
public final class Channel {

    /** Segment interpolation modes. */
    public static final byte BEZIER = 0, LINEAR = 1, CONSTANT = 2;

    /** 24 bisections ≈ 6e-8 of the span. */
    static final int SOLVER_ITERATIONS = 24;

    // keyframe positions and values
    private final float[] frames;
    private final float[] values;
    // segment i runs frames[i] → frames[i+1] (looping channels append the seam segment)
    private final float[] segStart, segEnd, segV0, segV1;
    private final byte[] segInterp;
    private final float[] p1x, p1y, p2x, p2y;   // handles, clamped to the segment span
    private final boolean seam;        // looping, so the last keyframe wraps to the first
    private final float length;        // loop length in frames

    Channel(float[] frames, float[] values, byte[] interp, float[] leftX, float[] leftY,
            float[] rightX, float[] rightY, boolean loop, float length) {
        this.frames = frames;
        this.values = values;
        this.length = length;

        int n = frames.length;
        this.seam = loop && n > 1;
        // n keyframes give n - 1 segments, plus the seam when looping; a single keyframe gives no
        // segments.
        int segments = Math.max(0, n - 1) + (seam ? 1 : 0);

        segStart = new float[segments];
        segEnd = new float[segments];
        segV0 = new float[segments];
        segV1 = new float[segments];
        segInterp = new byte[segments];
        p1x = new float[segments];
        p1y = new float[segments];
        p2x = new float[segments];
        p2y = new float[segments];

        for (int i = 0; i < segments; i++) {
            int a = i;
            int b = (i == n - 1) ? 0 : i + 1;   // the seam segment wraps to the first frame
            // The seam ends at the first keyframe shifted by length, so keyframes at 0 and 30 with
            // length 40 make a seam from 30 to 40.
            float endFrame = (i == n - 1) ? frames[0] + length : frames[b];

            segStart[i] = frames[a];
            segEnd[i] = endFrame;
            segV0[i] = values[a];
            segV1[i] = values[b];
            segInterp[i] = interp[a];

            float h1x = rightX[a], h1y = rightY[a];
            // The first keyframe's left handle is shifted with it so it stays in the seam
            // segment's frame range.
            float h2x = leftX[b] + (i == n - 1 ? length : 0f), h2y = leftY[b];

            // Scale back any handle that reaches further than the segment is wide.
            float span = endFrame - frames[a];
            float d1 = Math.abs(frames[a] - h1x);
            float d2 = Math.abs(endFrame - h2x);
            if (d1 + d2 != 0f) {
                // Scaling keeps the handle's direction: a right handle 20 frames out on a 10-frame
                // span moves halfway back toward its keyframe.
                if (d1 > span) {
                    float fac = span / d1;
                    h1x = frames[a] - fac * (frames[a] - h1x);
                    h1y = values[a] - fac * (values[a] - h1y);
                }
                if (d2 > span) {
                    float fac = span / d2;
                    h2x = endFrame - fac * (endFrame - h2x);
                    h2y = segV1[i] - fac * (segV1[i] - h2y);
                }
            }
            p1x[i] = h1x; p1y[i] = h1y;
            p2x[i] = h2x; p2y[i] = h2y;
        }
    }

    public int keyframeCount() { return frames.length; }
    public float keyframeFrame(int i) { return frames[i]; }
    public float keyframeValue(int i) { return values[i]; }
    public int segmentCount() { return segStart.length; }
    public byte segmentInterp(int i) { return segInterp[i]; }
    public float handleRightX(int seg) { return p1x[seg]; }
    public float handleRightY(int seg) { return p1y[seg]; }
    public float handleLeftX(int seg) { return p2x[seg]; }
    public float handleLeftY(int seg) { return p2y[seg]; }
    /** Whether this channel has a seam segment wrapping the last keyframe to the first. */
    public boolean hasSeam() { return seam; }

    /** Value at {@code frame}. */
    public float evaluate(float frame) {
        return evaluate(frame, null, 0);
    }

    /**
     * {@link #evaluate(float)} with the segment search started from {@code hints[slot]},
     * which is updated to the segment found. When successive calls query nearby frames
     * the search finishes in a step or two instead of scanning from the start.
     *
     * @param hints per-channel slot array, {@code hints.length >= slot + 1}; ignored if {@code null}
     */
    public float evaluate(float frame, int[] hints, int slot) {
        int n = segStart.length;
        // Reached only for a zero- or one-keyframe channel; with no keyframes at all this throws.
        if (n == 0) return values[0];
        float f = frame;
        if (f < segStart[0]) {
            if (!seam) return values[0];        // clamp before the first keyframe
            // Frames before the first keyframe on a looping channel map into the seam segment,
            // which ends at frames[0] + length.
            f += length;                        // wrap into the seam segment
        }
        // Past the last segment the value holds at its end value, which is the first keyframe's
        // value when looping.
        if (f >= segEnd[n - 1]) return segV1[n - 1];

        int i = hints == null ? 0 : hints[slot];
        // A stale or foreign hint is reset rather than trusted, so any int array of sufficient
        // length is accepted.
        if (i < 0 || i >= n) i = 0;
        while (i > 0 && f < segStart[i]) i--;
        while (i < n - 1 && f >= segEnd[i]) i++;
        if (hints != null) hints[slot] = i;

        return sample(i, f);
    }

    /** Value at {@code f} on segment {@code i} — {@code f} already known to fall inside it. */
    private float sample(int i, float f) {
        float x0 = segStart[i], x3 = segEnd[i];
        float v0 = segV0[i], v1 = segV1[i];
        float span = x3 - x0;
        // Zero or negative spans return the end value, avoiding a division by zero below.
        if (span <= 0f) return v1;
        switch (segInterp[i]) {
            case LINEAR: return v0 + (v1 - v0) * ((f - x0) / span);
            case CONSTANT: return v0;
            default: return bezier(i, f, x0, x3, v0, v1);
        }
    }

    private float bezier(int i, float f, float x0, float x3, float v0, float v1) {
        // Bisection for the T at which the X curve reaches f; tolerance is relative to the span.
        float x1 = p1x[i], x2 = p2x[i];
        float lo = 0f, hi = 1f, t = (f - x0) / (x3 - x0);
        // The early exit threshold scales with the span; the loop still stops after 24 halvings
        // even if never met.
        float eps = (x3 - x0) * 1e-6f;
        for (int k = 0; k < SOLVER_ITERATIONS; k++) {
            float x = cubic(x0, x1, x2, x3, t);
            float err = x - f;
            if (err > -eps && err < eps) break;
            // Assumes x rises with t across the segment; handle clamping keeps the handles inside
            // the span toward that.
            if (err < 0f) lo = t; else hi = t;
            t = (lo + hi) * 0.5f;
        }
        return cubic(v0, p1y[i], p2y[i], v1, t);
    }

    static float cubic(float a, float b, float c, float d, float t) {
        float u = 1f - t;
        return u * u * u * a + 3f * u * u * t * b + 3f * u * t * t * c + t * t * t * d;
    }
}
