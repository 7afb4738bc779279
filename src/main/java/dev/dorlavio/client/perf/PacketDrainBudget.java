package dev.dorlavio.client.perf;

import net.minecraft.client.Minecraft;

/**
 * Dorlavio packet budget: lets the client's packet drain stop once its time budget is spent and defer the rest to a
 * later frame, bounded by a maximum number of consecutive deferrals.
 */
public final class PacketDrainBudget {
    /** Time a single drain may take before it defers the remaining packets. */
    private static final long BUDGET_NANOS = 3_000_000L;
    /**
     * Past this many consecutive deferred drains the drain runs to the end regardless, so a burst lands within a
     * few frames instead of being stretched out.
     */
    private static final int MAX_DEFERRED_FRAMES = 8;
    /** Deadline checks happen every fourth packet, so the wall clock never sits in the hot loop. */
    private static final int DEADLINE_CHECK_MASK = 3;

    /**
     * Touched only from the game thread, which active() requires, so it is not volatile.
     */
    private static int deferredFrames;
    /**
     * Volatile because it may be set from a different thread than the one reading it in active().
     */
    private static volatile boolean screenOpen;

    private PacketDrainBudget() {}

    /** Records whether a screen is open; the deferral stays off while one is. */
    public static void noteScreen(boolean open) {
        screenOpen = open;
    }

    public static boolean screenOpen() {
        return screenOpen;
    }

    /** The deferral applies only on the game thread, inside a world, with no screen open. */
    public static boolean active() {
        if (!PerfTweaks.packetBudget()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is no gameplay frame to protect, so packets drain in full.
        return mc != null && mc.isSameThread() && mc.level != null && !screenOpen;
    }

    public static long budgetNanos() {
        return BUDGET_NANOS;
    }

    public static int deadlineCheckMask() {
        return DEADLINE_CHECK_MASK;
    }

    public static boolean mayDefer() {
        // With the cap at 8, at most eight frames in a row defer before one drain must finish.
        return deferredFrames < MAX_DEFERRED_FRAMES;
    }

    public static void drainEnded(boolean deferred) {
        // Any full drain resets the streak; each deferred one adds to it.
        deferredFrames = deferred ? deferredFrames + 1 : 0;
    }

    /** Whether the caller is on the game thread. */
    public static boolean onGameThread() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.isSameThread();
    }
}
