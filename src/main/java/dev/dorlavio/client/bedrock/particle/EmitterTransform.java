package dev.dorlavio.client.bedrock.particle;

/**
 * A mutable position + orientation sampled from an {@link EmitterAnchor}: translation plus a
 * row-major 3×3 rotation basis.
 */
public final class EmitterTransform {

    /** Emitter position, world/block space. */
    public double x, y, z;

    // Row-major rotation basis rows: world = basis · local.
    private final double[] basis = new double[9];

    // True while the basis is identity — lets rotate/unrotate skip the math.
    private boolean identity = true;

    public EmitterTransform() {
        // The basis array starts out all zeros, so identity must be filled in before any rotate.
        identity();
    }

    public void identity() {
        basis[0] = 1; basis[1] = 0; basis[2] = 0;
        basis[3] = 0; basis[4] = 1; basis[5] = 0;
        basis[6] = 0; basis[7] = 0; basis[8] = 1;
        identity = true;
    }

    /** Set the translation; the orientation is untouched. */
    public EmitterTransform setPosition(double px, double py, double pz) {
        x = px;
        y = py;
        z = pz;
        return this;
    }

    /**
     * Set the rotation from a quaternion. A degenerate quaternion falls back to identity.
     */
    public EmitterTransform setRotation(double qx, double qy, double qz, double qw) {
        double lenSq = qx * qx + qy * qy + qz * qz + qw * qw;
        // If the squared length is at most 1e-12, the rotation becomes identity, which avoids
        // dividing by nearly zero below.
        if (lenSq <= 1.0e-12) {
            identity();
            return this;
        }
        // Scaling by 2/|q|² lets a quaternion that is not unit length still give a pure rotation.
        // For example, (0,0,0,2) gives s = 0.5 and yields identity.
        double s = 2.0 / lenSq; // fold the normalisation into the products
        double xx = qx * qx * s, yy = qy * qy * s, zz = qz * qz * s;
        double xy = qx * qy * s, xz = qx * qz * s, yz = qy * qz * s;
        double wx = qw * qx * s, wy = qw * qy * s, wz = qw * qz * s;
        basis[0] = 1 - (yy + zz); basis[1] = xy - wz;       basis[2] = xz + wy;
        basis[3] = xy + wz;       basis[4] = 1 - (xx + zz); basis[5] = yz - wx;
        basis[6] = xz - wy;       basis[7] = yz + wx;       basis[8] = 1 - (xx + yy);
        identity = false;
        return this;
    }

    /**
     * Set the rotation from Euler angles in <em>degrees</em>. Composition
     * {@code R = Rz · Ry · Rx}.
     */
    public EmitterTransform setRotationDegrees(double rx, double ry, double rz) {
        double ax = Math.toRadians(rx), ay = Math.toRadians(ry), az = Math.toRadians(rz);
        double sx = Math.sin(ax), cx = Math.cos(ax);
        double sy = Math.sin(ay), cy = Math.cos(ay);
        double sz = Math.sin(az), cz = Math.cos(az);
        // Rz·Ry·Rx expanded, so x is applied to a local vector first. Even zero angles clear the
        // identity flag, and later rotations then take the full matrix path.
        basis[0] = cz * cy;                  basis[1] = cz * sy * sx - sz * cx;   basis[2] = cz * sy * cx + sz * sx;
        basis[3] = sz * cy;                  basis[4] = sz * sy * sx + cz * cx;   basis[5] = sz * sy * cx - cz * sx;
        basis[6] = -sy;                      basis[7] = cy * sx;                  basis[8] = cy * cx;
        identity = false;
        return this;
    }

    /** Copy another transform's position and rotation into this one. */
    public void set(EmitterTransform other) {
        x = other.x;
        y = other.y;
        z = other.z;
        System.arraycopy(other.basis, 0, basis, 0, 9);
        identity = other.identity;
    }

    /** True when the orientation is the identity basis. */
    public boolean isIdentityRotation() {
        return identity;
    }

    /** Basis element: world = basis · local. {@code r} and {@code c} both in {@code [0, 2]}. */
    public double basis(int r, int c) {
        // Indices are not checked beyond the array bounds. For example, (0, 4) reads basis[4],
        // which is element (1, 1).
        return basis[r * 3 + c];
    }

    /** Rotate a vector into world space (no translation). Writes into a caller-owned {@code out}. */
    public void rotate(double vx, double vy, double vz, double[] out) {
        if (identity) {
            out[0] = vx;
            out[1] = vy;
            out[2] = vz;
            return;
        }
        out[0] = basis[0] * vx + basis[1] * vy + basis[2] * vz;
        out[1] = basis[3] * vx + basis[4] * vy + basis[5] * vz;
        out[2] = basis[6] * vx + basis[7] * vy + basis[8] * vz;
    }

    /** The inverse rotation (transpose) — world-space vectors into emitter-local space. */
    public void unrotate(double vx, double vy, double vz, double[] out) {
        if (identity) {
            out[0] = vx;
            out[1] = vy;
            out[2] = vz;
            return;
        }
        // Multiplying by the transpose inverts the rotation only because the basis is orthonormal,
        // which holds for both setters.
        out[0] = basis[0] * vx + basis[3] * vy + basis[6] * vz;
        out[1] = basis[1] * vx + basis[4] * vy + basis[7] * vz;
        out[2] = basis[2] * vx + basis[5] * vy + basis[8] * vz;
    }

    /** Emitter-local offset → world position: rotate, then translate to the emitter. */
    public void localToWorld(double lx, double ly, double lz, double[] out) {
        rotate(lx, ly, lz, out);
        out[0] += x;
        out[1] += y;
        out[2] += z;
    }

    /** World position → emitter-local offset (inverse of {@link #localToWorld}). */
    public void worldToLocal(double wx, double wy, double wz, double[] out) {
        unrotate(wx - x, wy - y, wz - z, out);
    }

    /**
     * Linearly interpolates the position between {@code from} and {@code to}; the rotation is
     * taken wholesale from {@code to}.
     */
    public void lerpOrigin(EmitterTransform from, EmitterTransform to, double t) {
        x = from.x + (to.x - from.x) * t;
        y = from.y + (to.y - from.y) * t;
        z = from.z + (to.z - from.z) * t;
        // The rotation is not interpolated. A midpoint t already has the end orientation.
        System.arraycopy(to.basis, 0, basis, 0, 9);
        identity = to.identity;
    }

    @Override
    public String toString() {
        return "EmitterTransform[" + x + ", " + y + ", " + z
                + (identity ? "" : ", rotated") + "]";
    }
}
