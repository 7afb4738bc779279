package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioBench;

/**
 * Per-frame GPU time taken from vanilla's TimerQuery ring. The runTick hook reports the ring's
 * current value through {@link #noteGate}; {@link #sampleFrame()} publishes it, or -1 when no
 * value is available or the value has stayed the same for too many frames.
 */
public final class GpuFrameTimer {

    /** Frames a repeated value may be published before it counts as stale. */
    private static final int STALE_FRAMES = 8;

    private static boolean attached;
    private static long ringNanos;
    private static long gateHits;
    private static long freshSamples;
    private static long lastValueNanos = -1L;
    private static int unchangedFrames;
    /**
     * Volatile so lastNanos can read the latest published value from another thread; the other
     * fields are not volatile.
     */
    private static volatile long pubNanos = -1L;

    private GpuFrameTimer() {}

    /** The bench forces the timer-query gate on. */
    public static boolean benchForcesRing() {
        return DorlavioBench.ENABLED;
    }

    /** Called from the runTick hook with the ring's current value. */
    public static void noteGate(long timerQueryNanos, boolean forced) {
        attached = true;
        ringNanos = timerQueryNanos;
        // Only forced calls count as gate hits, while any call marks the hook as attached.
        if (forced) {
            gateHits++;
        }
    }

    /** Publishes this frame's GPU time in nanoseconds, or -1 when there is none. */
    public static long sampleFrame() {
        if (!attached) {
            pubNanos = -1L;
            return -1L;
        }
        long v = ringNanos;
        // A value of zero or less means no reading; it also resets the staleness count.
        if (v <= 0L) {
            lastValueNanos = v;
            unchangedFrames = 0;
            pubNanos = -1L;
            return -1L;
        }
        // A repeated value is published for up to 8 further frames; from the ninth repeat on it
        // reads -1 until the value changes.
        if (v == lastValueNanos) {
            unchangedFrames++;
            if (unchangedFrames > STALE_FRAMES) {
                pubNanos = -1L;
                return -1L;
            }
        } else {
            unchangedFrames = 0;
            // Counts only changed values, so a repeated value is never counted again as fresh.
            freshSamples++;
            lastValueNanos = v;
        }
        pubNanos = v;
        return v;
    }

    public static long lastNanos() {
        return pubNanos;
    }

    /** The hook ran and at least one new value arrived. */
    public static boolean engaged() {
        return attached && freshSamples > 0L;
    }

    public static long gateHits() {
        return gateHits;
    }

    public static long freshSamples() {
        return freshSamples;
    }

    /** Describes where the GPU time comes from, or why it is unavailable. */
    public static String source() {
        if (!attached) {
            return "unavailable: the runTick gate hook never ran \u2014 MinecraftGpuTimerMixin is gated to 26.2 (26.1/26.1.2 have no Minecraft.timerQuery field, only a TimerQuery$FrameProfile)";
        }
        if (gateHits == 0L && !benchForcesRing()) {
            return "unavailable: the bench was not armed, so vanilla's TimerQuery gate was left as the player set it";
        }
        if (freshSamples == 0L) {
            return "unavailable: vanilla's TimerQuery ring never completed a rotation \u2014 the backend's timestamp queries never reported GL_QUERY_RESULT_AVAILABLE";
        }
        return "vanilla com.mojang.blaze3d.systems.TimerQuery (3-rotation timestamp-query ring, polled non-blockingly via GL_QUERY_RESULT_AVAILABLE), gate forced on by DorlavioBench.ENABLED; the span brackets top-of-runTick to the window blit, i.e. before submit() and present()";
    }
}
