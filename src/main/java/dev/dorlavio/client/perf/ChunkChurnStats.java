package dev.dorlavio.client.perf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Measurement of per-frame chunk work: the cull block, chunk events, chunk
 * builds, the budgeted and the vanilla packet drain, and deferred build
 * submits. Submits are additionally paced by a wall-clock budget per frame
 * ({@link #submitBudgetRemaining}).
 *
 * <p>Counters are atomics and nothing here allocates on the recording paths.
 */
public final class ChunkChurnStats {

    /** Wall-clock time after a frame's first budget check during which deferred submits may proceed. */
    private static final long SUBMIT_BUDGET_NANOS = 1_500_000L;

    /** A deadline passed by more than this is treated as stale and a fresh budget starts. */
    private static final long STALE_WINDOW_NANOS = 100_000_000L;

    /** One timed block: count, total, max. */
    private static final class Phase {
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong totalNanos = new AtomicLong();
        private final AtomicLong maxNanos = new AtomicLong();
        // A single open flag instead of a stack of start times: a block that
        // exits without its end marker cannot leave a stale start behind to
        // pair with a later end.
        private boolean open;
        private long startNanos;

        void begin() {
            // Counted at begin, so a block that never reaches end still counts but adds no time.
            count.incrementAndGet();
            open = true;
            startNanos = System.nanoTime();
        }

        void end() {
            // A stop with no matching start has no known start time, so it
            // records nothing.
            if (!open) return;
            open = false;
            // Example: a start at 2,000 and an end at 2,750 record 750 ns.
            record(System.nanoTime() - startNanos);
        }

        /** Adds a span to the total and max; negative spans are ignored. */
        void record(long nanos) {
            if (nanos < 0) return;
            totalNanos.addAndGet(nanos);
            // The read and the set are separate steps, so a concurrent larger span can be
            // overwritten by a smaller one; the max is exact only with a single writer.
            if (nanos > maxNanos.get()) maxNanos.set(nanos);
        }

        void reset() {
            count.set(0L);
            totalNanos.set(0L);
            maxNanos.set(0L);
        }
    }

    private static final Phase cullBlock = new Phase();
    private static final Phase chunkEvents = new Phase();
    private static final Phase chunkBuilds = new Phase();
    private static final Phase packetDrain = new Phase();
    private static final Phase packetDrainVanilla = new Phase();
    private static final AtomicLong submitCount = new AtomicLong();
    private static final AtomicLong submitMaxPerFrame = new AtomicLong();
    private static final AtomicLong packetDrainMaxHandled = new AtomicLong();
    private static final AtomicLong packetDrainVanillaMaxQueued = new AtomicLong();
    private static final AtomicLong packetDrainDeferred = new AtomicLong();
    private static final AtomicLong packetDrainForced = new AtomicLong();

    private static volatile boolean sodiumArmed;
    private static volatile boolean packetDrainArmed;

    private static volatile boolean packetDrainVanillaArmed;

    /** This frame's submit cutoff and submit count */
    private static long submitDeadlineNanos;
    private static long submitThisFrame;

    private ChunkChurnStats() {
    }

    /** A new frame is rendering: clears the deadline before anything submits */
    public static void beginFrame() {
        // Marks the cull pipeline as having run; nothing clears this flag, so it stays set for the
        // rest of the run.
        sodiumArmed = true;
        // Zero makes the next budget check open a fresh 1.5 ms window.
        submitDeadlineNanos = 0L;
        submitThisFrame = 0L;
    }

    public static void beginCullBlock() {
        cullBlock.begin();
    }

    public static void endCullBlock() {
        cullBlock.end();
    }

    public static void beginChunkEvents() {
        chunkEvents.begin();
    }

    public static void endChunkEvents() {
        chunkEvents.end();
    }

    public static void beginChunkBuilds() {
        chunkBuilds.begin();
    }

    public static void endChunkBuilds() {
        chunkBuilds.end();
    }

    /**
     * Records one budgeted packet drain: how long it took, how many packets it
     * handled, whether the budget left packets for later, and whether the
     * drain was forced.
     */
    public static void notePacketDrain(long nanos, int handled, boolean deferred, boolean forced) {
        packetDrainArmed = true;
        // The count is bumped here because these spans come in already measured and never pass
        // through begin.
        packetDrain.count.incrementAndGet();
        packetDrain.record(nanos);
        if (handled > packetDrainMaxHandled.get()) packetDrainMaxHandled.set(handled);
        if (deferred) packetDrainDeferred.incrementAndGet();
        if (forced) packetDrainForced.incrementAndGet();
    }

    /**
     * Records one unbudgeted (vanilla) packet drain: its duration and how many
     * packets were queued when it started.
     */
    public static void notePacketDrainUnbudgeted(long nanos, int queuedAtStart) {
        packetDrainVanillaArmed = true;
        packetDrainVanilla.count.incrementAndGet();
        packetDrainVanilla.record(nanos);
        if (queuedAtStart > packetDrainVanillaMaxQueued.get()) packetDrainVanillaMaxQueued.set(queuedAtStart);
    }

    /** Counts one deferred-build submit, overall and for this frame */
    public static void noteDeferredSubmit() {
        submitCount.incrementAndGet();
        // A plain field, not an atomic, so this per-frame count assumes submits come from one
        // thread; beginFrame sets it back to zero.
        final long inFrame = ++submitThisFrame;
        // Example: 3 submits in one frame and 5 in the next leave a per-frame max of 5.
        if (inFrame > submitMaxPerFrame.get()) submitMaxPerFrame.set(inFrame);
    }

    /**
     * Whether another deferred build may be submitted this frame. The first
     * check of a frame starts the deadline and always proceeds; after that,
     * submits proceed until the deadline passes.
     */
    public static boolean submitBudgetRemaining() {
        final long now = System.nanoTime();
        final long deadline = submitDeadlineNanos;
        // A deadline passed by more than the stale window belongs to an old
        // frame; start a fresh budget instead of refusing.
        if (deadline != 0L && now - deadline <= STALE_WINDOW_NANOS) return now - deadline < 0L;
        // Example: a first check at now = 10,000,000 sets the deadline to 11,500,000, so checks
        // until then return true.
        submitDeadlineNanos = now + SUBMIT_BUDGET_NANOS;
        return true;
    }

    /** Whether any part of the chunk pipeline fired this run. */
    public static boolean engaged() {
        return sodiumArmed || packetDrainArmed || packetDrainVanillaArmed;
    }

    public static boolean sodiumEngaged() {
        return sodiumArmed;
    }

    public static boolean packetDrainEngaged() {
        return packetDrainArmed;
    }

    public static long cullBlockedCount() {
        return cullBlock.count.get();
    }

    public static long cullBlockedTotalNanos() {
        return cullBlock.totalNanos.get();
    }

    public static long cullBlockedMaxNanos() {
        return cullBlock.maxNanos.get();
    }

    public static long chunkEventsTotalNanos() {
        return chunkEvents.totalNanos.get();
    }

    public static long chunkEventsMaxNanos() {
        return chunkEvents.maxNanos.get();
    }

    public static long chunkBuildsTotalNanos() {
        return chunkBuilds.totalNanos.get();
    }

    public static long chunkBuildsMaxNanos() {
        return chunkBuilds.maxNanos.get();
    }

    public static long packetDrainTotalNanos() {
        return packetDrain.totalNanos.get();
    }

    public static long packetDrainMaxNanos() {
        return packetDrain.maxNanos.get();
    }

    public static long packetDrainMaxHandled() {
        return packetDrainMaxHandled.get();
    }

    public static long packetDrainCount() {
        return packetDrain.count.get();
    }

    public static long packetDrainDeferred() {
        return packetDrainDeferred.get();
    }

    public static long packetDrainForced() {
        return packetDrainForced.get();
    }

    public static boolean packetDrainVanillaEngaged() {
        return packetDrainVanillaArmed;
    }

    public static long packetDrainVanillaCount() {
        return packetDrainVanilla.count.get();
    }

    public static long packetDrainVanillaTotalNanos() {
        return packetDrainVanilla.totalNanos.get();
    }

    public static long packetDrainVanillaMaxNanos() {
        return packetDrainVanilla.maxNanos.get();
    }

    public static long packetDrainVanillaMaxQueued() {
        return packetDrainVanillaMaxQueued.get();
    }

    public static long submitCount() {
        return submitCount.get();
    }

    public static long submitMaxPerFrame() {
        return submitMaxPerFrame.get();
    }

    /** Resets every counter at the top of a perf window. */
    public static void resetWindow() {
        // The armed flags and the per-frame submit state are left alone, so engaged() stays true
        // across windows.
        cullBlock.reset();
        chunkEvents.reset();
        chunkBuilds.reset();
        packetDrain.reset();
        packetDrainVanilla.reset();
        submitCount.set(0L);
        submitMaxPerFrame.set(0L);
        packetDrainMaxHandled.set(0L);
        packetDrainVanillaMaxQueued.set(0L);
        packetDrainDeferred.set(0L);
        packetDrainForced.set(0L);
    }

    /** One summary line of all counters. */
    public static String summary() {
        // Before any recording path has run, a fixed line is returned and no counters are
        // formatted.
        if (!engaged()) {
            return "chunk churn: inactive";
        }
        // Nanosecond totals are divided by 1e6 to print milliseconds, so 2,500,000 ns shows as
        // 2.50 ms.
        return String.format("chunk churn: cull %d blocks/%.2f ms \u00b7 events %.2f ms (max %.2f) \u00b7"
                        + " builds %.2f ms (max %.2f) \u00b7"
                        + " drain %.2f ms (max %.2f, %d pkts, %d passes, %d deferred, %d forced) \u00b7"
                        + " vanilla drain %.2f ms (max %.2f, %d passes) \u00b7 %d submits (max %d/frame)",
                cullBlock.count.get(), cullBlock.totalNanos.get() / 1e6,
                chunkEvents.totalNanos.get() / 1e6, chunkEvents.maxNanos.get() / 1e6,
                chunkBuilds.totalNanos.get() / 1e6, chunkBuilds.maxNanos.get() / 1e6,
                packetDrain.totalNanos.get() / 1e6, packetDrain.maxNanos.get() / 1e6,
                packetDrainMaxHandled.get(), packetDrain.count.get(),
                packetDrainDeferred.get(), packetDrainForced.get(),
                packetDrainVanilla.totalNanos.get() / 1e6, packetDrainVanilla.maxNanos.get() / 1e6,
                packetDrainVanilla.count.get(),
                submitCount.get(), submitMaxPerFrame.get());
    }
}
