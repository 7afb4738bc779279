package dev.dorlavio.client.perf;

import java.util.Arrays;

/**
 * <b>Terrain spike</b> — per-frame terrain instrumentation. Counts section draws and render-state
 * groups per render layer, the visited/drawn section counts, and the CPU time of the prepare and
 * submit phases of terrain rendering.
 *
 * <p>Accumulators are filled during a frame and published at the next {@link #beginFrame()};
 * readers only see the last published frame plus an exponential moving average of the timings.
 * No allocations in steady state.
 */
public final class TerrainSpike {

    /**
     * Layer indices double as array slots in draws, groups, pubDraws, pubGroups and LAYER_NAMES,
     * so they must stay dense from 0 to LAYER_COUNT - 1.
     */
    public static final int LAYER_SOLID = 0;
    public static final int LAYER_CUTOUT = 1;
    public static final int LAYER_TRANSLUCENT = 2;
    public static final int LAYER_COUNT = 3;

    /**
     * Order must match the LAYER_* indices; summary() reads it by those constants.
     */
    private static final String[] LAYER_NAMES = {"solid", "cutout", "translucent"};

    /** EMA weight of the averaged readouts (~30-frame blend). */
    private static final double EMA_ALPHA = 1.0 / 30.0;

    // --- frame accumulators (writer side) --------------------------------------
    private static final int[] draws = new int[LAYER_COUNT];
    /**
     * Written only between two beginFrame calls and read only by publish; these writer fields are
     * not volatile, so writers and beginFrame are expected on one thread.
     */
    private static final int[] groups = new int[LAYER_COUNT];
    private static int sectionsVisited;
    private static int sectionsDrawn;
    private static long prepareNanos;
    private static long submitNanos;
    /**
     * Only a beginFrame sets this, so publish skips the very first call and copies each frame
     * exactly once.
     */
    private static boolean framePending;

    // --- published frame + EMA (reader side) -----------------------------------
    private static final int[] pubDraws = new int[LAYER_COUNT];
    /**
     * Per-layer arrays are copied element by element without a fence of their own, so a reader on
     * another thread may see a mix of two frames; the volatile totals are the consistent values.
     */
    private static final int[] pubGroups = new int[LAYER_COUNT];
    private static volatile int pubDrawsTotal;
    private static volatile int pubGroupsTotal;

    private static volatile int pubSectionsVisited;
    private static volatile int pubSectionsDrawn;
    private static volatile long pubPrepareNanos;
    private static volatile long pubSubmitNanos;
    /**
     * Zero or less means no sample yet: the next publish seeds the average with the raw value
     * instead of blending from zero.
     */
    private static volatile double emaPrepareNanos;
    private static volatile double emaSubmitNanos;
    private static volatile long pubFrames;
    /** Set by the first {@link #beginFrame}; until then the readouts are inactive. */
    private static volatile boolean armed;

    private TerrainSpike() {}

    /** Whether the spike readouts are wanted at all — {@link PerfTweaks#terrainSpike()}. */
    public static boolean enabled() {
        return PerfTweaks.terrainSpike();
    }

    /** Whether the spike has started measuring and is enabled in the config. */
    public static boolean engaged() {
        // armed only turns true, so after the first frame this tracks the config flag alone.
        return armed && PerfTweaks.terrainSpike();
    }

    /**
     * Called at the start of terrain drawing. Publishes the frame accumulated since the previous
     * call and zeroes the accumulators for the current frame.
     */
    public static void beginFrame() {
        // Publish must run before the zeroing below, otherwise the finished frame would be lost.
        armed = true;
        publish();
        Arrays.fill(draws, 0);
        Arrays.fill(groups, 0);
        sectionsVisited = 0;
        sectionsDrawn = 0;
        prepareNanos = 0L;
        submitNanos = 0L;
        framePending = true;
    }

    // --- writer API -------------------------------------------------------------

    /**
     * A render layer finished drawing: {@code drawCount} section draws and {@code groupCount}
     * distinct render-state groups in that layer. Out-of-range layers are ignored.
     */
    public static void noteLayer(int layer, int drawCount, int groupCount) {
        if (layer < 0 || layer >= LAYER_COUNT) {
            return;
        }
        // Layers are overwritten, not summed: a second call for the same layer in one frame
        // replaces the first.
        draws[layer] = drawCount;
        groups[layer] = groupCount;
    }

    /** Sections visited vs. sections drawn in this frame. */
    public static void noteSections(int visited, int drawn) {
        sectionsVisited = visited;
        sectionsDrawn = drawn;
    }

    /** Accumulates prepare-phase CPU time. */
    public static void notePrepareNanos(long nanos) {
        // Summed because a phase may be timed in several slices per frame; a long sum cannot
        // realistically overflow in one frame.
        prepareNanos += nanos;
    }

    /** Accumulates submit-phase CPU time. */
    public static void noteSubmitNanos(long nanos) {
        submitNanos += nanos;
    }

    // --- publication: copy the frame and update the EMA -------------------------

    private static void publish() {
        if (!framePending) {
            // nothing accumulated since the last publication
            return;
        }
        framePending = false;
        int d = 0;
        int g = 0;
        for (int l = 0; l < LAYER_COUNT; l++) {
            pubDraws[l] = draws[l];
            pubGroups[l] = groups[l];
            d += draws[l];
            g += groups[l];
        }
        pubDrawsTotal = d;
        pubGroupsTotal = g;
        pubSectionsVisited = sectionsVisited;
        pubSectionsDrawn = sectionsDrawn;
        pubPrepareNanos = prepareNanos;
        pubSubmitNanos = submitNanos;
        // Example with alpha 1/30: average 6 ms and a 9 ms frame gives 6 + 3/30 = 6.1 ms. A frame
        // of exactly 0 ns while the average is 0 keeps it unseeded.
        emaPrepareNanos = emaPrepareNanos <= 0.0
                ? prepareNanos : emaPrepareNanos + (prepareNanos - emaPrepareNanos) * EMA_ALPHA;
        emaSubmitNanos = emaSubmitNanos <= 0.0
                ? submitNanos : emaSubmitNanos + (submitNanos - emaSubmitNanos) * EMA_ALPHA;
        // Not atomic; safe only while publish runs on a single thread.
        pubFrames++;
    }

    // --- reader API ------------------------------------------------------------

    /** The last published frame's total section draw count (all layers). */
    public static int draws() {
        return pubDrawsTotal;
    }

    /** Section draws in the given layer in the last published frame. */
    public static int draws(int layer) {
        return layer >= 0 && layer < LAYER_COUNT ? pubDraws[layer] : 0;
    }

    /** Distinct render-state groups in the last published frame. */
    public static int drawGroups() {
        return pubGroupsTotal;
    }

    /** Name of the given render layer. */
    public static String layerName(int layer) {
        return layer >= 0 && layer < LAYER_COUNT ? LAYER_NAMES[layer] : "?";
    }

    /** Distinct render-state groups in the given layer in the last published frame. */
    public static int drawGroups(int layer) {
        return layer >= 0 && layer < LAYER_COUNT ? pubGroups[layer] : 0;
    }

    /** Sections visited in the last published frame. */
    public static int visibleSections() {
        return pubSectionsVisited;
    }

    /** Sections drawn in the last published frame. */
    public static int drawnSections() {
        return pubSectionsDrawn;
    }

    /** Last frame's prepare-phase CPU time, in ms. */
    public static double prepareMillis() {
        return pubPrepareNanos / 1.0e6;
    }

    /** Last frame's submit-phase CPU time, in ms. */
    public static double submitMillis() {
        return pubSubmitNanos / 1.0e6;
    }

    /** Last frame's prepare-phase CPU time, in nanoseconds. */
    public static long lastPrepareNanos() {
        return pubPrepareNanos;
    }

    /** Last frame's submit-phase CPU time, in nanoseconds. */
    public static long lastSubmitNanos() {
        return pubSubmitNanos;
    }

    /** EMA average of {@link #prepareMillis()}. */
    public static double prepareMillisAvg() {
        return emaPrepareNanos / 1.0e6;
    }

    /** EMA average of {@link #submitMillis()}. */
    public static double submitMillisAvg() {
        return emaSubmitNanos / 1.0e6;
    }

    /** Number of frames published so far. */
    public static long frames() {
        return pubFrames;
    }

    /**
     * Share of the frame time taken by the averaged submit phase, in percent. When
     * {@link PresentTimer} is engaged, its averaged swap and fence waits are subtracted from
     * {@code frameMillis} first. Returns 100% if the remaining budget does not exceed the submit
     * time, and 0% while there is no submit sample or no frame time.
     */
    public static double submitSharePercent(double frameMillis) {
        double submit = submitMillisAvg();
        // No submit sample yet, or a missing frame time, reads as 0% rather than dividing by zero.
        if (submit <= 0.0 || frameMillis <= 0.0) {
            return 0.0;
        }
        double budget = frameMillis;
        if (PresentTimer.engaged()) {
            // Swap and fence waits are time the CPU is not submitting, so they are taken out of
            // the denominator.
            budget -= PresentTimer.swapMillisAvg() + PresentTimer.fenceMillisAvg();
        }
        // Also covers a budget driven to zero or below by the subtraction, capping the share at
        // 100%.
        if (budget <= submit) {
            return 100.0;
        }
        return submit / budget * 100.0;
    }

    /** One descriptive line with the published draws, sections and averaged timings. */
    public static String summary() {
        // Before the first beginFrame the published fields are still zero, so a placeholder is
        // shown instead.
        if (!armed) {
            // no frame has been measured yet
            return "terrain spike: inactive";
        }
        return String.format("terrain spike: %d draws / %d groups (%s %d, %s %d, %s %d) \u00b7 %d/%d sections \u00b7 prepare %.2f ms \u00b7 submit %.2f ms",
                pubDrawsTotal,
                pubGroupsTotal,
                LAYER_NAMES[LAYER_SOLID], pubDraws[LAYER_SOLID],
                LAYER_NAMES[LAYER_CUTOUT], pubDraws[LAYER_CUTOUT],
                LAYER_NAMES[LAYER_TRANSLUCENT], pubDraws[LAYER_TRANSLUCENT],
                pubSectionsDrawn,
                pubSectionsVisited,
                prepareMillisAvg(),
                submitMillisAvg());
    }
}
