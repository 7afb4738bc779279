package dev.dorlavio.client.emotes.mesh;

import dev.dorlavio.client.emotes.rig.Rig;
import dev.dorlavio.client.emotes.rig.RigPose;

/**
 * Deforms a rest-pose {@link CMesh} by a {@link RigPose}. Builds one affine transform per bone
 * (Euler rotation and scale about the bone's pivot plus a positional offset, chained onto the parent
 * bone), then linear-blend-skins each vertex with up to four weighted bones.
 *
 * <p>Each bone matrix stores only the three rows of a 3×4 affine map, with the scale folded into the
 * rotation columns. Output buffers are reused across {@link #skin} calls.
 */
public final class MeshSkinner {

    /** Floats per bone matrix: 3 rows × 4 columns. */
    private static final int MATRIX_STRIDE = 12;

    private final CMesh mesh;

    /** The {@link Rig#COUNT} bone matrices, row-major, with bottom row {@code 0 0 0 1} implied. */
    private final float[] matrices = new float[Rig.COUNT * MATRIX_STRIDE];

    /** Skinned, object-space positions: {@code vertexCount × 3}. Reused between calls. */
    private final float[] positions;
    /** Skinned, renormalised normals: {@code vertexCount × 3}. Reused between calls. */
    private final float[] normals;

    /**
     * Buffers are sized from the mesh once, so one skinner serves only this mesh; restPose fills
     * them so reads before the first skin see identity-bone rest geometry.
     */
    public MeshSkinner(CMesh mesh) {
        this.mesh = mesh;
        this.positions = new float[mesh.vertexCount() * 3];
        this.normals = new float[mesh.vertexCount() * 3];
        restPose();
    }

    public CMesh mesh() {
        return mesh;
    }

    /** Skinned object-space positions — overwritten by the next {@link #skin} call. */
    public float[] positions() {
        return positions;
    }

    /** Skinned object-space normals — overwritten by the next {@link #skin} call. */
    public float[] normals() {
        return normals;
    }

    /** Copies bone {@code bone}'s {@link #MATRIX_STRIDE}-float matrix (rows 0–2) into {@code out}. */
    public void boneMatrix(int bone, float[] out) {
        // No bounds check: bone must be in 0..Rig.COUNT-1 and out must hold at least 12 floats.
        System.arraycopy(matrices, bone * MATRIX_STRIDE, out, 0, MATRIX_STRIDE);
    }

    /** Transforms point {@code (x,y,z)} (w=1) by bone {@code bone}'s affine transform. */
    public void transform(int bone, float x, float y, float z, float[] out) {
        // Reads the matrices from the last skin call, or identity before any call.
        int o = bone * MATRIX_STRIDE;
        out[0] = matrices[o] * x + matrices[o + 1] * y + matrices[o + 2] * z + matrices[o + 3];
        out[1] = matrices[o + 4] * x + matrices[o + 5] * y + matrices[o + 6] * z + matrices[o + 7];
        out[2] = matrices[o + 8] * x + matrices[o + 9] * y + matrices[o + 10] * z + matrices[o + 11];
    }

    /** Identity bone matrices + the mesh's rest geometry. */
    private void restPose() {
        // Only the diagonal is set because the array starts zeroed; this relies on running once,
        // from the constructor.
        for (int b = 0; b < Rig.COUNT; b++) {
            int o = b * MATRIX_STRIDE;
            matrices[o] = 1;
            matrices[o + 5] = 1;
            matrices[o + 10] = 1;
        }
        // Copy lengths come from this skinner's buffers, so the mesh arrays must hold at least
        // vertexCount × 3 floats.
        System.arraycopy(mesh.positions(), 0, positions, 0, positions.length);
        System.arraycopy(mesh.normals(), 0, normals, 0, normals.length);
    }

    /**
     * Deforms the mesh by {@code pose}: builds each bone's matrix (parent first), then
     * linear-blend-skins every vertex into {@link #positions} / {@link #normals}.
     */
    public void skin(RigPose pose) {
        // Order matters: apply reads the matrices just built, so skinning before building would
        // use the previous pose.
        buildMatrices(pose);
        apply();
    }

    private void buildMatrices(RigPose pose) {
        // Bones are built in index order and a child reads its parent's finished world matrix, so
        // every Rig.PARENT entry must be smaller than its own index.
        for (int b = 0; b < Rig.COUNT; b++) {
            int o = b * MATRIX_STRIDE;

            // Rotation rows R = Rz(rz)·Ry(ry)·Rx(rx), then scaled per column (R·S).
            float rx = pose.rot[b * 3], ry = pose.rot[b * 3 + 1], rz = pose.rot[b * 3 + 2];
            float cx = (float) Math.cos(rx), sx = (float) Math.sin(rx);
            float cy = (float) Math.cos(ry), sy = (float) Math.sin(ry);
            float cz = (float) Math.cos(rz), sz = (float) Math.sin(rz);
            // Composite of Rz·Ry·Rx written out element by element; with all angles 0 this is the
            // identity.
            float a00 = cz * cy,                a01 = cz * sy * sx - sz * cx, a02 = cz * sy * cx + sz * sx;
            float a10 = sz * cy,                a11 = sz * sy * sx + cz * cx, a12 = sz * sy * cx - cz * sx;
            float a20 = -sy,                    a21 = cy * sx,                a22 = cy * cx;
            float s0 = pose.scale[b * 3], s1 = pose.scale[b * 3 + 1], s2 = pose.scale[b * 3 + 2];
            // Scale is applied to columns, so R·S scales along the bone's local axes before
            // rotating. A zero scale collapses that axis, and apply then falls back to an up
            // normal.
            a00 *= s0; a10 *= s0; a20 *= s0;   // column 0 ×sx
            a01 *= s1; a11 *= s1; a21 *= s1;   // column 1 ×sy
            a02 *= s2; a12 *= s2; a22 *= s2;   // column 2 ×sz

            // Translation: T(p + offset) · R · S · T(−p), i.e. rotate and scale about the pivot, then offset.
            float px = Rig.PIVOT[b][0], py = Rig.PIVOT[b][1], pz = Rig.PIVOT[b][2];
            // t = p + loc − R·S·p keeps the pivot fixed; e.g. with no rotation, scale 2 and pivot
            // y 12, ty = 12 − 24 = −12, so y 12 maps to 12 again.
            float tx = px + pose.loc[b * 3]     - (a00 * px + a01 * py + a02 * pz);
            float ty = py + pose.loc[b * 3 + 1] - (a10 * px + a11 * py + a12 * pz);
            float tz = pz + pose.loc[b * 3 + 2] - (a20 * px + a21 * py + a22 * pz);

            int parent = Rig.PARENT[b];
            // A negative parent index marks a root bone.
            if (parent < 0) {                  // root: world = local
                matrices[o] = a00;  matrices[o + 1] = a01;  matrices[o + 2] = a02;  matrices[o + 3] = tx;
                matrices[o + 4] = a10;  matrices[o + 5] = a11;  matrices[o + 6] = a12;  matrices[o + 7] = ty;
                matrices[o + 8] = a20;  matrices[o + 9] = a21;  matrices[o + 10] = a22; matrices[o + 11] = tz;
            } else {                           // world_b = world_parent · local_b   (parent must precede b)
                int p = parent * MATRIX_STRIDE;
                float p00 = matrices[p], p01 = matrices[p + 1], p02 = matrices[p + 2], p03 = matrices[p + 3];
                float p10 = matrices[p + 4], p11 = matrices[p + 5], p12 = matrices[p + 6], p13 = matrices[p + 7];
                float p20 = matrices[p + 8], p21 = matrices[p + 9], p22 = matrices[p + 10], p23 = matrices[p + 11];
                // rotation rows: R_p · R_local
                matrices[o]     = p00 * a00 + p01 * a10 + p02 * a20;
                matrices[o + 1] = p00 * a01 + p01 * a11 + p02 * a21;
                matrices[o + 2] = p00 * a02 + p01 * a12 + p02 * a22;
                matrices[o + 4] = p10 * a00 + p11 * a10 + p12 * a20;
                matrices[o + 5] = p10 * a01 + p11 * a11 + p12 * a21;
                matrices[o + 6] = p10 * a02 + p11 * a12 + p12 * a22;
                matrices[o + 8] = p20 * a00 + p21 * a10 + p22 * a20;
                matrices[o + 9] = p20 * a01 + p21 * a11 + p22 * a21;
                matrices[o + 10] = p20 * a02 + p21 * a12 + p22 * a22;
                // translation: R_p · t_local + t_p
                matrices[o + 3]  = p00 * tx + p01 * ty + p02 * tz + p03;
                matrices[o + 7]  = p10 * tx + p11 * ty + p12 * tz + p13;
                matrices[o + 11] = p20 * tx + p21 * ty + p22 * tz + p23;
            }
        }
    }

    /** Linear-blend-skins every vertex from the built bone matrices; allocation-free. */
    private void apply() {
        float[] src = mesh.positions();
        float[] srcN = mesh.normals();
        int[] bones = mesh.boneIndices();
        float[] weights = mesh.boneWeights();
        int count = mesh.vertexCount();
        // Each vertex owns four bone/weight slots at v × 4; the weights are used as given, not
        // renormalised.
        for (int v = 0; v < count; v++) {
            float x = src[v * 3], y = src[v * 3 + 1], z = src[v * 3 + 2];
            float nx = srcN[v * 3], ny = srcN[v * 3 + 1], nz = srcN[v * 3 + 2];
            float ox = 0, oy = 0, oz = 0, onx = 0, ony = 0, onz = 0;
            int base = v * 4;
            for (int k = 0; k < 4; k++) {
                int b = bones[base + k];
                // A negative bone index marks an empty slot.
                if (b < 0) continue;
                float w = weights[base + k];
                // Zero-weight slots are skipped to save the matrix work.
                if (w == 0) continue;
                int o = b * MATRIX_STRIDE;
                ox += w * (matrices[o] * x + matrices[o + 1] * y + matrices[o + 2] * z + matrices[o + 3]);
                oy += w * (matrices[o + 4] * x + matrices[o + 5] * y + matrices[o + 6] * z + matrices[o + 7]);
                oz += w * (matrices[o + 8] * x + matrices[o + 9] * y + matrices[o + 10] * z + matrices[o + 11]);
                // Normals use the linear 3×3 part only, renormalised below.
                onx += w * (matrices[o] * nx + matrices[o + 1] * ny + matrices[o + 2] * nz);
                ony += w * (matrices[o + 4] * nx + matrices[o + 5] * ny + matrices[o + 6] * nz);
                onz += w * (matrices[o + 8] * nx + matrices[o + 9] * ny + matrices[o + 10] * nz);
            }
            positions[v * 3] = ox;
            positions[v * 3 + 1] = oy;
            positions[v * 3 + 2] = oz;
            float len = (float) Math.sqrt(onx * onx + ony * ony + onz * onz);
            // A degenerate normal, such as one with all weights zero or collapsed by scale,
            // becomes +Y instead of dividing by near-zero.
            if (len > 1e-6f) {
                onx /= len;
                ony /= len;
                onz /= len;
            } else {
                onx = 0;
                ony = 1;
                onz = 0;
            }
            normals[v * 3] = onx;
            normals[v * 3 + 1] = ony;
            normals[v * 3 + 2] = onz;
        }
    }
}
