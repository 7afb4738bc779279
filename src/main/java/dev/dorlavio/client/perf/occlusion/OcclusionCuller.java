package dev.dorlavio.client.perf.occlusion;

/**
 * Voxel line-of-sight occlusion test for axis-aligned boxes.
 *
 * <p>Each queried AABB is inflated by {@link #INFLATE} blocks. If the camera lies inside the
 * inflated box it is visible. Otherwise a handful of feature points on the camera-facing faces
 * (plus the box centre) are traced from the camera with a 3D DDA; the box is visible as soon as
 * one trace reaches its target without hitting an opaque full cube.
 *
 * <p>Results are memoized in a {@link VisibilityCache}: clear traces mark their cells VISIBLE,
 * and small boxes whose every trace was blocked mark their still-unknown cells HIDDEN. Any
 * error during a query answers visible.
 */
public final class OcclusionCuller {

    /** AABB inflation applied before deriving feature points. */
    private static final double INFLATE = 0.5;
    /**
     * Also the trail capacity: each step records at most one cell, so trail holds MAX_STEPS cells.
     */
    private static final int MAX_STEPS = 1024;
    /** Boxes up to this many voxels are checked against, and written to, the cache. */
    private static final int MAX_PREPASS_VOXELS = 4096;

    /** Inset of feature points from the inflated faces. */
    private static final double FACE_EPSILON = 1.0e-4;

    private final VisibilityCache cache;
    private final OpacityProvider opacity;
    /**
     * Three ints per cell, reused across traces to avoid allocation.
     */
    private final int[] trail = new int[MAX_STEPS * 3];
    private int trailLength;

    /** Reused fixed-capacity feature-point pool (zero-alloc steady state). */
    private final double[] features = new double[16 * 3];
    /**
     * Maximum is 1 centre plus 5 points for each of three faces, exactly 16.
     */
    private int featureCount;

    public OcclusionCuller(VisibilityCache cache, OpacityProvider opacity) {
        this.cache = cache;
        this.opacity = opacity;
    }

    /** Start a pass at this viewpoint: re-anchors the cache around the camera and clears it. */
    public void beginPass(double camX, double camY, double camZ) {
        cache.resetTo(floor(camX), floor(camY), floor(camZ));
    }

    /** The cache's voxel reach. */
    public int reach() {
        return cache.reach();
    }

    /**
     * Whether the given AABB is visible from the camera. Answers {@code true} when the camera is
     * inside the inflated box, when any cached cell of a small box is VISIBLE, or when any
     * feature-point trace is clear; {@code false} when all cells of a small box are cached
     * HIDDEN or every trace was blocked.
     */
    public boolean isAabbVisible(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            double camX,
            double camY,
            double camZ
    ) {
        try {
            double minEx = minX - INFLATE;
            double minEy = minY - INFLATE;
            double minEz = minZ - INFLATE;
            double maxEx = maxX + INFLATE;
            double maxEy = maxY + INFLATE;
            double maxEz = maxZ + INFLATE;
            // camera inside the inflated volume: nothing can sit between eye and box.
            int sideX = classify(camX, minEx, maxEx);
            int sideY = classify(camY, minEy, maxEy);
            int sideZ = classify(camZ, minEz, maxEz);
            // Inflation by half a block means a camera touching the box edge also counts as
            // inside.
            if (sideX == 0 && sideY == 0 && sideZ == 0) return true;

            int minVx = floor(minEx);
            int minVy = floor(minEy);
            int minVz = floor(minEz);
            int maxVx = floor(maxEx);
            int maxVy = floor(maxEy);
            int maxVz = floor(maxEz);

            // Computed in long so a huge box cannot overflow int before the size check.
            long span = (long) (maxVx - minVx + 1) * (maxVy - minVy + 1) * (maxVz - minVz + 1);
            // Small boxes: any VISIBLE cell proves visibility, all-HIDDEN proves occlusion.
            if (span <= MAX_PREPASS_VOXELS) {
                boolean allHidden = true;
                for (int cx = minVx; cx <= maxVx; cx++) {
                    for (int cy = minVy; cy <= maxVy; cy++) {
                        for (int cz = minVz; cz <= maxVz; cz++) {
                            byte state = cache.get(cx, cy, cz);
                            if (state == VisibilityCache.VISIBLE) return true;
                            if (state != VisibilityCache.HIDDEN) {
                                allHidden = false;
                            }
                        }
                    }
                }
                // A box with every cell HIDDEN skips tracing; a single UNKNOWN cell forces the
                // traces.
                if (allHidden) return false;
            }

            buildFeaturePoints(minEx, minEy, minEz, maxEx, maxEy, maxEz, sideX, sideY, sideZ);

            for (int i = 0; i < featureCount; i++) {
                int f = i * 3;
                // The first clear trace wins; later points are not traced.
                if (traceClear(camX, camY, camZ, features[f], features[f + 1], features[f + 2])) return true;
            }
            // Every trace was blocked: record the small box as occluded.
            if (span <= MAX_PREPASS_VOXELS) {
                for (int cx = minVx; cx <= maxVx; cx++) {
                    for (int cy = minVy; cy <= maxVy; cy++) {
                        for (int cz = minVz; cz <= maxVz; cz++) {
                            // Only UNKNOWN cells are upgraded; VISIBLE cells keep their state.
                            if (cache.get(cx, cy, cz) == VisibilityCache.UNKNOWN) {
                                cache.set(cx, cy, cz, VisibilityCache.HIDDEN);
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Throwable throwable) {
            // Sampling must never hide geometry incorrectly or break rendering.
            return true;
        }
    }

    /**
     * Feature points for the inflated box: the box centre, and for each camera-facing side the
     * face centre plus its four corners, nudged inwards by {@link #FACE_EPSILON}. At most 16
     * points; the {@code >= length} guard in {@link #addFeature} is a safety net.
     */
    private void buildFeaturePoints(
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ,
            int sideX, int sideY, int sideZ) {
        featureCount = 0;
        double midX = (minX + maxX) * 0.5;
        double midY = (minY + maxY) * 0.5;
        double midZ = (minZ + maxZ) * 0.5;
        addFeature(midX, midY, midZ);
        if (sideX != 0) { // points on the camera-facing X face
            double faceX = sideX > 0 ? maxX - FACE_EPSILON : minX + FACE_EPSILON;
            addFeature(faceX, midY, midZ);
            addFeature(faceX, minY + FACE_EPSILON, minZ + FACE_EPSILON);
            addFeature(faceX, minY + FACE_EPSILON, maxZ - FACE_EPSILON);
            addFeature(faceX, maxY - FACE_EPSILON, minZ + FACE_EPSILON);
            addFeature(faceX, maxY - FACE_EPSILON, maxZ - FACE_EPSILON);
        }
        if (sideY != 0) {
            double faceY = sideY > 0 ? maxY - FACE_EPSILON : minY + FACE_EPSILON;
            addFeature(midX, faceY, midZ);
            addFeature(minX + FACE_EPSILON, faceY, minZ + FACE_EPSILON);
            addFeature(minX + FACE_EPSILON, faceY, maxZ - FACE_EPSILON);
            addFeature(maxX - FACE_EPSILON, faceY, minZ + FACE_EPSILON);
            addFeature(maxX - FACE_EPSILON, faceY, maxZ - FACE_EPSILON);
        }
        if (sideZ != 0) {
            double faceZ = sideZ > 0 ? maxZ - FACE_EPSILON : minZ + FACE_EPSILON;
            addFeature(midX, midY, faceZ);
            addFeature(minX + FACE_EPSILON, minY + FACE_EPSILON, faceZ);
            addFeature(minX + FACE_EPSILON, maxY - FACE_EPSILON, faceZ);
            addFeature(maxX - FACE_EPSILON, minY + FACE_EPSILON, faceZ);
            addFeature(maxX - FACE_EPSILON, maxY - FACE_EPSILON, faceZ);
        }
    }

    private void addFeature(double x, double y, double z) {
        int f = featureCount * 3;
        if (f + 2 >= features.length) return;
        features[f] = x;
        features[f + 1] = y;
        features[f + 2] = z;
        featureCount++;
    }

    /**
     * Amanatides-Woo voxel traversal from start to end. Records the traversed cells; on reaching
     * the target cell they and the target are marked VISIBLE. Returns {@code false} only when an
     * opaque full cube is hit; leaving the segment without reaching the target cell, or exhausting
     * the step budget, counts as clear. Blocked traces leave the cache untouched.
     */
    private boolean traceClear(double startX, double startY, double startZ, double endX, double endY, double endZ) {
        int x = floor(startX);
        int y = floor(startY);
        int z = floor(startZ);
        int endCellX = floor(endX);
        int endCellY = floor(endY);
        int endCellZ = floor(endZ);
        // Start and target in one cell: nothing can lie between.
        if (x == endCellX && y == endCellY && z == endCellZ) return true;

        double deltaX = endX - startX;
        double deltaY = endY - startY;
        double deltaZ = endZ - startZ;
        // Negated comparison also treats NaN deltas as clear.
        if (!(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ > 0.0)) return true;

        int stepX = deltaX > 0.0 ? 1 : deltaX < 0.0 ? -1 : 0;
        int stepY = deltaY > 0.0 ? 1 : deltaY < 0.0 ? -1 : 0;
        int stepZ = deltaZ > 0.0 ? 1 : deltaZ < 0.0 ? -1 : 0;
        double timeDeltaX;
        double timeDeltaY;
        double timeDeltaZ;
        double timeMaxX;
        double timeMaxY;
        double timeMaxZ;
        if (stepX != 0) {
            timeDeltaX = Math.abs(1.0 / deltaX);
            timeMaxX = boundary(startX, x, stepX, deltaX);
        } else {
            timeDeltaX = Double.POSITIVE_INFINITY;
            timeMaxX = Double.POSITIVE_INFINITY;
        }
        if (stepY != 0) {
            timeDeltaY = Math.abs(1.0 / deltaY);
            timeMaxY = boundary(startY, y, stepY, deltaY);
        } else {
            timeDeltaY = Double.POSITIVE_INFINITY;
            timeMaxY = Double.POSITIVE_INFINITY;
        }
        if (stepZ != 0) {
            timeDeltaZ = Math.abs(1.0 / deltaZ);
            timeMaxZ = boundary(startZ, z, stepZ, deltaZ);
        } else {
            timeDeltaZ = Double.POSITIVE_INFINITY;
            timeMaxZ = Double.POSITIVE_INFINITY;
        }

        trailLength = 0;
        for (int step = 0; step < MAX_STEPS; step++) {
            // Ties go to Z, then Y; only the step order at exact corners changes.
            if (timeMaxX < timeMaxY) {
                if (timeMaxX < timeMaxZ) {
                    x += stepX;
                    timeMaxX += timeDeltaX;
                } else {
                    z += stepZ;
                    timeMaxZ += timeDeltaZ;
                }
            } else if (timeMaxY < timeMaxZ) {
                y += stepY;
                timeMaxY += timeDeltaY;
            } else {
                z += stepZ;
                timeMaxZ += timeDeltaZ;
            }

            // The target cell is checked before opacity, so an opaque target block does not block
            // its own trace.
            if (x == endCellX && y == endCellY && z == endCellZ) {
                markTrailVisible();
                cache.set(endCellX, endCellY, endCellZ, VisibilityCache.VISIBLE);
                return true;
            }
            // Past the end of the segment without reaching the target cell: treat as clear.
            if (timeMaxX > 1.0 && timeMaxY > 1.0 && timeMaxZ > 1.0) return true;

            if (opacity.isOpaqueFullCube(x, y, z)) return false;

            int t = trailLength * 3;
            trail[t] = x;
            trail[t + 1] = y;
            trail[t + 2] = z;
            trailLength++;
        }
        return true; // trace budget exhausted: draw conservatively
    }

    /** Marks every recorded trail cell VISIBLE. */
    private void markTrailVisible() {
        for (int i = 0; i < trailLength; i++) {
            int t = i * 3;
            cache.set(trail[t], trail[t + 1], trail[t + 2], VisibilityCache.VISIBLE);
        }
    }

    private static double boundary(double start, int voxel, int step, double delta) {
        // Parametric time to the first cell edge: start 2.25 in cell 2, delta 4 gives (3 - 2.25) /
        // 4 = 0.1875.
        if (step > 0) return ((voxel + 1) - start) / delta;
        if (step < 0) return (voxel - start) / delta;
        return Double.POSITIVE_INFINITY;
    }

    /** -1 below, +1 above, 0 inside (boundaries inclusive). */
    private static int classify(double value, double min, double max) {
        if (value < min) return -1;
        if (value > max) return 1;
        return 0;
    }

    private static int floor(double value) {
        int cell = (int) value;
        // A plain cast rounds toward zero; this corrects negatives, e.g. -0.5 casts to 0 and
        // becomes -1.
        return value < cell ? cell - 1 : cell;
    }
}
