package dev.dorlavio.client.perf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reflection bridge to Distant Horizons' render state. Resolves once via
 * {@code SharedApi -> IDhWorld -> IDhLevel -> RenderBufferHandler -> LodQuadTree}; any missing
 * class, method or field leaves the probe unavailable (with {@link #unavailableReason()}) instead
 * of crashing. Each {@link #sample(boolean)} sums the handler's buffer counters, the VBO count and
 * the quad tree's node and generation-set sizes over all loaded levels.
 *
 * <p>Measured samples feed the running series; samples taken while not measuring only count as
 * warmup and record the first warmup missing-generation reading. The {@code last*} values are
 * refreshed on every successful sample.
 */
public final class DistantHorizonsProbe {

    private static final String MOD_ID = "distanthorizons";
    private static final String C_SHARED_API = "com.seibel.distanthorizons.core.api.internal.SharedApi";
    private static final String C_WORLD = "com.seibel.distanthorizons.core.world.IDhWorld";
    private static final String C_LEVEL = "com.seibel.distanthorizons.core.level.IDhLevel";
    private static final String C_BUFFER_HANDLER =
            "com.seibel.distanthorizons.core.render.RenderBufferHandler";
    private static final String C_LOD_QUAD_TREE =
            "com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree";
    private static final String C_SORTED_ARRAY_SET =
            "com.seibel.distanthorizons.core.util.objects.SortedArraySet";
    private static final String C_LOD_BUFFER_CONTAINER =
            "com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer";

    /** Whether {@link #resolve()} has run; a non-null {@link #unavailableReason} means it failed. */
    private static boolean resolveAttempted;
    private static String unavailableReason;

    private static Method mGetWorld;
    private static Method mGetAllLoadedLevels;
    private static Method mGetLoadedLevelCount;
    private static Method mGetRenderBufferHandler;
    private static Method mNodeCount;
    private static Method mLeafNodeCount;
    private static Method mGetColumnRenderBuffers;
    private static Method mSetSize;
    private static Method mSetGet;
    private static Method mVboBufferCount;

    private static Field fLodQuadTree;
    private static Field fVisibleBufferCount;
    private static Field fCulledBufferCount;
    private static Field fShadowVisibleBufferCount;
    private static Field fShadowCulledBufferCount;
    private static Field fMissingGenerationPosSet;
    private static Field fQueuedGenerationPosSet;
    private static Field fBlockRenderDistanceDiameter;

    // totals and last values of the measured samples
    private static long samples;
    private static long sampleErrors;
    /** Measured samples where a VBO walk failed, so the VBO count is unknown. */
    private static long vboWalkTears;
    private static int levels;
    private static int blockRenderDistanceDiameter;

    /** One series: running count/sum/min/max. */
    private static final class Series {
        private long count;
        private long sum;
        /**
         * The sentinels make the first add set both min and max; the accessors hide them while
         * count is 0.
         */
        private long min = Long.MAX_VALUE;
        private long max = Long.MIN_VALUE;

        void add(long v) {
            count++;
            sum += v;
            if (v < min) min = v;
            if (v > max) max = v;
        }

        /**
         * An empty series averages 0.0 instead of dividing by zero.
         */
        double avg() { return count == 0 ? 0.0 : (double) sum / count; }

        /** 0 when nothing was sampled. */
        long min() { return count == 0 ? 0 : min; }

        long max() { return count == 0 ? 0 : max; }
    }

    // quad-tree node count, summed over loaded levels
    private static final Series NODE_COUNT = new Series();

    // quad-tree leaf node count, summed over loaded levels
    private static final Series LEAF_NODE_COUNT = new Series();

    // visibleBufferCount / culledBufferCount: RenderBufferHandler's private per-frame cull counters
    private static final Series VISIBLE_BUFFERS = new Series();
    private static final Series CULLED_BUFFERS = new Series();

    /** Sum of vboBufferCount over the column render buffers of all loaded levels. */
    private static final Series VBO_COUNT = new Series();

    // shadowVisibleBufferCount / shadowCulledBufferCount: the shadow-pass counterparts
    private static final Series SHADOW_VISIBLE_BUFFERS = new Series();
    private static final Series SHADOW_CULLED_BUFFERS = new Series();

    // sizes of the quad tree's missingGenerationPosSet / queuedGenerationPosSet
    private static final Series MISSING_GENERATION = new Series();
    private static final Series QUEUED_GENERATION = new Series();
    private static long missingGenerationLast;
    private static long queuedGenerationLast;

    /**
     * Warmup bookkeeping: samples taken while not measuring, and the missing-generation size of
     * the first of them.
     */
    private static long warmupSamples;
    private static long warmupMissingGenerationFirst;
    private static boolean warmupFirstSeen;

    private DistantHorizonsProbe() {}

    public static boolean present() {
        return FabricLoader.getInstance().isModLoaded(MOD_ID);
    }

    /** DH version string, or {@code "?"} when the mod isn't loaded. */
    public static String version() {
        return FabricLoader.getInstance()
                .getModContainer(MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    /** Why the reflective bridge didn't resolve (exception type and message), once tried. */
    public static String unavailableReason() {
        return unavailableReason;
    }

    /**
     * Reads the counters of every loaded level. With {@code measuring} the sums go into the
     * series; otherwise the call only counts as a warmup sample. Refreshes the {@code last*}
     * values either way. Any reflective failure is counted in {@link #sampleErrors()}.
     */
    public static void sample(boolean measuring) {
        if (!present() || !resolve()) return;
        try {
            Object world = mGetWorld.invoke(null);
            if (world == null) return; // not in a world
            int levelCount = (Integer) mGetLoadedLevelCount.invoke(world);
            long nodes = 0;
            long leaves = 0;
            long visible = 0;
            long culled = 0;
            long shadowVisible = 0;
            long shadowCulled = 0;
            long missing = 0;
            long queued = 0;
            long vbos = 0;
            int diameter = 0;
            Iterable<?> allLevels = (Iterable<?>) mGetAllLoadedLevels.invoke(world);
            if (allLevels != null) {
                for (Object level : allLevels) {
                    if (level == null) continue;
                    Object handler = mGetRenderBufferHandler.invoke(level);
                    if (handler == null) continue;
                    visible += fVisibleBufferCount.getInt(handler);
                    culled += fCulledBufferCount.getInt(handler);
                    long levelVbos = vboCount(handler);
                    // A failed walk pins the VBO total at -1 for the rest of this sample, so the
                    // whole sample's VBO count is dropped rather than undercounted.
                    if (levelVbos < 0) vbos = -1; // unknown for this level — later levels can't restore it
                    else if (vbos >= 0) vbos += levelVbos;
                    shadowVisible += fShadowVisibleBufferCount.getInt(handler);
                    shadowCulled += fShadowCulledBufferCount.getInt(handler);
                    Object tree = fLodQuadTree.get(handler);
                    // Without a quad tree the level still contributes its buffer counters, but
                    // adds nothing to nodes, leaves, generation sets or diameter.
                    if (tree == null) continue;
                    // nodeCount and leafNodeCount return int and are unboxed per level, then
                    // widened into long sums so many levels cannot overflow.
                    nodes += (int) mNodeCount.invoke(tree);
                    leaves += (int) mLeafNodeCount.invoke(tree);
                    missing += setSize(fMissingGenerationPosSet.get(tree));
                    queued += setSize(fQueuedGenerationPosSet.get(tree));
                    diameter += fBlockRenderDistanceDiameter.getInt(tree);
                }
            }
            // The last values are set before the measuring branch, so warmup samples refresh them
            // too.
            missingGenerationLast = missing;
            queuedGenerationLast = queued;
            if (measuring) {
                samples++;
                // Levels and diameter keep only the latest measured sample, not a series.
                levels = levelCount;
                blockRenderDistanceDiameter = diameter;
                NODE_COUNT.add(nodes);
                LEAF_NODE_COUNT.add(leaves);
                VISIBLE_BUFFERS.add(visible);
                CULLED_BUFFERS.add(culled);
                SHADOW_VISIBLE_BUFFERS.add(shadowVisible);
                SHADOW_CULLED_BUFFERS.add(shadowCulled);
                MISSING_GENERATION.add(missing);
                QUEUED_GENERATION.add(queued);
                // A sample with an unknown VBO count still feeds every other series, so VBO_COUNT
                // can hold fewer entries than samples.
                if (vbos >= 0) {
                    VBO_COUNT.add(vbos);
                } else {
                    vboWalkTears++;
                }
            } else {
                warmupSamples++;
                // Only the first warmup sample's missing size is kept, and later warmup samples
                // never overwrite it.
                if (!warmupFirstSeen) {
                    warmupFirstSeen = true;
                    warmupMissingGenerationFirst = missing;
                }
            }
        } catch (Throwable t) {
            sampleErrors++;
        }
    }

    /**
     * Sums {@code vboBufferCount()} over the handler's column render buffers, walking the set by
     * index. Returns 0 when there is no set and -1 when the walk throws.
     */
    private static long vboCount(Object handler) {
        try {
            Object set = mGetColumnRenderBuffers.invoke(handler);
            if (set == null) return 0;
            // The set is read through size and get(int) by index, not through an iterator.
            int size = (int) mSetSize.invoke(set);
            long sum = 0;
            for (int i = 0; i < size; i++) {
                Object container = mSetGet.invoke(set, i);
                if (container != null) {
                    sum += (int) mVboBufferCount.invoke(container);
                }
            }
            return sum;
        } catch (Throwable t) {
            // -1 marks a failed walk; an absent set reads 0, so it is still summed.
            return -1;
        }
    }

    /** Size of a generation-position set; anything that isn't a {@link Set} reads 0. */
    private static int setSize(Object maybeSet) {
        return maybeSet instanceof Set<?> set ? set.size() : 0;
    }

    /** Resolve the reflective bridge once; false = unavailable (DH absent, classes drifted). */
    private static boolean resolve() {
        // After the first attempt, success or failure is cached, so a failed resolve is never
        // retried.
        if (resolveAttempted) return unavailableReason == null;
        resolveAttempted = true;
        try {
            ClassLoader cl = DistantHorizonsProbe.class.getClassLoader();
            // Passing false to Class.forName skips static initialisers, so probing does not start
            // DH's own setup.
            Class<?> sharedApi = Class.forName(C_SHARED_API, false, cl);
            Class<?> world = Class.forName(C_WORLD, false, cl);
            Class<?> level = Class.forName(C_LEVEL, false, cl);
            Class<?> bufferHandler = Class.forName(C_BUFFER_HANDLER, false, cl);
            Class<?> quadTree = Class.forName(C_LOD_QUAD_TREE, false, cl);
            Class<?> sortedArraySet = Class.forName(C_SORTED_ARRAY_SET, false, cl);
            Class<?> bufferContainer = Class.forName(C_LOD_BUFFER_CONTAINER, false, cl);

            mGetWorld = sharedApi.getMethod("getAbstractDhWorld");
            mGetAllLoadedLevels = world.getMethod("getAllLoadedLevels");
            mGetLoadedLevelCount = world.getMethod("getLoadedLevelCount");
            mGetRenderBufferHandler = level.getMethod("getRenderBufferHandler");
            mNodeCount = quadTree.getMethod("nodeCount");
            mLeafNodeCount = quadTree.getMethod("leafNodeCount");
            mGetColumnRenderBuffers = bufferHandler.getMethod("getColumnRenderBuffers");
            mSetSize = sortedArraySet.getMethod("size");
            mSetGet = sortedArraySet.getMethod("get", int.class);
            mVboBufferCount = bufferContainer.getMethod("vboBufferCount");

            // These two are looked up with getField, so they must be public; the counters below
            // are private and need privateField.
            fLodQuadTree = bufferHandler.getField("lodQuadTree");
            fBlockRenderDistanceDiameter = quadTree.getField("blockRenderDistanceDiameter");
            // private counters, made accessible
            fVisibleBufferCount = privateField(bufferHandler, "visibleBufferCount");
            fCulledBufferCount = privateField(bufferHandler, "culledBufferCount");
            fShadowVisibleBufferCount = privateField(bufferHandler, "shadowVisibleBufferCount");
            fShadowCulledBufferCount = privateField(bufferHandler, "shadowCulledBufferCount");
            fMissingGenerationPosSet = privateField(quadTree, "missingGenerationPosSet");
            fQueuedGenerationPosSet = privateField(quadTree, "queuedGenerationPosSet");
            return true;
        } catch (Throwable t) {
            // An empty message is left out, giving for example "ClassNotFoundException" on its
            // own.
            unavailableReason = t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Uses getDeclaredField, which finds only fields declared on owner itself, not inherited ones.
     */
    private static Field privateField(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Measured samples taken so far. */
    public static long samples() { return samples; }

    public static long sampleErrors() { return sampleErrors; }

    /** Loaded-level count at the last measured sample. */
    public static int levels() { return levels; }

    /** Sum of {@code LodQuadTree.blockRenderDistanceDiameter} over levels at the last measured sample. */
    public static int blockRenderDistanceDiameter() { return blockRenderDistanceDiameter; }

    /** Mean quad-tree node count over the measured samples. */
    public static double lodNodeCountAvg() { return NODE_COUNT.avg(); }

    /** Lowest/highest measured quad-tree node count (0 if never sampled). */
    public static long lodNodeCountMin() { return NODE_COUNT.min(); }

    public static long lodNodeCountMax() { return NODE_COUNT.max(); }

    /** Mean leaf node count over the measured samples. */
    public static double lodLeafNodeCountAvg() { return LEAF_NODE_COUNT.avg(); }

    /** Lowest/highest measured leaf node count (0 if never sampled). */
    public static long lodLeafNodeCountMin() { return LEAF_NODE_COUNT.min(); }

    public static long lodLeafNodeCountMax() { return LEAF_NODE_COUNT.max(); }

    /** Mean visible-buffer count over the measured samples. */
    public static double visibleBufferAvg() { return VISIBLE_BUFFERS.avg(); }

    /** Lowest/highest measured visible-buffer count (0 if never sampled). */
    public static long visibleBufferMin() { return VISIBLE_BUFFERS.min(); }

    public static long visibleBufferMax() { return VISIBLE_BUFFERS.max(); }

    /** Mean VBO count over the measured samples whose walk succeeded. */
    public static double vboCountAvg() { return VBO_COUNT.avg(); }

    /** Measured samples where a VBO walk failed and the VBO count was left out. */
    public static long vboWalkTears() { return vboWalkTears; }

    /** Lowest/highest measured VBO count, summed across loaded levels (0 if never sampled). */
    public static long vboCountMin() { return VBO_COUNT.min(); }

    public static long vboCountMax() { return VBO_COUNT.max(); }

    /** Mean culled-buffer count over the measured samples. */
    public static double culledBufferAvg() { return CULLED_BUFFERS.avg(); }

    /** Mean shadow-pass visible-buffer count over the measured samples. */
    public static double shadowVisibleBufferAvg() { return SHADOW_VISIBLE_BUFFERS.avg(); }

    /** Mean shadow-pass culled-buffer count over the measured samples. */
    public static double shadowCulledBufferAvg() { return SHADOW_CULLED_BUFFERS.avg(); }

    /** Mean {@code missingGenerationPosSet} size over the measured samples. */
    public static double missingGenerationPosAvg() { return MISSING_GENERATION.avg(); }

    /** Largest measured {@code missingGenerationPosSet} size (0 if never sampled). */
    public static long missingGenerationPosMax() { return MISSING_GENERATION.max(); }

    /** Missing-position size at the last sample, measured or not. */
    public static long missingGenerationPosLast() { return missingGenerationLast; }

    /** Mean {@code queuedGenerationPosSet} size over the measured samples. */
    public static double queuedGenerationPosAvg() { return QUEUED_GENERATION.avg(); }

    /** Largest measured {@code queuedGenerationPosSet} size (0 if never sampled). */
    public static long queuedGenerationPosMax() { return QUEUED_GENERATION.max(); }

    /** Queued-position size at the last sample, measured or not. */
    public static long queuedGenerationPosLast() { return queuedGenerationLast; }

    /** Samples taken while not measuring. */
    public static long warmupSamples() { return warmupSamples; }

    /** Missing-position size at the first warmup sample (0 if there was none). */
    public static long warmupMissingGenerationPosFirst() { return warmupMissingGenerationFirst; }
}
