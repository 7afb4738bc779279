package dev.dorlavio.client.ui.slate;

import java.util.ArrayList;
import java.util.List;

/**
 * Slate motion toolkit.
 *
 * <p>Screens animate through {@link Tween}: it approaches a target along a
 * bezier curve, and while any tween is in flight each {@link #tick} advances
 * the registry and reports movement so the caller can repaint.
 *
 * <p>Durations, in seconds: hover, navigate, flash, and the entrance/exit beams.
 */
public final class Motion {
    public static final float HOVER = 0.150f;
    public static final float NAV = 0.200f;
    public static final float FLASH = 0.450f;
    public static final float BEAM_IN = 0.6f;
    public static final float BEAM_OUT = 0.5f;

    private Motion() {}

    /**
     * Cubic-bezier easing curves with fixed endpoints (0,0) and (1,1).
     */
    public enum Curve {
        /** cubic-bezier(0.22, 1, 0.36, 1) - decelerating. */
        EASE_OUT(0.22f, 1f, 0.36f, 1f),
        /** cubic-bezier(0.25, 0.1, 0.25, 1). */
        EASE(0.25f, 0.1f, 0.25f, 1f);

        private final float x1, y1, x2, y2;

        Curve(float x1, float y1, float x2, float y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        /** Progress 0..1 -> eased 0..1 by inverting the bezier's x curve. */
        public float apply(float t) {
            // The ends are clamped so out-of-range progress never reaches the Newton solver.
            if (t <= 0f) return 0f;
            if (t >= 1f) return 1f;
            float u = solveX(t);
            return sample(u, y1, y2);
        }

        // a few Newton steps, clamped to the unit interval
        private float solveX(float x) {
            // Starts from u = x, which is close for these gentle curves, then refines.
            float u = x;
            for (int i = 0; i < 6; i++) {
                float cur = sample(u, x1, x2) - x;
                float d = derivative(u, x1, x2);
                // Stops once the error is tiny or the slope is near zero, where the division would
                // blow up.
                if (Math.abs(cur) < 0.0001f || d < 0.00001f) break;
                u -= cur / d;
                // Clamping keeps u inside the curve's parameter range even when a Newton step
                // overshoots.
                u = Math.min(1f, Math.max(0f, u));
            }
            return u;
        }

        private static float sample(float t, float p1, float p2) {
            float omt = 1f - t;
            return 3f * omt * omt * t * p1 + 3f * omt * t * t * p2 + t * t * t;
        }

        private static float derivative(float t, float p1, float p2) {
            float omt = 1f - t;
            return 3f * omt * omt * p1 + 6f * omt * t * (p2 - p1) + 3f * t * t * (1f - p2);
        }
    }

    private static final List<Tween> ACTIVE = new ArrayList<>();
    private static long lastNanos;

    /**
     * Advances every active tween by the real time since the last call. Call
     * once per frame. Returns true if anything moved, so the caller can
     * request a repaint.
     */
    public static boolean tick() {
        long now = System.nanoTime();
        // The first tick after start or reset advances by zero, so stale time from before does not
        // jump every tween.
        float dt = lastNanos == 0 ? 0f : (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        boolean moved = false;
        // Iterates backwards so finished tweens can be removed in place without skipping the next
        // entry.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            Tween t = ACTIVE.get(i);
            if (t.advance(dt)) moved = true;
            if (t.done()) ACTIVE.remove(i);
        }
        return moved;
    }

    /** Drops all tweens and restarts the clock. */
    public static void reset() {
        ACTIVE.clear();
        lastNanos = 0;
    }

    /**
     * One animatable channel. Retargeting mid-flight continues from the
     * current value.
     */
    public static final class Tween {
        private float from;
        private float to;
        private float value;
        private float elapsed;
        private float duration;
        private boolean animating;
        private Curve curve = Curve.EASE_OUT;

        public Tween(float initial) {
            value = initial;
            to = initial;
            from = initial;
        }

        /** Approach {@code target} over {@code seconds}. Same-target calls
         *  are free, so re-asserting states every frame is safe. */
        public void to(float target, float seconds) {
            to(target, seconds, Curve.EASE_OUT);
        }

        /** Same as {@link #to(float, float)} but along the {@link Curve#EASE} curve. */
        public void ease(float target, float seconds) {
            to(target, seconds, Curve.EASE);
        }

        public void to(float target, float seconds, Curve c) {
            // The same target while in flight, or already at rest there, returns early, so the
            // curve is not restarted every frame.
            if (target == to && (animating || value == target)) return;
            // Restarts from the current value, not the old start, so a retarget mid-flight has no
            // jump.
            from = value;
            to = target;
            duration = seconds;
            elapsed = 0f;
            curve = c;
            if (!animating) {
                animating = true;
                // a snapped tween may still sit in the registry until the next tick
                if (!ACTIVE.contains(this)) ACTIVE.add(this);
            }
        }

        /** Jumps without animating - for first paint and instant states. */
        public void snap(float target) {
            value = target;
            to = target;
            from = target;
            // Clears the flag only; the registry drops the tween on the next tick, when done()
            // reports true.
            animating = false;
        }

        public float value() {
            return value;
        }

        public float target() {
            return to;
        }

        boolean advance(float dt) {
            if (!animating) return false;
            elapsed += dt;
            // A zero or negative duration finishes in one step instead of dividing by zero.
            float t = duration <= 0f ? 1f : Math.min(1f, elapsed / duration);
            value = from + (to - from) * curve.apply(t);
            if (t >= 1f) {
                // The last step lands exactly on the target, whatever float error the curve
                // leaves.
                value = to;
                animating = false;
            }
            // Reports movement on the final step as well, so the last frame still gets a repaint.
            return true;
        }

        boolean done() {
            return !animating;
        }
    }
}
