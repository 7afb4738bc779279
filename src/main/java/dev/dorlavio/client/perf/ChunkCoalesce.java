package dev.dorlavio.client.perf;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.SectionPos;

import org.joml.Vector3dc;

/**
 * Park-and-release coalescing of non-important rebuild requests for sections
 * far from the camera: a far section is parked for a fixed window, repeated
 * requests for it while parked collapse into one, and {@link #pollDue} hands
 * back the sections whose window has elapsed. Important requests, requests
 * near the camera, and requests while the camera is unknown are never parked.
 *
 * <p>Also slices the chunk load queue per drain ({@link #sliceLoadQueue}) so
 * only part of a large backlog is handled at once; the rest stays queued.
 */
public final class ChunkCoalesce {

    /** How long a far section stays parked before it is released */
    private static final long WINDOW_NANOS = 50_000_000L;

    /** Sections within this many of the camera's section keep normal pacing */
    private static final int NEAR_SECTIONS = 4;

    /** Hard bound on the park set; requests beyond it are not parked */
    private static final int MAX_PARKED = 16_384;

    /** Fewest load-queue entries handled per drain */
    private static final int EVENT_BUDGET_MIN = 8;

    /** Otherwise 1/N of the load queue is handled per drain; the rest waits */
    private static final int EVENT_BUDGET_DIVISOR = 8;

    private static final AtomicLong requests = new AtomicLong();
    private static final AtomicLong passedImportant = new AtomicLong();
    private static final AtomicLong passedNoCamera = new AtomicLong();
    private static final AtomicLong passedNear = new AtomicLong();
    private static final AtomicLong farRequests = new AtomicLong();
    private static final AtomicLong parkedFirst = new AtomicLong();
    private static final AtomicLong coalesced = new AtomicLong();
    private static final AtomicLong released = new AtomicLong();
    private static final AtomicLong overflow = new AtomicLong();
    private static final AtomicLong droppedOnReset = new AtomicLong();
    private static final AtomicLong maxHeld = new AtomicLong();

    private static final AtomicLong eventDrains = new AtomicLong();
    private static final AtomicLong eventQueuedTotal = new AtomicLong();
    private static final AtomicLong eventQueuedMax = new AtomicLong();
    private static final AtomicLong eventProcessedMax = new AtomicLong();
    private static final AtomicLong eventDeferredTotal = new AtomicLong();
    private static final AtomicLong eventBacklogMax = new AtomicLong();

    private static volatile boolean dedupArmed;
    private static volatile boolean eventArmed;

    /** packed section pos → release deadline nanoTime. */
    private static final Long2LongOpenHashMap parked = new Long2LongOpenHashMap();

    /** Reused buffer returned by pollDue */
    private static final LongArrayList dueScratch = new LongArrayList();

    /** While set, every request passes through unparked. */
    private static boolean releasing;

    private static boolean camKnown;
    private static int camSecX;
    private static int camSecY;
    private static int camSecZ;

    static {
        // A missing key reads as 0, but get is only called for keys that are in the map, so this
        // default is never returned there.
        parked.defaultReturnValue(0L);
    }

    private ChunkCoalesce() {
    }

    /**
     * Returns {@code true} if the rebuild for this section is parked (or
     * collapsed into an already-parked request for the same section);
     * {@code false} means schedule normally.
     */
    public static boolean noteRebuildRequest(final int x, final int y, final int z, final boolean important) {
        // During a release pass, requests return before any counter changes, so sections that
        // pollDue hands back are rescheduled instead of being parked again.
        if (releasing) return false;
        dedupArmed = true;
        requests.incrementAndGet();
        if (important) {
            passedImportant.incrementAndGet();
            return false;
        }
        if (!camKnown) {
            passedNoCamera.incrementAndGet();
            return false;
        }
        // Chebyshev distance in sections: a section at offset (5, 0, -2) from the camera's section
        // is 5 away and gets parked; one at (4, 4, 4) is 4 away and does not.
        final int d = Math.max(Math.abs(x - camSecX), Math.max(Math.abs(y - camSecY), Math.abs(z - camSecZ)));
        if (d <= NEAR_SECTIONS) {
            passedNear.incrementAndGet();
            return false;
        }
        farRequests.incrementAndGet();
        // With dedup turned off, far requests are only counted.
        if (!PerfTweaks.chunkRebuildDedup()) return false;
        final long pos = SectionPos.asLong(x, y, z);
        // Coalescing keeps the first deadline; a repeat does not push the release time back.
        if (parked.containsKey(pos)) {
            coalesced.incrementAndGet();
            return true;
        }
        // When the set is full, the request is scheduled normally rather than dropped, so no
        // rebuild is lost.
        if (parked.size() >= MAX_PARKED) {
            overflow.incrementAndGet();
            return false;
        }
        // Example: parked at nanoTime 1,000,000,000, released by the first pollDue at or after
        // 1,050,000,000.
        parked.put(pos, System.nanoTime() + WINDOW_NANOS);
        parkedFirst.incrementAndGet();
        if (parked.size() > maxHeld.get()) maxHeld.set(parked.size());
        return true;
    }

    /** Camera section tracking; a null position marks the camera unknown. */
    public static void beginFrame(final Vector3dc cameraPosition) {
        if (cameraPosition == null) {
            camKnown = false;
            return;
        }
        // Converts a block coordinate to a section coordinate, so x = 37.5 is section 2 and x =
        // -0.5 is section -1.
        camSecX = SectionPos.posToSectionCoord(cameraPosition.x());
        camSecY = SectionPos.posToSectionCoord(cameraPosition.y());
        camSecZ = SectionPos.posToSectionCoord(cameraPosition.z());
        camKnown = true;
    }

    /**
     * Returns the parked positions whose window has elapsed, removed from the
     * park set. Reused scratch buffer — do not retain across the next
     * {@code pollDue}.
     */
    public static LongList pollDue() {
        dueScratch.clear();
        // Even on this early return the list is cleared first, so a caller never sees positions
        // from the previous poll.
        if (parked.isEmpty()) return dueScratch;
        final long now = System.nanoTime();
        final LongIterator it = parked.keySet().iterator();
        while (it.hasNext()) {
            final long pos = it.nextLong();
            // Uses subtraction, so this stays correct if nanoTime wraps. Removal is deferred to
            // the next loop because the map must not change while its key set is being iterated.
            if (now - parked.get(pos) >= 0L) dueScratch.add(pos);
        }
        for (int i = 0; i < dueScratch.size(); i++) parked.remove(dueScratch.getLong(i));
        released.addAndGet(dueScratch.size());
        return dueScratch;
    }

    /** Until endRelease, requests are passed through instead of parked. */
    public static void beginRelease() {
        releasing = true;
    }

    public static void endRelease() {
        releasing = false;
    }

    /** Anything still parked is dropped and counted; the camera becomes unknown. */
    public static void discard() {
        droppedOnReset.addAndGet(parked.size());
        parked.clear();
        // With the camera unknown, nothing is parked until beginFrame receives a position again.
        camKnown = false;
    }

    // ---- load-queue slicing -----------------------------------------------

    /**
     * Returns the part of the load queue to process now. When the budget is on
     * and the queue is larger than the limit, the returned slice is removed
     * from {@code loadQueue} and the rest stays there; otherwise the queue
     * itself is returned.
     */
    public static LongSet sliceLoadQueue(final LongSet loadQueue) {
        eventArmed = true;
        final int size = loadQueue.size();
        eventDrains.incrementAndGet();
        eventQueuedTotal.addAndGet(size);
        if (size > eventQueuedMax.get()) eventQueuedMax.set(size);
        // Example: with 200 entries queued the limit is 25, so 25 are handled and 175 stay; with
        // 40 queued the limit is 8.
        final int limit = Math.max(EVENT_BUDGET_MIN, size / EVENT_BUDGET_DIVISOR);
        // Returning the queue itself means the caller processes and removes from the original set,
        // while a slice has already been removed from it.
        if (!PerfTweaks.chunkEventBudget() || size <= limit) {
            if (size > eventProcessedMax.get()) eventProcessedMax.set(size);
            return loadQueue;
        }
        final LongOpenHashSet slice = new LongOpenHashSet(limit);
        final LongIterator it = loadQueue.iterator();
        // Which entries are taken follows the hash set's iteration order, not the order they were
        // queued.
        for (int i = 0; i < limit && it.hasNext(); i++) slice.add(it.nextLong());
        // Removing the slice leaves the deferred entries in the caller's queue for the next drain.
        loadQueue.removeAll(slice);
        final int deferred = size - slice.size();
        eventDeferredTotal.addAndGet(deferred);
        if (slice.size() > eventProcessedMax.get()) eventProcessedMax.set(slice.size());
        if (deferred > eventBacklogMax.get()) eventBacklogMax.set(deferred);
        return slice;
    }

    /** Whether either the rebuild dedup or the load-queue slicing has run. */
    public static boolean engaged() {
        return dedupArmed || eventArmed;
    }

    public static boolean dedupEngaged() {
        return dedupArmed;
    }

    public static boolean eventEngaged() {
        return eventArmed;
    }

    public static long requests() {
        return requests.get();
    }

    public static long passedImportant() {
        return passedImportant.get();
    }

    public static long passedNoCamera() {
        return passedNoCamera.get();
    }

    public static long passedNear() {
        return passedNear.get();
    }

    public static long farRequests() {
        return farRequests.get();
    }

    public static long parkedFirst() {
        return parkedFirst.get();
    }

    public static long coalesced() {
        return coalesced.get();
    }

    public static long released() {
        return released.get();
    }

    public static long overflow() {
        return overflow.get();
    }

    public static long droppedOnReset() {
        return droppedOnReset.get();
    }

    public static long maxHeld() {
        return maxHeld.get();
    }

    public static long heldNow() {
        return parked.size();
    }

    public static double windowMs() {
        return WINDOW_NANOS / 1e6;
    }

    public static long eventDrains() {
        return eventDrains.get();
    }

    public static long eventQueuedTotal() {
        return eventQueuedTotal.get();
    }

    public static long eventQueuedMax() {
        return eventQueuedMax.get();
    }

    public static long eventProcessedMax() {
        return eventProcessedMax.get();
    }

    public static long eventDeferredTotal() {
        return eventDeferredTotal.get();
    }

    public static long eventBacklogMax() {
        return eventBacklogMax.get();
    }

    /** Per-window resets; the held level carries across (it's state, not a rate). */
    public static void resetWindow() {
        requests.set(0L);
        passedImportant.set(0L);
        passedNoCamera.set(0L);
        passedNear.set(0L);
        farRequests.set(0L);
        parkedFirst.set(0L);
        coalesced.set(0L);
        released.set(0L);
        overflow.set(0L);
        droppedOnReset.set(0L);
        // The max is reseeded with the current held count instead of zero, because parked sections
        // carry over into the new window.
        maxHeld.set(parked.size());
        eventDrains.set(0L);
        eventQueuedTotal.set(0L);
        eventQueuedMax.set(0L);
        eventProcessedMax.set(0L);
        eventDeferredTotal.set(0L);
        eventBacklogMax.set(0L);
    }

    /** One summary line of the counters. */
    public static String summary() {
        if (!engaged()) {
            return "chunk coalesce: inactive";
        }
        return String.format("chunk coalesce: %d req (%d far) \u00b7 parked %d, coalesced %d, released %d,"
                        + " held %d (max %d) \u00b7 events %d drains, queued max %d, processed max %d, deferred %d",
                requests.get(), farRequests.get(), parkedFirst.get(), coalesced.get(), released.get(),
                parked.size(), maxHeld.get(),
                eventDrains.get(), eventQueuedMax.get(), eventProcessedMax.get(), eventDeferredTotal.get());
    }
}
