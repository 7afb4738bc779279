package dev.dorlavio.client.perf;

/**
 * Requests for a full HUD capture, for changes the per-frame state hash does not see. Any thread
 * may signal; the render thread takes the flag once per frame, hence the volatile.
 */
public final class HudCompositorSignals {
    private static volatile boolean pending;

    private HudCompositorSignals() {
    }

    /** Any thread. The next HUD extraction that renders is captured in full. */
    public static void signal() {
        pending = true;
    }

    /** Render thread: true at most once per signal. */
    static boolean take() {
        // A check followed by a separate write, not an atomic swap: a signal that lands between
        // the two is lost, but only in the same frame that already refreshes.
        if (!pending) {
            return false;
        }
        pending = false;
        return true;
    }
}
