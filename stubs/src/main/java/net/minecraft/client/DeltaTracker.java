// Stand-in for the game's net.minecraft.client.DeltaTracker: not the real game; how far the current
// frame is into the next tick.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
