package dev.dorlavio.client.cosmetics;

import dev.dorlavio.client.DorlavioClient;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps failing or slow content from taking the game down.
 *
 * <p>{@link #run run} turns anything a content body throws (except fatal errors) into a
 * single log line per site. {@link #frame frame} counts consecutive frames over budget and,
 * once there are too many in a row, switches content off for the rest of the session.
 */
public final class ContentGuard {
    /** Over this, a frame of content work counts as over budget. */
    static final long FRAME_BUDGET_NANOS = 8_000_000L;
    /** Consecutive over-budget frames before the guard trips. */
    static final int BUDGET_STRIKES = 20;

    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();
    private static volatile boolean disabled;
    /**
     * Not volatile, and it has no lock, so frame() is meant to be called from a single thread.
     */
    private static int strikes;

    private ContentGuard() {
    }

    /** @return whether cosmetics and data-driven pieces are off for this session. */
    public static boolean disabled() {
        return disabled;
    }

    /**
     * Run a content body, turning anything it throws into a log line. Fatal errors are
     * rethrown.
     *
     * @return whether the body completed without throwing.
     */
    public static boolean run(final String what, final Runnable body) {
        try {
            body.run();
            return true;
        } catch (final Throwable t) {
            // Only OutOfMemoryError escapes; every other Error is logged and swallowed.
            if (fatal(t)) throw t;
            report(what, t);
            return false;
        }
    }

    /** @return whether this failure must not be swallowed. */
    public static boolean fatal(final Throwable t) {
        return t instanceof OutOfMemoryError;
    }

    /**
     * Log the first failure of each {@code what} and stay quiet after; at most 256 distinct
     * sites are logged.
     */
    public static void report(final String what, final Throwable t) {
        // After 256 distinct sites nothing more is logged; a repeat of a site already seen is also
        // silent.
        if (LOGGED.size() >= 256 || !LOGGED.add(what)) {
            return;
        }
        DorlavioClient.LOGGER.error("Dorlavio content: {} failed and is disabled for this session", what, t);
    }

    /**
     * Measure one frame of content work, in nanoseconds. Does nothing once content is
     * disabled.
     */
    public static void frame(final long nanos) {
        if (disabled) {
            return;
        }
        // A frame at or under budget resets the streak, so only consecutive frames over budget
        // count.
        if (nanos <= FRAME_BUDGET_NANOS) {
            strikes = 0;
            return;
        }
        // With the default of 20, the twentieth slow frame in a row trips the guard.
        if (++strikes >= BUDGET_STRIKES) {
            disable("the Dorlavio layer needed more than 8 ms on " + BUDGET_STRIKES + " frames in a row"
                    + " (last: " + (nanos / 1_000_000L) + " ms)");
        }
    }

    /** Switch cosmetics off for this session and say why. Idempotent. */
    public static void disable(final String why) {
        if (disabled) {
            return;
        }
        disabled = true;
        DorlavioClient.LOGGER.error("Dorlavio content: cosmetics and data-driven pieces switched off for this session — {}", why);
    }

    /** Forget everything: re-enable content, clear the strike count and the logged sites. */
    public static void reset() {
        // The three fields are cleared one after another, not as one atomic step.
        disabled = false;
        strikes = 0;
        LOGGED.clear();
    }

    /** @return the number of over-budget frames counted toward the next trip. */
    static int strikes() {
        return strikes;
    }
}
