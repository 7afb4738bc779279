package dev.dorlavio.client.emotes.anim;

import dev.dorlavio.client.emotes.rig.Rig;
import dev.dorlavio.client.emotes.rig.RigPose;

/**
 * Forward kinematics for the rig: composes each bone's model matrix from a {@link RigPose}.
 *
 * <p>Each bone is scaled, rotated by {@code Rz·Ry·Rx} about its pivot, offset by its location,
 * and then pre-multiplied by its parent's matrix.
 */
public final class RigKinematics
{

    /** 12 floats per bone: rows 0 to 2 of a 4×4, row major. */
    private final float[] m = new float[Rig.COUNT * 12];

    /**
     * Composes every bone's matrix from {@code pose}, parents before children.
     *
     * @param pose the pose to solve.
     */
    public void solve(RigPose pose)
    {
        // Walks bones in index order and reads the parent's matrix as already solved, so
        // Rig.PARENT must always name a bone with a lower index than the child.
        for (int b = 0; b < Rig.COUNT; b++)
        {
            // loc, rot and scale store three floats per bone in x, y, z order.
            int o = b * 3;
            // Intrinsic Rz(rz) · Ry(ry) · Rx(rx), written out. Applied to a column vector the
            // rightmost factor acts first.
            float sx = (float) Math.sin(pose.rot[o]);
            float cx = (float) Math.cos(pose.rot[o]);
            float sy = (float) Math.sin(pose.rot[o + 1]);
            float cy = (float) Math.cos(pose.rot[o + 1]);
            float sz = (float) Math.sin(pose.rot[o + 2]);
            float cz = (float) Math.cos(pose.rot[o + 2]);

            // Rz · Ry · Rx, row major.
            float r00 = cz * cy;
            float r01 = cz * sy * sx - sz * cx;
            float r02 = cz * sy * cx + sz * sx;
            float r10 = sz * cy;
            float r11 = sz * sy * sx + cz * cx;
            float r12 = sz * sy * cx - cz * sx;
            float r20 = -sy;
            float r21 = cy * sx;
            float r22 = cy * cx;

            // Scale first, then rotate: A = R · S.
            float a00 = r00 * pose.scale[o];
            float a01 = r01 * pose.scale[o + 1];
            float a02 = r02 * pose.scale[o + 2];
            float a10 = r10 * pose.scale[o];
            float a11 = r11 * pose.scale[o + 1];
            float a12 = r12 * pose.scale[o + 2];
            float a20 = r20 * pose.scale[o];
            float a21 = r21 * pose.scale[o + 1];
            float a22 = r22 * pose.scale[o + 2];

            // Folding the pivot in for the whole matrix collapses the pivot into the translation:
            //   t = pivot + loc - A·pivot
            float px = Rig.PIVOT[b][0];
            float py = Rig.PIVOT[b][1];
            float pz = Rig.PIVOT[b][2];

            // Example with pivot (0, 1, 0), no rotation, scale 2 and loc 0: A·pivot = (0, 2, 0),
            // so t = (0, -1, 0) and the pivot stays fixed at y = 1.
            float tx = px + pose.loc[o] - (a00 * px + a01 * py + a02 * pz);
            float ty = py + pose.loc[o + 1] - (a10 * px + a11 * py + a12 * pz);
            float tz = pz + pose.loc[o + 2] - (a20 * px + a21 * py + a22 * pz);

            // Pre-multiply by the parent so a child renders in its parent's coordinates.
            int p = Rig.PARENT[b];
            int i = b * 12;
            if (p < 0)
            {
                m[i] = a00;
                m[i + 1] = a01;
                m[i + 2] = a02;
                m[i + 3] = tx;
                m[i + 4] = a10;
                m[i + 5] = a11;
                m[i + 6] = a12;
                m[i + 7] = ty;
                m[i + 8] = a20;
                m[i + 9] = a21;
                m[i + 10] = a22;
                m[i + 11] = tz;
            }
            else
            {
                int q = p * 12;
                // A 3×4 product with an implied bottom row of (0, 0, 0, 1): the parent's
                // translation is added only to column 3, and the child's own translation passes
                // through the parent's linear part.
                m[i] = m[q] * a00 + m[q + 1] * a10 + m[q + 2] * a20;
                m[i + 1] = m[q] * a01 + m[q + 1] * a11 + m[q + 2] * a21;
                m[i + 2] = m[q] * a02 + m[q + 1] * a12 + m[q + 2] * a22;
                m[i + 3] = m[q] * tx + m[q + 1] * ty + m[q + 2] * tz + m[q + 3];
                m[i + 4] = m[q + 4] * a00 + m[q + 5] * a10 + m[q + 6] * a20;
                m[i + 5] = m[q + 4] * a01 + m[q + 5] * a11 + m[q + 6] * a21;
                m[i + 6] = m[q + 4] * a02 + m[q + 5] * a12 + m[q + 6] * a22;
                m[i + 7] = m[q + 4] * tx + m[q + 5] * ty + m[q + 6] * tz + m[q + 7];
                m[i + 8] = m[q + 8] * a00 + m[q + 9] * a10 + m[q + 10] * a20;
                m[i + 9] = m[q + 8] * a01 + m[q + 9] * a11 + m[q + 10] * a21;
                m[i + 10] = m[q + 8] * a02 + m[q + 9] * a12 + m[q + 10] * a22;
                m[i + 11] = m[q + 8] * tx + m[q + 9] * ty + m[q + 10] * tz + m[q + 11];
            }
        }
    }

    /** One element of a bone's world matrix — row {@code 0..2}, column {@code 0..3}. */
    public float element(int bone, int row, int col)
    {
        return m[bone * 12 + row * 4 + col];
    }

    /** Writes {@code bone}'s posed point {@code (x,y,z)} — in model-root units — to {@code out}. */
    public void transformPoint(int bone, float x, float y, float z, float[] out)
    {
        int i = bone * 12;
        out[0] = m[i] * x + m[i + 1] * y + m[i + 2] * z + m[i + 3];
        out[1] = m[i + 4] * x + m[i + 5] * y + m[i + 6] * z + m[i + 7];
        // Indices 8, 9 and 10 make up row 2, the same layout element() uses.
        out[2] = m[i + 7 + 1] * x + m[i + 7 + 2] * y + m[i + 7 + 3] * z + m[i + 11];
    }

    /** The bone's pivot, in posed model-root coordinates. */
    public void position(int bone, float[] out)
    {
        transformPoint(bone, Rig.PIVOT[bone][0], Rig.PIVOT[bone][1], Rig.PIVOT[bone][2], out);
    }

    /** A point {@code (dx,dy,dz)} <em>relative to the bone's own pivot</em>, in posed root units. */
    public void tip(int bone, float dx, float dy, float dz, float[] out)
    {
        // Adds the offset to the pivot before the transform, so the offset is scaled and rotated
        // with the bone rather than added in root space.
        transformPoint(bone, Rig.PIVOT[bone][0] + dx, Rig.PIVOT[bone][1] + dy, Rig.PIVOT[bone][2] + dz, out);
    }

    /** {@code true} if every matrix element is finite. */
    public boolean finite()
    {
        // Any NaN or infinity in a parent reaches every descendant, so this checks the whole array
        // rather than only the roots.
        for (float v : m)
            if (!Float.isFinite(v))
                return false;
        return true;
    }

}
