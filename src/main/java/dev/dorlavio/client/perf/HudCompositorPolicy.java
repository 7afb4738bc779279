package dev.dorlavio.client.perf;

/**
 * The HUD compositor's refresh decision, kept free of client state. {@link #decide} refreshes on a
 * signal, a game-tick advance, a state-hash change, or once the refresh period for the rate has
 * passed; a rate of zero or less refreshes every frame. The first decision always refreshes.
 */
public final class HudCompositorPolicy {
    /**
     * Starts at 0, but pending forces the first refresh anyway, which also sets it.
     */
    private long lastRefreshNanos;
    private long lastTick = Long.MIN_VALUE;
    private long lastHash;
    private boolean pending = true;

    /** The next decision refreshes, regardless of the rate. */
    public void signal() {
        pending = true;
    }

    public boolean decide(long nowNanos, long gameTick, long stateHash, int rateHz) {
        boolean refresh = pending
                || gameTick != lastTick
                || stateHash != lastHash
                || rateHz <= 0
                || nowNanos - lastRefreshNanos >= 1_000_000_000L / rateHz;
        if (refresh) {
            lastRefreshNanos = nowNanos;
            lastTick = gameTick;
            lastHash = stateHash;
            pending = false;
        }
        return refresh;
    }
}
