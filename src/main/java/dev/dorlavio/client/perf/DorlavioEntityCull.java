package dev.dorlavio.client.perf;

import dev.dorlavio.client.mixin.EntityRendererCullInvoker;
import dev.dorlavio.client.perf.occlusion.ClientLevelOpacity;
import dev.dorlavio.client.perf.occlusion.OcclusionCuller;
import dev.dorlavio.client.perf.occlusion.VisibilityCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Dorlavio-native entity occlusion culling. Runs a background worker that tests the
 * currently-loaded entities' culling boxes using our own {@link OcclusionCuller}, then
 * publishes a small immutable id set. {@link #isCulled(Entity)} is consulted on the
 * render thread, so each entity costs one hash lookup.
 * <p>
 * If the entityculling mod is loaded, the worker is never started.
 * The published id set is replaced wholesale, so lock-free readers never see a partial
 * update.
 */
public final class DorlavioEntityCull {

    private DorlavioEntityCull() {}

    /** Worker poll interval. */
    private static final long POLL_MILLIS = 10L;

    /**
     * Maximum age of published visibility results. The 10 ms poll still checks camera
     * movement and newly loaded levels immediately, while unchanged views no longer
     * rerun the entity scan every poll.
     */
    private static final long MAX_RESULT_AGE_NANOS = 100_000_000L;

    /** Range of the visibility cache and of the culling horizon. */
    private static final int TRACE_DISTANCE = 128;
    /** Renderer boxes wider than this are always rendered instead of ray-proven over terrain. */
    private static final double MAX_HITBOX_EDGE = 50.0;
    /** Safe bounds when a renderer reports a zero-sized or invalid culling box. */
    private static final double DEGENERATE_HALF = 2.0;

    /**
     * If a mod that owns entity visibility checks is present, this mod cedes the
     * field to it.
     */
    private static final boolean YIELD_TO_ENTITY_CULLING =
            FabricLoader.getInstance().isModLoaded("entityculling");

    /** Guards worker start/stop; {@link #culled} readers never take it. */
    private static final Object LOCK = new Object();

    /**
     * Replaced wholesale with a fresh immutable set, never mutated in place, so render-thread
     * readers see either the old or the new set without locking.
     */
    private static volatile CulledIds culled = CulledIds.EMPTY;
    /**
     * Identity of the current worker; a thread that finds it no longer equals itself exits its
     * loop, so a stopped worker cannot keep publishing.
     */
    private static volatile Thread worker;
    private static volatile boolean workerRunning;
    /** Forces an immediate pass on the next worker poll. */
    private static volatile boolean recomputeRequested = true;

    /**
     * Written by the render thread each frame and read by the worker; the three fields are read
     * separately, so a pass may mix coordinates from two frames, which only shifts the next
     * camera-moved check.
     */
    private static volatile double cameraX;
    private static volatile double cameraY;
    private static volatile double cameraZ;

    // Render-thread accounting for the debug overlay.
    private static int frameChecked;
    /**
     * Plain ints touched only on the render thread, from beginFrame and isCulled.
     */
    private static int frameCulled;
    private static int lastFrameChecked;
    private static int lastFrameCulled;

    // Worker-thread accounting of the last visibility pass.
    private static volatile long passNanos;
    private static volatile int passHidden;

    // Rendering-quality window accounting. This is aggregated by frame, not per
    // entity, so instrumentation cannot become its own render-thread cost.
    private static int windowFrames;
    /**
     * Window totals are longs because they add per-frame counts over an unbounded window until
     * resetWindow runs.
     */
    private static long windowChecked;
    private static long windowCulled;
    private static int windowCulledMaxPerFrame;
    private static long windowPassNanosMax;

    /** Render thread, once per frame, before any entity renders. */
    public static void beginFrame(Camera camera) {
        // Disabling the tweak stops the worker and zeroes the per-frame counters, so the overlay
        // shows zeros rather than stale values.
        if (!PerfTweaks.dorlavioEntityCull()) {
            if (workerRunning) {
                stop();
            }
            lastFrameChecked = 0;
            lastFrameCulled = 0;
            frameChecked = 0;
            frameCulled = 0;
            return;
        }
        // Snapshot the finished frame before resetting, so the accessors report the previous frame
        // while the current one counts.
        lastFrameChecked = frameChecked;
        lastFrameCulled = frameCulled;
        windowFrames++;
        windowChecked += frameChecked;
        windowCulled += frameCulled;
        if (frameCulled > windowCulledMaxPerFrame) {
            windowCulledMaxPerFrame = frameCulled;
        }
        // passNanos is written by the worker; read it once so the comparison and the stored
        // maximum use the same value.
        long pass = passNanos;
        if (pass > windowPassNanosMax) {
            windowPassNanosMax = pass;
        }
        frameChecked = 0;
        frameCulled = 0;
        try {
            Vec3 position = camera.position();
            cameraX = position.x;
            cameraY = position.y;
            cameraZ = position.z;
        } catch (Throwable ignored) {
            return; // no usable camera; the worker keeps the last camera position
        }
        // Started lazily from the first frame with a usable camera, so the worker never runs
        // before a camera position has been published.
        ensureWorker();
    }

    /** Renderer boundary: {@code true} means this entity can disappear from the frame. */
    public static boolean isCulled(Entity entity) {
        if (!PerfTweaks.dorlavioEntityCull()) {
            return false;
        }
        CulledIds ids = culled;
        // Only entities checked against a non-empty set count toward frameChecked.
        if (ids.isEmpty() || entity == null) {
            return false;
        }
        frameChecked++;
        if (ids.contains(entity.getId())) {
            frameCulled++;
            return true;
        }
        return false;
    }

    /** Render-thread view of the previous frame: entities that were checked. */
    public static int lastFrameChecked() {
        return lastFrameChecked;
    }

    /** Render-thread view of the previous frame: entity renders that were skipped. */
    public static int lastFrameCulled() {
        return lastFrameCulled;
    }

    /** Worker-thread view: duration of the last completed visibility pass. */
    public static long lastPassNanos() {
        return passNanos;
    }

    /** Worker-thread view: entities the last completed pass proved non-visible. */
    public static int lastPassHidden() {
        return passHidden;
    }

    /** Whether the worker is currently running (entity-cull mods earn a {@code false}). */
    public static boolean engaged() {
        return workerRunning;
    }

    public static int windowFrames() {
        return windowFrames;
    }

    public static long windowChecked() {
        return windowChecked;
    }

    public static long windowCulled() {
        return windowCulled;
    }

    public static int windowCulledMaxPerFrame() {
        return windowCulledMaxPerFrame;
    }

    public static long windowPassNanosMax() {
        return windowPassNanosMax;
    }

    public static void resetWindow() {
        windowFrames = 0;
        windowChecked = 0;
        windowCulled = 0;
        windowCulledMaxPerFrame = 0;
        windowPassNanosMax = 0;
    }

    /** Forces an immediate pass on the next worker poll. */
    public static void requestRecompute() {
        recomputeRequested = true;
    }

    private static void ensureWorker() {
        // Unsynchronized fast path; the check is repeated under LOCK so two frames cannot start
        // two workers.
        if (worker != null || YIELD_TO_ENTITY_CULLING) {
            return;
        }
        synchronized (LOCK) {
            if (worker != null) {
                return;
            }
            workerRunning = true;
            Thread thread = new Thread(DorlavioEntityCull::run, "Dorlavio EntityCull");
            thread.setDaemon(true);
            // Daemon at minimum priority, so it never keeps the JVM alive and yields to the render
            // thread.
            thread.setPriority(Thread.MIN_PRIORITY);
            // Assigned before start() so the new thread's loop condition sees itself as the
            // current worker.
            worker = thread;
            thread.start();
        }
    }

    private static void stop() {
        synchronized (LOCK) {
            workerRunning = false;
            Thread thread = worker;
            if (thread != null) {
                // Interrupt wakes the worker out of its sleep so it exits promptly rather than
                // after its next poll.
                thread.interrupt();
            }
            worker = null;
        }
        // Results are cleared outside the lock; a new pass cannot publish after this because the
        // old worker no longer matches the worker field.
        culled = CulledIds.EMPTY;
        passHidden = 0;
        recomputeRequested = true;
    }

    // ===== Worker thread ====================================================

    private static void run() {
        ClientLevelOpacity opacity = new ClientLevelOpacity();
        OcclusionCuller culler = null; // created lazily on the first pass
        List<Entity> candidates = new ArrayList<>();
        // Reused across passes and grown by pass(), which returns the possibly larger array to
        // keep.
        int[] hidden = new int[256];
        // NaN never equals any coordinate, so the first pass always counts as moved.
        double lastX = Double.NaN;
        double lastY = Double.NaN;
        double lastZ = Double.NaN;
        ClientLevel lastLevel = null;
        long lastPassAt = 0L;
        try {
            // Exits when stopped or when a newer worker has replaced this one.
            while (workerRunning && worker == Thread.currentThread()) {
                try {
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    return; // stop() woke us
                }
                if (!PerfTweaks.dorlavioEntityCull()) {
                    return;
                }
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft == null || !minecraft.isRunning()) {
                    return;
                }
                ClientLevel level = minecraft.level;
                if (level == null) {
                    culled = CulledIds.EMPTY;
                    passHidden = 0;
                    lastX = Double.NaN; // a new level always forces the next pass
                    lastLevel = null;
                    continue;
                }
                double camX = cameraX;
                double camY = cameraY;
                double camZ = cameraZ;
                long now = System.nanoTime();
                // Exact comparison is intended: any camera change at all triggers a pass.
                boolean moved = camX != lastX || camY != lastY || camZ != lastZ;
                // Example: with a pass at t=0 and an unmoved camera, the next pass runs at the
                // first poll at or after 100 ms.
                boolean aged = now - lastPassAt >= MAX_RESULT_AGE_NANOS;
                boolean forced = recomputeRequested || level != lastLevel;
                if (!moved && !aged && !forced) {
                    continue;
                }
                // Cleared before the pass, so a request made during the pass forces another pass.
                recomputeRequested = false;
                lastLevel = level;
                lastX = camX;
                lastY = camY;
                lastZ = camZ;
                lastPassAt = now;

                long started = System.nanoTime();
                try {
                    if (culler == null) {
                        culler = new OcclusionCuller(new VisibilityCache(TRACE_DISTANCE), opacity);
                    }
                    // The opacity source is bound to this level only for the duration of the pass
                    // and unbound in finally, so no level reference outlives it.
                    opacity.bind(level);
                    culler.beginPass(camX, camY, camZ);
                    hidden = pass(minecraft, level, culler, candidates, hidden, camX, camY, camZ);
                } catch (Throwable t) {
                    // A failing pass clears the published set but keeps the worker alive.
                    culled = CulledIds.EMPTY;
                    passHidden = 0;
                } finally {
                    opacity.bind(null);
                    candidates.clear();
                    passNanos = System.nanoTime() - started;
                }
            }
        } finally {
            // A replaced worker may still be alive after stop. Only the current
            // owner may publish "not running" and clear the results.
            boolean current;
            synchronized (LOCK) {
                current = worker == Thread.currentThread();
                if (current) {
                    worker = null;
                    workerRunning = false;
                }
            }
            if (current) {
                culled = CulledIds.EMPTY;
                passHidden = 0;
            }
        }
    }

    /** One full visibility pass over the loaded level's entities. */
    private static int[] pass(
            Minecraft minecraft, ClientLevel level, OcclusionCuller culler,
            List<Entity> candidates, int[] hidden, double camX, double camY, double camZ) {
        candidates.clear();
        // Copied into a list first so the pass iterates a snapshot rather than the level's live
        // collection.
        for (Entity entity : level.entitiesForRendering()) {
            candidates.add(entity);
        }
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        Entity cameraEntity = minecraft.getCameraEntity();
        Entity player = minecraft.player;
        // Entities farther than 128 blocks from the camera are never culled here.
        double horizonSq = 128.0 * 128.0;
        int count = 0;
        for (int i = 0, n = candidates.size(); i < n; i++) {
            Entity entity = candidates.get(i);
            try {
                if (!shouldCull(entity, minecraft, dispatcher, cameraEntity, player, culler, horizonSq, camX, camY, camZ)) {
                    continue;
                }
            } catch (Throwable t) {
                continue; // an entity that fails the check is simply rendered
            }
            // Doubles the buffer when full: 256, 512, 1024 and so on.
            if (count == hidden.length) {
                int[] grown = new int[hidden.length * 2];
                System.arraycopy(hidden, 0, grown, 0, hidden.length);
                hidden = grown;
            }
            hidden[count++] = entity.getId();
        }
        passHidden = count;
        // Published only after a complete pass, so readers never see a partial result.
        culled = CulledIds.of(hidden, count);
        return hidden;
    }

    private static boolean shouldCull(
            Entity entity, Minecraft minecraft, EntityRenderDispatcher dispatcher,
            Entity cameraEntity, Entity player, OcclusionCuller culler,
            double horizonSq, double camX, double camY, double camZ) {
        if (entity == null) {
            return false;
        }
        // Entities that have not ticked yet are never culled.
        if (entity.tickCount == 0) {
            // Culls only entities that have ticked at least once.
            return false;
        }
        // The viewer must never disappear from their own world.
        if (entity == player || entity == cameraEntity) {
            return false;
        }
        // Keep glowing entities visible through occluders.
        if (minecraft.shouldEntityAppearGlowing(entity)) {
            return false;
        }
        EntityRenderer<?, ?> entityRenderer = dispatcher.getRenderer(entity);
        if (entityRenderer == null) {
            return false;
        }
        AABB box = cullingBox(entityRenderer, entity);
        if (box == null || box.hasNaN()) {
            return false;
        }
        double midX = (box.minX + box.maxX) * 0.5;
        double midY = (box.minY + box.maxY) * 0.5;
        double midZ = (box.minZ + box.maxZ) * 0.5;
        double dx = midX - camX;
        double dy = midY - camY;
        double dz = midZ - camZ;
        // Distance is measured from the box centre, so an entity is skipped once its centre passes
        // 128 blocks, even if part of its box is closer.
        if (dx * dx + dy * dy + dz * dz > horizonSq) {
            return false;
        }
        // Oversized boxes are always rendered.
        double sizeX = box.maxX - box.minX;
        double sizeY = box.maxY - box.minY;
        double sizeZ = box.maxZ - box.minZ;
        if (sizeX > MAX_HITBOX_EDGE || sizeY > MAX_HITBOX_EDGE || sizeZ > MAX_HITBOX_EDGE) {
            return false;
        }
        // Respects the renderer's own opt-out from culling.
        if (!((EntityRendererCullInvoker) entityRenderer).dorlavio$affectedByCulling(entity)) {
            return false;
        }
        // Culled only when no part of the box is visible from the camera.
        return !culler.isAabbVisible(
                box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                camX, camY, camZ);
    }

    /**
     * The renderer's culling box, or a fixed box centred on the entity position when
     * the renderer reports a missing, NaN or zero-sized box.
     */
    private static AABB cullingBox(EntityRenderer<?, ?> renderer, Entity entity) {
        AABB box = ((EntityRendererCullInvoker) renderer).dorlavio$getBoundingBoxForCulling(entity);
        // getSize() averages the three edges, so only a box with all edges zero falls back; a flat
        // box with one non-zero edge is kept as is.
        if (box != null && !box.hasNaN() && box.getSize() != 0.0) {
            return box;
        }
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        return new AABB(
                x - DEGENERATE_HALF,
                y - DEGENERATE_HALF,
                z - DEGENERATE_HALF,
                x + DEGENERATE_HALF,
                y + DEGENERATE_HALF,
                z + DEGENERATE_HALF);
    }

    /**
     * Immutable open-addressed int set with multiplicative spreading and linear probing.
     * Empty slots hold -1; negative ids are never reported as contained.
     */
    private static final class CulledIds {
        /**
         * Zero-length table with mask -1; contains() returns before touching it because size is 0.
         */
        static final CulledIds EMPTY = new CulledIds(new int[0], 0);

        private final int[] table;
        private final int mask;
        private final int size;

        private CulledIds(int[] table, int size) {
            this.table = table;
            this.mask = table.length - 1;
            this.size = size;
        }

        /** Builds the published table from the first {@code count} entries of {@code ids}. */
        static CulledIds of(int[] ids, int count) {
            if (count == 0) {
                return EMPTY;
            }
            int capacity = 16;
            // Example: 20 ids need at least 40 slots, so capacity grows 16, 32, 64; the table
            // stays at most half full, so probing always reaches an empty slot.
            while (capacity < count * 2) {
                capacity <<= 1; // load factor <= 0.5
            }
            int[] table = new int[capacity];
            Arrays.fill(table, -1);
            int mask = capacity - 1;
            for (int i = 0; i < count; i++) {
                int id = ids[i];
                int slot = spread(id) & mask;
                // Stopping on an equal id keeps duplicate ids in a single slot.
                while (table[slot] != -1 && table[slot] != id) {
                    slot = (slot + 1) & mask;
                }
                table[slot] = id;
            }
            return new CulledIds(table, count);
        }

        boolean isEmpty() {
            return size == 0;
        }

        boolean contains(int id) {
            // Negative ids are rejected because -1 marks empty slots.
            if (size == 0 || id < 0) {
                return false;
            }
            int slot = spread(id) & mask;
            int probe;
            while ((probe = table[slot]) != -1) {
                if (probe == id) {
                    return true;
                }
                slot = (slot + 1) & mask;
            }
            return false;
        }

        private static int spread(int id) {
            // Multiplication wraps on overflow; xoring in the high half spreads those bits into
            // the masked low bits.
            int h = id * 0x9E3779B1;
            return (h ^ (h >>> 16)) & 0x7fffffff;
        }
    }
}
