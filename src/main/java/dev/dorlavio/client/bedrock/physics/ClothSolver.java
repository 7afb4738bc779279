package dev.dorlavio.client.bedrock.physics;

import java.util.Arrays;

/**
 * A stylized Verlet cloth solver for a fixed grid of points.
 *
 * <p>The top row is pinned to its rest position and every lower row is held to
 * the row above it by distance constraints. Bounded per-tick movement and
 * stretch keep the cloth from flying apart.</p>
 */
public final class ClothSolver {
    /** Fraction of carrier acceleration applied to the cloth, opposite to the carrier's motion sideways and vertically. */
    public static final double CARRIER_ACCEL = 0.60;
    /** Scale applied to the gravity input, pulling free points downward. */
    public static final double GRAVITY_ACCEL = 0.20;
    /** Scale applied to the wind input along the forward axis. */
    public static final double WIND_ACCEL = 0.25;
    /** Fabric cannot exceed this ratio of rest seam length after relaxation. */
    public static final double MAX_STRETCH = 1.06;
    /** Largest per-tick inertial displacement, as a fraction of the shortest rest link. */
    public static final double MAX_STEP_PER_LINK = 0.40;

    /**
     * Grid shape is fixed at construction; every packed array below is indexed as (row * cols +
     * col) * 3.
     */
    private final int rows;
    private final int cols;
    private final double[] rest;
    private final double[] pos;
    private final double[] prev;
    /**
     * Rest length to the left neighbour, per point; column 0 holds 0 because it has none.
     */
    private final double[] rowLen;
    /**
     * Rest length to the point above, per point; row 0 holds 0 because it has none.
     */
    private final double[] colLen;
    private final double maxStep;

    /**
     * @param rows grid rows, numbered top to bottom; the top row is pinned
     * @param cols grid columns
     * @param rest packed row-major {@code x,y,z} rest lattice
     */
    public ClothSolver(int rows, int cols, double[] rest) {
        if (rows < 2 || cols < 1) {
            throw new IllegalArgumentException("cloth needs at least 2 rows and 1 column");
        }
        if (rest.length != rows * cols * 3) {
            throw new IllegalArgumentException("cloth rest lattice must be rows*cols*3 long");
        }
        this.rows = rows;
        this.cols = cols;
        // The caller's array is cloned, so later changes to it do not move the lattice.
        this.rest = rest.clone();
        this.pos = rest.clone();
        this.prev = rest.clone();

        this.rowLen = new double[rows * cols];
        this.colLen = new double[rows * cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int here = index(r, c);
                // Link lengths are measured once from the rest lattice and never recomputed.
                rowLen[r * cols + c] = c == 0 ? 0 : distance(here, index(r, c - 1));
                colLen[r * cols + c] = r == 0 ? 0 : distance(here, index(r - 1, c));
            }
        }
        // Zero-length links, such as coincident rest points, are skipped so they cannot force the
        // step cap to zero.
        double shortest = Double.MAX_VALUE;
        for (int i = 0; i < rowLen.length; i++) {
            if (rowLen[i] > 1.0e-6) shortest = Math.min(shortest, rowLen[i]);
            if (colLen[i] > 1.0e-6) shortest = Math.min(shortest, colLen[i]);
        }
        // Example: shortest link 2.5 gives a step cap of 2.5 * 0.40 = 1.0 per tick; with no usable
        // links the cap falls back to 0.40.
        this.maxStep = (shortest == Double.MAX_VALUE ? 1.0 : shortest) * MAX_STEP_PER_LINK;
    }

    public int rows() { return rows; }
    public int cols() { return cols; }

    /** Current position of a point. Component: 0=X, 1=Y, 2=Z. */
    public double position(int row, int col, int component) {
        return pos[index(row, col) + component];
    }

    /** Current offset of a point from its rest position. Component: 0=X, 1=Y, 2=Z. */
    public double offset(int row, int col, int component) {
        int i = index(row, col) + component;
        return pos[i] - rest[i];
    }

    /** Rest coordinate for a component: 0=X, 1=Y, 2=Z. */
    public double rest(int row, int col, int component) {
        return rest[index(row, col) + component];
    }

    public void reset() {
        System.arraycopy(rest, 0, pos, 0, pos.length);
        System.arraycopy(rest, 0, prev, 0, prev.length);
    }

    /**
     * Advances one simulation tick.
     *
     * @param gravity downward pull; negative values are ignored
     * @param wind push along the forward axis
     * @param stiffness constraint relaxation strength, clamped to 0..1
     * @param damping fraction of velocity carried between ticks, clamped to 0..1
     * @param iterations relaxation passes, clamped to 1..8
     * @param accelFwd carrier acceleration forward(+)/back(-)
     * @param accelLeft carrier acceleration left(+)/right(-)
     * @param accelUp carrier acceleration up(+)/down(-)
     * @param body torso capsule in the same space as the rest lattice, or null
     */
    public void tick(double gravity, double wind, double stiffness, double damping,
            int iterations, double accelFwd, double accelLeft, double accelUp, Capsule body) {
        // Non-finite inputs fall back to these defaults before clamping, so NaN never reaches the
        // arrays.
        double damp = Math.clamp(SpringSolver.finite(damping, 0.85), 0.0, 1.0);
        double compliance = Math.clamp(SpringSolver.finite(stiffness, 0.5), 0.0, 1.0);
        int cycles = Math.clamp(iterations, 1, 8);
        // Carrier acceleration is applied negated on X and Y, so the cloth trails the carrier's
        // motion.
        double ax = -SpringSolver.finite(accelLeft, 0.0) * CARRIER_ACCEL;
        double ay = -SpringSolver.finite(accelUp, 0.0) * CARRIER_ACCEL
                - Math.max(SpringSolver.finite(gravity, 0.0), 0.0) * GRAVITY_ACCEL;
        // Forward acceleration and wind both push toward +Z, with no sign flip.
        double az = SpringSolver.finite(accelFwd, 0.0) * CARRIER_ACCEL
                + SpringSolver.finite(wind, 0.0) * WIND_ACCEL;

        // Starts after the first row: pinned points get no inertia.
        for (int i = cols * 3; i < pos.length; i += 3) {
            double x = pos[i];
            double y = pos[i + 1];
            double z = pos[i + 2];
            // Verlet velocity is the last displacement scaled by damping, plus this tick's
            // acceleration.
            double dx = (x - prev[i]) * damp + ax;
            double dy = (y - prev[i + 1]) * damp + ay;
            double dz = (z - prev[i + 2]) * damp + az;
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Caps the displacement length at maxStep while keeping its direction. Example: length
            // 3.0 with maxStep 1.0 scales each component by 1/3.
            if (length > maxStep && length > 1.0e-9) {
                double scale = maxStep / length;
                dx *= scale;
                dy *= scale;
                dz *= scale;
            }
            pos[i] = x + dx;
            pos[i + 1] = y + dy;
            pos[i + 2] = z + dz;
            prev[i] = x;
            prev[i + 1] = y;
            prev[i + 2] = z;
        }

        // Each pass re-pins the top row and re-applies collision, so relaxation cannot drag pinned
        // points or leave points inside the body.
        for (int pass = 0; pass < cycles; pass++) {
            relax(compliance);
            pin();
            if (body != null) collide(body);
        }
        // A final hard pass (full strength) holds every link to at most 6% over rest length,
        // whatever the stiffness.
        tighten();
        pin();
        if (body != null) collide(body);
        // If any coordinate became NaN or infinite, the whole cloth snaps back to rest.
        guard();
    }

    private void relax(double compliance) {
        for (int r = 0; r < rows; r++) {
            for (int c = 1; c < cols; c++) {
                // Within the top row both ends are pinned, so constrain moves neither point.
                constrain(index(r, c - 1), index(r, c), rowLen[r * cols + c], compliance, r == 0, r == 0);
            }
        }
        for (int r = 1; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // A link hanging from the top row moves only the lower point.
                constrain(index(r - 1, c), index(r, c), colLen[r * cols + c], compliance, r - 1 == 0, false);
            }
        }
    }

    private void tighten() {
        // Rows are processed top to bottom with vertical links first, so each row is limited
        // against an already limited row above it.
        for (int r = 1; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // The upper end is treated as fixed here, so stretch is removed by pulling the
                // lower point up toward it.
                limit(index(r - 1, c), index(r, c), colLen[r * cols + c] * MAX_STRETCH, true, false);
            }
            for (int c = 1; c < cols; c++) {
                limit(index(r, c - 1), index(r, c), rowLen[r * cols + c] * MAX_STRETCH, false, false);
            }
        }
    }

    private void limit(int a, int b, double maxLength, boolean pinA, boolean pinB) {
        double dx = pos[b] - pos[a];
        double dy = pos[b + 1] - pos[a + 1];
        double dz = pos[b + 2] - pos[a + 2];
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Only over-long links are corrected; shorter links and near-zero lengths are left alone.
        if (length <= maxLength || length < 1.0e-6) return;
        constrain(a, b, maxLength, 1.0, pinA, pinB);
    }

    private void constrain(int a, int b, double target, double compliance, boolean pinA, boolean pinB) {
        double dx = pos[b] - pos[a];
        double dy = pos[b + 1] - pos[a + 1];
        double dz = pos[b + 2] - pos[a + 2];
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0e-6) return;

        // Fraction of the link vector to remove. Example: length 12, target 10, compliance 0.5
        // gives (2/12) * 0.5 ≈ 0.083.
        double correction = (length - target) / length * compliance;
        // A pinned end takes no share and the other end takes all of it; two free ends split it
        // evenly.
        double shareA = pinA ? 0.0 : pinB ? 1.0 : 0.5;
        double shareB = pinB ? 0.0 : pinA ? 1.0 : 0.5;
        pos[a] += dx * correction * shareA;
        pos[a + 1] += dy * correction * shareA;
        pos[a + 2] += dz * correction * shareA;
        pos[b] -= dx * correction * shareB;
        pos[b + 1] -= dy * correction * shareB;
        pos[b + 2] -= dz * correction * shareB;
    }

    private void pin() {
        // Restores both pos and prev for the top row, so pinned points carry no velocity into the
        // next tick.
        System.arraycopy(rest, 0, pos, 0, cols * 3);
        System.arraycopy(rest, 0, prev, 0, cols * 3);
    }

    private void collide(Capsule body) {
        double r = Math.max(body.radius(), 0.0);
        if (r <= 0.0) return;
        for (int i = cols * 3; i < pos.length; i += 3) {
            // Nearest point on the capsule axis: the point's height clamped to the capsule's
            // vertical span.
            double y = Math.clamp(pos[i + 1], body.bottom(), body.top());
            double dx = pos[i] - body.x();
            double dz = pos[i + 2] - body.z();
            double dy = pos[i + 1] - y;
            double distanceSq = dx * dx + dy * dy + dz * dz;
            if (distanceSq >= r * r) continue;

            double distance = Math.sqrt(distanceSq);
            // A point lying on the axis has no push direction, so it is placed on the +Z surface.
            if (distance < 1.0e-6) {
                pos[i + 2] = body.z() + r;
            } else {
                // Moves the point out along its offset from the axis until it sits exactly on the
                // radius.
                double push = (r - distance) / distance;
                pos[i] += dx * push;
                pos[i + 1] += dy * push;
                pos[i + 2] += dz * push;
            }
        }
    }

    private void guard() {
        for (double value : pos) {
            if (!Double.isFinite(value)) {
                reset();
                return;
            }
        }
    }

    private double distance(int a, int b) {
        double dx = rest[b] - rest[a];
        double dy = rest[b + 1] - rest[a + 1];
        double dz = rest[b + 2] - rest[a + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private int index(int row, int col) {
        return (row * cols + col) * 3;
    }

    /** Vertical torso capsule: +X right, +Y up, +Z forward. */
    public record Capsule(double x, double z, double bottom, double top, double radius) {
        /** Default torso capsule. */
        public static final Capsule BODY = new Capsule(0.0, 0.0, 10.0, 24.0, 4.6);
    }

    @Override
    public String toString() {
        // Reports the largest raw position coordinate, not an offset from rest.
        return "ClothSolver[" + rows + "×" + cols + ", offset span "
                + Arrays.stream(pos).max().orElse(0.0) + "]";
    }
}
