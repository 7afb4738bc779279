package dev.dorlavio.client.features;

/**
 * Estimates the server's TPS from time-sync packet arrival timing.
 *
 * <p>The server sends a time-sync packet every 20 ticks (roughly once per
 * second on a healthy server). Measuring the interval between arrivals gives
 * the effective server TPS. When the server is lagging, packets arrive less
 * often, driving the estimate down.
 *
 * <p>The signal tops out at 20 TPS — there is no way to observe tick
 * <em>duration</em> or MSPT from this packet.
 */
public final class TpsTracker {

    /** Number of inter-packet intervals to average for a smooth estimate. */
    private static final int WINDOW = 10;

    /**
     * This is a ring buffer. Once it is full, the oldest interval is overwritten, so tps()
     * averages the last 10 accepted intervals.
     */
    private static final long[] SAMPLES = new long[WINDOW];
    private static int count;
    private static int index;
    private static long lastArrival;

    private TpsTracker() {
    }

    /**
     * Records the arrival of a time-sync packet: files the elapsed time since
     * the previous one in the rolling ring buffer.
     */
    public static void onTimeSync() {
        long now = System.currentTimeMillis();
        // Zero means no previous arrival. The first packet after a reset only sets the timestamp
        // and adds no sample.
        if (lastArrival > 0) {
            long interval = now - lastArrival;
            // Ignore intervals that are clearly not one tick-cycle apart
            // (hitches, reconnect gaps, etc.) — they poison the average.
            if (interval > 200 && interval < 10_000) {
                SAMPLES[index] = interval;
                index = (index + 1) % WINDOW;
                if (count < WINDOW) {
                    count++;
                }
            }
        }
        lastArrival = now;
    }

    /** Resets the tracker so stale samples don't carry over. */
    public static void reset() {
        count = 0;
        index = 0;
        // Old SAMPLES values stay in the array but are unreachable, because tps() reads only the
        // first count entries.
        lastArrival = 0;
    }

    /**
     * Returns the smoothed server TPS estimate, or {@code -1} when fewer than
     * three samples have been collected (not enough data for a useful estimate).
     *
     * <p>The formula is {@code 20 × (1000 ms / avg_interval)}, capped at 20.
     * When the server is at full speed the interval is one second and TPS = 20.
     * When the server is lagging the real interval grows and TPS drops.
     */
    public static float tps() {
        if (count < 3) {
            return -1f;
        }
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += SAMPLES[i];
        }
        float avgIntervalMs = (float) sum / count;
        // For example, an average of 1250 ms gives 20000 / 1250 = 16 TPS. An average of 950 ms
        // gives 21.05, which is capped at 20.
        return Math.min(20f, 20_000f / avgIntervalMs);
    }
}
