package dev.dorlavio.client.emotes;

import net.minecraft.util.Mth;

/** Easing and keyframe sampling for emote animations. */
public final class EmoteMath {

    public static final float TAU = (float) (Math.PI * 2);

    private EmoteMath() {}

    /** Loop phase [0, 2π) for time {@code t} and a cycle length of {@code period}. */
    public static float phase(float t, float period) {
        // Float remainder keeps the sign of t, so a negative result is shifted up by one cycle.
        float p = (t % period) / period;
        if (p < 0) p += 1;
        return p * TAU;
    }

    /** Hermite smoothstep clamped to [0, 1]. */
    public static float smooth(float x) {
        x = Mth.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /** Eases a linear ramp between {@code from} and {@code to}. */
    public static float ramp(float t, float from, float to) {
        // from must differ from to, or the division yields NaN or infinity.
        return smooth((t - from) / (to - from));
    }

    /** Overshooting ease-out: 0 -> 1 punchy arrival. */
    public static float easeOutBack(float x) {
        x = Mth.clamp(x, 0.0F, 1.0F);
        final float c = 1.70158F;
        float d = x - 1.0F;
        // With c = 1.70158, x = 0.8 gives about 1.09, overshooting past 1 before settling at
        // exactly 1 when x = 1.
        return 1.0F + (c + 1.0F) * d * d * d + c * d * d;
    }

    /** Repeating |sin| bounce over a phase in radians. */
    public static float bounce(float phase) {
        return Math.abs(Mth.sin(phase));
    }

    /**
     * Looping keyframe ramps. Keys are flat {@code (time, value)} pairs sorted by time; the track
     * wraps from the last key back to the first after {@code period}. Segments ease with {@link
     * #smooth}, so targets are held at the keys themselves.
     */
    public static float loopKeys(float t, float period, float... k) {
        // Float remainder keeps the sign of t, so a negative time is shifted up by one period into
        // [0, period).
        float m = t % period;
        if (m < 0) m += period;
        int n = k.length / 2;
        for (int i = 0; i < n; i++) {
            float t0 = k[i * 2];
            float v0 = k[i * 2 + 1];
            // The last key wraps to the first key one period later, closing the loop.
            float t1 = i == n - 1 ? k[0] + period : k[(i + 1) * 2];
            float v1 = i == n - 1 ? k[1] : k[(i + 1) * 2 + 1];
            // Assumes keys start at or before time zero; if the first key is later, m falls before
            // it and no segment matches.
            if (m >= t0 && m < t1) return Mth.lerp(smooth((m - t0) / (t1 - t0)), v0, v1);
        }
        // m landed in the seam before the first key; interpolate backwards from the last.
        float tLast = k[(n - 1) * 2] - period;
        float vLast = k[(n - 1) * 2 + 1];
        // Needs at least one (time, value) pair; an empty key array throws here.
        return Mth.lerp(smooth((m - tLast) / (k[0] - tLast)), vLast, k[1]);
    }

    /**
     * One-shot keyframe ramps over {@code (time, value)} pairs sorted by time. Clamps to the first
     * key before it, the last after it; segments ease with {@link #smooth}.
     */
    public static float onceKeys(float t, float... k) {
        int n = k.length / 2;
        // Before the first key the first value is held, and an empty key array throws here.
        if (t <= k[0]) return k[1];
        for (int i = 0; i < n - 1; i++) {
            float t0 = k[i * 2];
            float v0 = k[i * 2 + 1];
            float t1 = k[(i + 1) * 2];
            float v1 = k[(i + 1) * 2 + 1];
            if (t < t1) return Mth.lerp(smooth((t - t0) / (t1 - t0)), v0, v1);
        }
        // Reached only at or after the last key time, which then holds its value.
        return k[(n - 1) * 2 + 1];
    }
}
