// Stand-in for the game's net.minecraft.client.multiplayer.LevelLoadTracker: not the real game; the joining
// screen's close delay, kept as given.
package net.minecraft.client.multiplayer;

public class LevelLoadTracker {
    private final long closeDelayMs;

    public LevelLoadTracker(long closeDelayMs) {
        this.closeDelayMs = closeDelayMs;
    }

    public long closeDelayMs() {
        return closeDelayMs;
    }
}
