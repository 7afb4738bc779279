package dev.dorlavio.client.emotes.engine;

import dev.dorlavio.client.emotes.rig.Rig;
import dev.dorlavio.client.emotes.rig.RigPose;

/**
 * Converts between {@link Rig} bone matrices and a flat vanilla part layout of {@link #PER_PART} floats per
 * part: offset x/y/z, rotation x/y/z, scale x/y/z.
 *
 * <p>The vanilla side has y flipped about {@link #MODEL_Y_ORIGIN} ({@code y -> 24 - y}); the linear part is
 * conjugated by the matching y-flip {@code diag(1, -1, 1)}.
 *
 * <p>Plain float math, no GL.
 */
public final class RigVanillaPose {
	/** Offset x/y/z, rotation x/y/z, scale x/y/z — one vanilla part. */
	public static final int PER_PART = 9;

	/** {@link #PARTS} x {@link #PER_PART}. */
	public static final int FLOATS = 63;

	/**
	 * Part count; BONE and PIVOT each hold one entry per part, in the same order.
	 */
	public static final int PARTS = 7;

	/** The y the model coordinate flip {@code 24 - y} is taken about. */
	public static final float MODEL_Y_ORIGIN = 24.0f;

	/** The {@link Rig} bone each vanilla part follows (-1 = none, written {@link #neutral}). */
	public static final int[] BONE = {-1, 3, 2, 4, 7, 10, 12};

	/** The pivot each part's transform is taken about, in the vanilla part's own coordinates. */
	public static final float[][] PIVOT = {
			{0.0f, MODEL_Y_ORIGIN, 0.0f},
			{0.0f, MODEL_Y_ORIGIN, 0.0f},
			{0.0f, MODEL_Y_ORIGIN, 0.0f},
			{-5.0f, 22.0f, 0.0f},
			{5.0f, 22.0f, 0.0f},
			{-1.9f, 12.0f, 0.0f},
			{1.9f, 12.0f, 0.0f}};

	/** How close the y-rotation sine may get to +/-1 before the x/z split degenerates. */
	private static final float LOCK = 0.99999f;

	private RigVanillaPose() {}

	/**
	 * Fills {@code out} (at least {@link #FLOATS}) with every part's transform; parts without a rig bone are
	 * written {@link #neutral}.
	 */
	public static void toVanilla(RigMatrices mats, float[] out) {
		final float[] raw = mats.raw();
		for (int part = 0; part < PARTS; part++) {
			int bone = BONE[part];
			// A negative bone index means this part has no rig bone, so it gets the neutral
			// transform.
			if (bone < 0) {
				neutral(out, part);
				continue;
			}
			convert(raw, bone * RigMatrices.STRIDE, PIVOT[part][0], PIVOT[part][1], PIVOT[part][2], out, part * PER_PART);
		}
	}

	/** Updates {@code scratch} for {@code pose}, then {@link #toVanilla(RigMatrices, float[])}. */
	public static void toVanilla(RigPose pose, RigMatrices scratch, float[] out) {
		scratch.update(pose);
		toVanilla(scratch, out);
	}

	/** Zero offset and rotation, unit scale. */
	public static void neutral(float[] out, int part) {
		int i = part * PER_PART;
		out[i] = 0.0f;
		out[i + 1] = 0.0f;
		out[i + 2] = 0.0f;
		out[i + 3] = 0.0f;
		out[i + 4] = 0.0f;
		out[i + 5] = 0.0f;
		out[i + 6] = 1.0f;
		out[i + 7] = 1.0f;
		out[i + 8] = 1.0f;
	}

	/** Converts one world bone matrix to a vanilla part word. */
	public static void convert(float[] mat, int at, float px, float py, float pz, float[] out, int outAt) {
		// World position of the part pivot.
		final float tx = mat[at] * px + mat[at + 1] * py + mat[at + 2] * pz + mat[at + 3];
		final float ty = mat[at + 4] * px + mat[at + 5] * py + mat[at + 6] * pz + mat[at + 7];
		final float tz = mat[at + 8] * px + mat[at + 9] * py + mat[at + 10] * pz + mat[at + 11];

		// Linear part conjugated by the y-flip diag(1, -1, 1).
		final float l00 = mat[at], l01 = -mat[at + 1], l02 = mat[at + 2];
		final float l10 = -mat[at + 4], l11 = mat[at + 5], l12 = -mat[at + 6];
		final float l20 = mat[at + 8], l21 = -mat[at + 9], l22 = mat[at + 10];

		out[outAt] = tx;
		// Example: a world pivot at ty = 22 becomes 24 - 22 = 2 on the vanilla side.
		out[outAt + 1] = MODEL_Y_ORIGIN - ty;
		out[outAt + 2] = tz;
		decompose(l00, l01, l02, l10, l11, l12, l20, l21, l22, out, outAt + 3);
	}

	/**
	 * Splits a 3x3 linear part {@code Rz * Ry * Rx * S} into its x/y/z rotation angles and per-column scale.
	 * Near gimbal lock the z angle is pinned to zero.
	 */
	public static void decompose(float r00, float r01, float r02, float r10, float r11, float r12, float r20, float r21,
			float r22, float[] out, int at) {
		// Each column's length is that axis's scale, because S multiplies columns. A negative
		// scale comes back positive, with the sign absorbed into the rotation.
		final float sx = (float) Math.sqrt(r00 * r00 + r10 * r10 + r20 * r20);
		final float sy = (float) Math.sqrt(r01 * r01 + r11 * r11 + r21 * r21);
		final float sz = (float) Math.sqrt(r02 * r02 + r12 * r12 + r22 * r22);
		// A column shorter than 1e-6 is treated as zero scale and left unnormalised, so the
		// division never produces infinity.
		final float rsx = sx > 1.0e-6f ? 1.0f / sx : 0.0f;
		final float rsy = sy > 1.0e-6f ? 1.0f / sy : 0.0f;
		final float rsz = sz > 1.0e-6f ? 1.0f / sz : 0.0f;
		r00 *= rsx;
		r10 *= rsx;
		r20 *= rsx;
		r01 *= rsy;
		r11 *= rsy;
		r21 *= rsy;
		r02 *= rsz;
		r12 *= rsz;
		r22 *= rsz;

		// Clamped to [-1, 1] so float drift slightly past unit length cannot make asin return NaN.
		float s = r20 < -1.0f ? -1.0f : r20 > 1.0f ? 1.0f : r20;
		final float pitch = (float) Math.asin(-s);
		final float yaw;
		final float roll;
		// Once |sin(pitch)| reaches LOCK, cos(pitch) is close to zero and x and z rotation act on
		// the same axis. The combined angle is then read from the r11 and r12 entries and stored
		// entirely as yaw.
		if (s > -LOCK && s < LOCK) {
			yaw = (float) Math.atan2(r21, r22);
			roll = (float) Math.atan2(r10, r00);
		} else {
			yaw = (float) Math.atan2(-r12, r11);
			roll = 0.0f;
		}

		// The word order is x-rotation, y-rotation, z-rotation and then scale, matching the rot
		// and scale layout of the pose.
		out[at] = yaw;
		out[at + 1] = pitch;
		out[at + 2] = roll;
		out[at + 3] = sx;
		out[at + 4] = sy;
		out[at + 5] = sz;
	}

	/**
	 * Inverse of {@link #toVanilla}: resets {@code out} and rebuilds its bone locals from the vanilla part
	 * layout {@code in} ({@link #FLOATS} floats). Allocates a fresh {@link Workspace} per call.
	 */
	public static void fromVanilla(float[] in, RigPose out) {
		fromVanilla(in, out, new Workspace());
	}

	/** Per-caller scratch arrays for {@link #fromVanilla(float[], RigPose, Workspace)}. */
	public static final class Workspace {
		private final float[] body = new float[12];
		private final float[] inverse = new float[12];
		private final float[] world = new float[12];
		private final float[] local = new float[12];
		private final float[] nine = new float[9];
	}

	/** Allocation-free {@link #fromVanilla(float[], RigPose)}. */
	public static void fromVanilla(float[] in, RigPose out, Workspace ws) {
		// The pose is reset first, so every bone not written below keeps its reset value.
		out.reset();
		final float[] body = ws.body, inverse = ws.inverse, world = ws.world, local = ws.local, nine = ws.nine;
		// Part 2 (bone 2) is the parent the next three parts are made local to.
		unconvert(in, 2 * PER_PART, PIVOT[2][0], PIVOT[2][1], PIVOT[2][2], body, 0);
		writeLocal(body, 2, out, nine);
		// When the parent's linear part is singular, its children fall back to being written from
		// their world matrices.
		boolean invertible = invert(body, inverse);
		writeChild(in, 1, 3, body, inverse, invertible, world, local, out, nine);
		writeChild(in, 3, 4, body, inverse, invertible, world, local, out, nine);
		writeChild(in, 4, 7, body, inverse, invertible, world, local, out, nine);
		// These two are written from their world matrices, without a parent.
		writeChild(in, 5, 10, null, null, false, world, local, out, nine);
		writeChild(in, 6, 12, null, null, false, world, local, out, nine);
	}

	/** Writes one part's bone, made local to {@code parent} when it is given and invertible, else from its world matrix. */
	private static void writeChild(float[] in, int part, int bone, float[] parent, float[] inverse, boolean invertible,
			float[] world, float[] local, RigPose out, float[] nine) {
		// Overwrites world, so the world and local scratch arrays can be reused for each child in
		// turn.
		unconvert(in, part * PER_PART, PIVOT[part][0], PIVOT[part][1], PIVOT[part][2], world, 0);
		if (parent != null && invertible) {
			multiply(inverse, world, local);
			writeLocal(local, bone, out, nine);
		} else {
			writeLocal(world, bone, out, nine);
		}
	}

	/** Inverse of {@link #convert}: a vanilla part word (in {@code in} at {@code at}) back to a world bone matrix. */
	public static void unconvert(float[] in, int at, float px, float py, float pz, float[] out, int outAt) {
		final float lx = in[at], ly = in[at + 1], lz = in[at + 2];
		final float yaw = in[at + 3], pitch = in[at + 4], roll = in[at + 5];
		final float sx = in[at + 6], sy = in[at + 7], sz = in[at + 8];

		final float cx = (float) Math.cos(yaw), snx = (float) Math.sin(yaw);
		final float cy = (float) Math.cos(pitch), sny = (float) Math.sin(pitch);
		final float cz = (float) Math.cos(roll), snz = (float) Math.sin(roll);
		// Rz * Ry * Rx * S, then conjugated by the y-flip diag(1, -1, 1).
		final float v00 = cz * cy * sx, v01 = (cz * sny * snx - snz * cx) * sy, v02 = (cz * sny * cx + snz * snx) * sz;
		final float v10 = snz * cy * sx, v11 = (snz * sny * snx + cz * cx) * sy, v12 = (snz * sny * cx - cz * snx) * sz;
		final float v20 = -sny * sx, v21 = cy * snx * sy, v22 = cy * cx * sz;
		float m00 = v00, m01 = -v01, m02 = v02;
		float m10 = -v10, m11 = v11, m12 = -v12;
		float m20 = v20, m21 = -v21, m22 = v22;

		// Undoes the 24 - y flip applied in convert.
		final float wx = lx, wy = MODEL_Y_ORIGIN - ly, wz = lz;

		out[outAt] = m00;
		out[outAt + 1] = m01;
		out[outAt + 2] = m02;
		// The translation is chosen so the pivot lands at (wx, wy, wz): M * p + t = w.
		out[outAt + 3] = wx - (m00 * px + m01 * py + m02 * pz);
		out[outAt + 4] = m10;
		out[outAt + 5] = m11;
		out[outAt + 6] = m12;
		out[outAt + 7] = wy - (m10 * px + m11 * py + m12 * pz);
		out[outAt + 8] = m20;
		out[outAt + 9] = m21;
		out[outAt + 10] = m22;
		out[outAt + 11] = wz - (m20 * px + m21 * py + m22 * pz);
	}

	/** Writes a bone's loc/rot/scale from its local matrix, with loc measured about the bone's rig pivot. */
	private static void writeLocal(float[] mat, int bone, RigPose out, float[] nine) {
		final float px = Rig.PIVOT[bone][0], py = Rig.PIVOT[bone][1], pz = Rig.PIVOT[bone][2];
		// Inverts the update translation formula, loc = t + (R * S) * pivot - pivot, using the
		// bone's rig pivot rather than the part pivot.
		out.loc[bone * 3] = mat[3] + (mat[0] * px + mat[1] * py + mat[2] * pz) - px;
		out.loc[bone * 3 + 1] = mat[7] + (mat[4] * px + mat[5] * py + mat[6] * pz) - py;
		out.loc[bone * 3 + 2] = mat[11] + (mat[8] * px + mat[9] * py + mat[10] * pz) - pz;
		decompose(mat[0], mat[1], mat[2], mat[4], mat[5], mat[6], mat[8], mat[9], mat[10], nine, 0);
		out.rot[bone * 3] = nine[0];
		out.rot[bone * 3 + 1] = nine[1];
		out.rot[bone * 3 + 2] = nine[2];
		out.scale[bone * 3] = nine[3];
		out.scale[bone * 3 + 1] = nine[4];
		out.scale[bone * 3 + 2] = nine[5];
	}

	/** Row-major 3x4 affine multiply, {@code out = a * b}, so a point is transformed as {@code a * (b * v)}. */
	public static void multiply(float[] a, float[] b, float[] out) {
		for (int r = 0; r < 3; r++) {
			final int ar = r * 4;
			out[ar] = a[ar] * b[0] + a[ar + 1] * b[4] + a[ar + 2] * b[8];
			out[ar + 1] = a[ar] * b[1] + a[ar + 1] * b[5] + a[ar + 2] * b[9];
			out[ar + 2] = a[ar] * b[2] + a[ar + 1] * b[6] + a[ar + 2] * b[10];
			out[ar + 3] = a[ar] * b[3] + a[ar + 1] * b[7] + a[ar + 2] * b[11] + a[ar + 3];
		}
	}

	/** Row-major 3x4 affine inverse; {@code false} if the linear part is singular. */
	public static boolean invert(float[] m, float[] out) {
		// The determinant is taken by cofactor expansion of the 3x3 part, and the inverse is the
		// adjugate divided by det.
		final float det = m[0] * (m[5] * m[10] - m[6] * m[9]) - m[1] * (m[4] * m[10] - m[6] * m[8])
				+ m[2] * (m[4] * m[9] - m[5] * m[8]);
		// Written as a negated comparison so that a NaN determinant is also rejected.
		if (!(Math.abs(det) > 1.0e-9f)) {
			return false;
		}
		final float s = 1.0f / det;
		final float i00 = (m[5] * m[10] - m[6] * m[9]) * s;
		final float i01 = (m[2] * m[9] - m[1] * m[10]) * s;
		final float i02 = (m[1] * m[6] - m[2] * m[5]) * s;
		final float i10 = (m[6] * m[8] - m[4] * m[10]) * s;
		final float i11 = (m[0] * m[10] - m[2] * m[8]) * s;
		final float i12 = (m[2] * m[4] - m[0] * m[6]) * s;
		final float i20 = (m[4] * m[9] - m[5] * m[8]) * s;
		final float i21 = (m[1] * m[8] - m[0] * m[9]) * s;
		final float i22 = (m[0] * m[5] - m[1] * m[4]) * s;
		out[0] = i00;
		out[1] = i01;
		out[2] = i02;
		// The inverse translation is -(L^-1 * t), giving M^-1 * M = identity.
		out[3] = -(i00 * m[3] + i01 * m[7] + i02 * m[11]);
		out[4] = i10;
		out[5] = i11;
		out[6] = i12;
		out[7] = -(i10 * m[3] + i11 * m[7] + i12 * m[11]);
		out[8] = i20;
		out[9] = i21;
		out[10] = i22;
		out[11] = -(i20 * m[3] + i21 * m[7] + i22 * m[11]);
		return true;
	}

	/** {@code true} when the first {@link #FLOATS} floats are all finite. */
	public static boolean finite(float[] pose) {
		for (int i = 0; i < FLOATS; i++) {
			if (!Float.isFinite(pose[i])) {
				return false;
			}
		}
		return true;
	}
}
