// Stand-in for the game's com.mojang.blaze3d.systems.TimerQuery: not the real thing; with no GPU there is
// never a timestamp reading.
package com.mojang.blaze3d.systems;

public class TimerQuery {
    /** The GPU span of the last completed frame in nanoseconds; 0 while there is no reading. */
    public long lastFrameNanos() {
        return 0L;
    }
}
