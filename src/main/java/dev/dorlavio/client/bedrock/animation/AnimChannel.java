package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.molang.MolangScope;

/**
 * One animated curve: either a {@linkplain Fixed constant} value or a
 * {@linkplain Keyframes keyframe timeline}. A channel writes its three components
 * into a caller-supplied {@code float[3]}.
 */
abstract class AnimChannel {

    /**
     * Writes this channel's value at animation time {@code time} into {@code out[0..2]}.
     */
    abstract void eval(double time, MolangScope scope, float[] out);

    /**
     * The time of the channel's last keyframe, or {@code 0.0} for a non-keyframed
     * channel.
     */
    double lastKeyframeTime() {
        return 0.0;
    }

    // ==================================================================
    // Fixed
    // ==================================================================

    /** A single value, independent of time. */
    static final class Fixed extends AnimChannel {

        private final Vec3Expr value;
        /** The interpolation mode recorded with the value; not used by {@link #eval}. */
        final Easing easing;

        Fixed(Vec3Expr value, Easing easing) {
            this.value = value;
            this.easing = easing;
        }

        @Override
        void eval(double time, MolangScope scope, float[] out) {
            value.eval(scope, out);
        }

        @Override
        public String toString() {
            return "Fixed" + value;
        }
    }

    // ==================================================================
    // Keyframes
    // ==================================================================

    /**
     * A keyframe timeline stored as parallel arrays: one {@code times} array plus,
     * per keyframe, a {@code pre} value, a {@code post} value, an easing and a
     * Catmull-Rom flag. A segment from keyframe {@code k} to {@code k+1} runs from
     * {@code k.post} to {@code (k+1).pre}.
     *
     * <p>{@code eval} clamps outside the keyframe range, finds the segment (trying
     * the last found segment first), eases the segment parameter, and then either
     * lerps or runs a Catmull-Rom cubic through the neighbouring keyframes.
     */
    static final class Keyframes extends AnimChannel {

        private final double[] times;
        private final Vec3Expr[] pre;
        private final Vec3Expr[] post;
        /** The easing of the segment ending at each keyframe. */
        private final Easing[] easings;
        private final boolean[] catmullRom;
        /** When set, Catmull-Rom neighbours wrap around instead of clamping. */
        private final boolean loop;
        // Last segment found; checked first on the next lookup.
        private int hint;

        Keyframes(double[] times, Vec3Expr[] pre, Vec3Expr[] post, Easing[] easings, boolean[] catmullRom,
                  boolean loop) {
            this.times = times;
            this.pre = pre;
            this.post = post;
            this.easings = easings;
            this.catmullRom = catmullRom;
            this.loop = loop;
        }

        int size() {
            return times.length;
        }

        @Override
        double lastKeyframeTime() {
            // An empty timeline reports 0.0 here. eval itself expects at least one keyframe.
            return times.length == 0 ? 0.0 : times[times.length - 1];
        }

        @Override
        void eval(double time, MolangScope scope, float[] out) {
            // A single keyframe has no segment, so its post value holds at every time, including
            // before it.
            int n = times.length;
            if (n == 1) {
                post[0].eval(scope, out);
                return;
            }
            // At or before the first keyframe the channel holds the first pre value, and at or
            // past the last it holds the last post value. This also keeps segment() from ever
            // returning the final index.
            if (time <= times[0]) {
                pre[0].eval(scope, out);
                return;
            }
            if (time >= times[n - 1]) {
                post[n - 1].eval(scope, out);
                return;
            }
            int i = segment(time);
            double span = times[i + 1] - times[i];
            // Duplicate keyframe times give a zero span. Treating that as t = 1 jumps straight to
            // the later keyframe instead of dividing by zero.
            float t = span <= 0.0 ? 1.0f : (float) ((time - times[i]) / span);
            // The easing and the Catmull-Rom flag are taken from the keyframe that ends the
            // segment, not the one that starts it.
            Easing easing = easings[i + 1];
            // Linear easing is the identity, so the call to apply is skipped for it.
            float eased = easing == Easing.LINEAR ? t : easing.apply(t);
            if (catmullRom[i + 1]) {
                catmullRom(i, eased, scope, out);
                return;
            }
            Vec3Expr k0 = post[i];
            Vec3Expr k1 = pre[i + 1];
            out[0] = lerp(k0.eval(scope, 0), k1.eval(scope, 0), eased);
            out[1] = lerp(k0.eval(scope, 1), k1.eval(scope, 1), eased);
            out[2] = lerp(k0.eval(scope, 2), k1.eval(scope, 2), eased);
        }

        /** The segment index {@code i} with {@code times[i] <= time < times[i+1]} — hint check, binary-search fallback. */
        private int segment(double time) {
            int h = hint;
            // The hint is reused only if it still brackets the time, so a stale hint from a clock
            // that wrapped or jumped falls through to the search.
            if (h >= 0 && h + 1 < times.length && times[h] <= time && time < times[h + 1]) {
                return h;
            }
            int lo = 0;
            int hi = times.length - 1;
            while (lo < hi) {
                // The midpoint rounds up so that lo = mid always makes progress. Rounding down
                // would loop forever when hi = lo + 1. For example, lo 2 and hi 3 give mid 3.
                int mid = (lo + hi + 1) >>> 1;
                if (times[mid] <= time) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            // This finds the last index with times[i] <= time. eval has already excluded time >=
            // the last keyframe, so lo + 1 is always a valid index.
            hint = lo;
            return lo;
        }

        /** Per-component Catmull-Rom cubic across keyframes {@code (i-1, i, i+1, i+2)} at {@code t}. */
        private void catmullRom(int i, float t, MolangScope scope, float[] out) {
            int n = times.length;
            // At the ends of a non-looping timeline, the missing neighbour is clamped to the end
            // keyframe itself. In a loop it wraps to the far end instead.
            int i0 = neighbour(i - 1, n);
            int i3 = neighbour(i + 2, n);
            for (int c = 0; c < 3; c++) {
                // The outer control points come from the post value of the previous keyframe and
                // the pre value of the next, matching how segments run from post to pre.
                float p0 = post[i0].eval(scope, c);
                float p1 = post[i].eval(scope, c);
                float p2 = pre[i + 1].eval(scope, c);
                float p3 = pre[i3].eval(scope, c);
                out[c] = catmull(p0, p1, p2, p3, t);
            }
        }

        private int neighbour(int index, int n) {
            if (index < 0) {
                return loop ? n - 1 : 0;
            }
            if (index >= n) {
                return loop ? 0 : n - 1;
            }
            return index;
        }

        /** Catmull-Rom cubic at {@code t} across {@code (p0,p1,p2,p3)}. */
        private static float catmull(float p0, float p1, float p2, float p3, float t) {
            float t2 = t * t;
            float t3 = t2 * t;
            // Uniform Catmull-Rom: at t = 0 this gives p1 and at t = 1 it gives p2. For p = (0, 1,
            // 2, 3) and t = 0.5 the result is 1.5.
            return 0.5f * (2.0f * p1 + (-p0 + p2) * t
                    + (2.0f * p0 - 5.0f * p1 + 4.0f * p2 - p3) * t2
                    + (-p0 + 3.0f * p1 - 3.0f * p2 + p3) * t3);
        }

        private static float lerp(float a, float b, float t) {
            return a + (b - a) * t;
        }

        @Override
        public String toString() {
            return "Keyframes[" + times.length + "]";
        }
    }
}
