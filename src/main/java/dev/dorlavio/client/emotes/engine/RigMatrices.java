package dev.dorlavio.client.emotes.engine;

import dev.dorlavio.client.emotes.rig.Rig;
import dev.dorlavio.client.emotes.rig.RigPose;

import java.util.Arrays;

/**
 * One world matrix per {@link Rig} bone. Row-major 3x4 affine
 * ({@code [m00 m01 m02 tx; m10 m11 m12 ty; m20 m21 m22 tz]}, {@link #STRIDE} floats/bone), composed
 * parent-first through {@link Rig#PARENT}.
 *
 * <p>Each bone's linear part is {@code Rz * Ry * Rx * S}: the X rotation is applied to a point first, then
 * Y, then Z, with the per-axis scale applied before any rotation.
 *
 * <p>Plain float math, no GL.
 */
public final class RigMatrices {
	/** Floats per bone (3x4 affine). */
	public static final int STRIDE = 12;

	/**
	 * Laid out bone-major: bone b occupies floats [b * STRIDE, b * STRIDE + STRIDE), so bone 2
	 * starts at float 24.
	 */
	private final float[] matrices = new float[Rig.COUNT * STRIDE];

	public RigMatrices() {
		this.identity();
	}

	/** The backing array, returned without copying. */
	public float[] raw() {
		return this.matrices;
	}

	/**
	 * Resets every bone to the identity matrix: zero translation and unit diagonal at offsets 0, 5
	 * and 10 of each 12-float row-major block.
	 */
	public void identity() {
		Arrays.fill(this.matrices, 0.0f);
		for (int b = 0; b < Rig.COUNT; b++) {
			int o = b * STRIDE;
			this.matrices[o] = 1.0f;
			this.matrices[o + 5] = 1.0f;
			this.matrices[o + 10] = 1.0f;
		}
	}

	/**
	 * Copies one bone's STRIDE floats into out starting at index 0; out must hold at least STRIDE
	 * floats.
	 */
	public void get(int bone, float[] out) {
		System.arraycopy(this.matrices, bone * STRIDE, out, 0, STRIDE);
	}

	public void get(int bone, float[] out, int at) {
		System.arraycopy(this.matrices, bone * STRIDE, out, at, STRIDE);
	}

	/** Transforms the point {@code (x, y, z)} by the bone's world matrix into {@code out[0..2]}, without allocating. */
	public void transform(int bone, float x, float y, float z, float[] out) {
		int o = bone * STRIDE;
		out[0] = this.matrices[o] * x + this.matrices[o + 1] * y + this.matrices[o + 2] * z + this.matrices[o + 3];
		out[1] = this.matrices[o + 4] * x + this.matrices[o + 5] * y + this.matrices[o + 6] * z + this.matrices[o + 7];
		out[2] = this.matrices[o + 8] * x + this.matrices[o + 9] * y + this.matrices[o + 10] * z + this.matrices[o + 11];
	}

	/** Where the bone's rest pivot lands in the world, without allocating. */
	public void pivotPosition(int bone, float[] out) {
		this.transform(bone, Rig.PIVOT[bone][0], Rig.PIVOT[bone][1], Rig.PIVOT[bone][2], out);
	}

	/** Compose every bone's world matrix for {@code pose}. */
	public void update(RigPose pose) {
		for (int b = 0; b < Rig.COUNT; b++) {
			final int o = b * STRIDE;
			// Rotations are radians, three per bone in x, y, z order, matching the flat loc and
			// scale layout.
			final float rx = pose.rot[b * 3];
			final float ry = pose.rot[b * 3 + 1];
			final float rz = pose.rot[b * 3 + 2];
			final float cx = (float) Math.cos(rx);
			final float sx = (float) Math.sin(rx);
			final float cy = (float) Math.cos(ry);
			final float sy = (float) Math.sin(ry);
			final float cz = (float) Math.cos(rz);
			final float sz = (float) Math.sin(rz);
			// Rotation Rz * Ry * Rx, expanded.
			float r00 = cz * cy;
			float r01 = cz * sy * sx - sz * cx;
			float r02 = cz * sy * cx + sz * sx;
			float r10 = sz * cy;
			float r11 = sz * sy * sx + cz * cx;
			float r12 = sz * sy * cx - cz * sx;
			float r20 = -sy;
			float r21 = cy * sx;
			float r22 = cy * cx;

			final float sx0 = pose.scale[b * 3];
			final float sy0 = pose.scale[b * 3 + 1];
			final float sz0 = pose.scale[b * 3 + 2];
			// Scaling column j by the j-th scale gives R * S, so the scale acts before the
			// rotation, as the class comment states.
			r00 *= sx0;
			r10 *= sx0;
			r20 *= sx0;
			r01 *= sy0;
			r11 *= sy0;
			r21 *= sy0;
			r02 *= sz0;
			r12 *= sz0;
			r22 *= sz0;

			// Translation = pivot + anim loc - (R*S)*pivot, so the bone rotates and scales about its pivot.
			final float px = Rig.PIVOT[b][0];
			final float py = Rig.PIVOT[b][1];
			final float pz = Rig.PIVOT[b][2];
			// Example: identity rotation and scale with pivot (0, 24, 0) and loc (1, 0, 0) gives
			// tx = 0 + 1 - 0 = 1 and ty = 24 + 0 - 24 = 0.
			final float tx = px + pose.loc[b * 3] - (r00 * px + r01 * py + r02 * pz);
			final float ty = py + pose.loc[b * 3 + 1] - (r10 * px + r11 * py + r12 * pz);
			final float tz = pz + pose.loc[b * 3 + 2] - (r20 * px + r21 * py + r22 * pz);

			final int parent = Rig.PARENT[b];
			// A negative parent marks a root bone, whose local matrix is its world matrix.
			if (parent < 0) {
				this.matrices[o] = r00;
				this.matrices[o + 1] = r01;
				this.matrices[o + 2] = r02;
				this.matrices[o + 3] = tx;
				this.matrices[o + 4] = r10;
				this.matrices[o + 5] = r11;
				this.matrices[o + 6] = r12;
				this.matrices[o + 7] = ty;
				this.matrices[o + 8] = r20;
				this.matrices[o + 9] = r21;
				this.matrices[o + 10] = r22;
				this.matrices[o + 11] = tz;
			} else {
				// world = parentWorld * local; relies on each parent being composed before its children.
				final int p = parent * STRIDE;
				// Parent values are read into locals before this bone's slot is written; the
				// parent slot is only read here, never overwritten.
				final float p00 = this.matrices[p], p01 = this.matrices[p + 1], p02 = this.matrices[p + 2],
						p03 = this.matrices[p + 3];
				final float p10 = this.matrices[p + 4], p11 = this.matrices[p + 5], p12 = this.matrices[p + 6],
						p13 = this.matrices[p + 7];
				final float p20 = this.matrices[p + 8], p21 = this.matrices[p + 9], p22 = this.matrices[p + 10],
						p23 = this.matrices[p + 11];
				this.matrices[o] = p00 * r00 + p01 * r10 + p02 * r20;
				this.matrices[o + 1] = p00 * r01 + p01 * r11 + p02 * r21;
				this.matrices[o + 2] = p00 * r02 + p01 * r12 + p02 * r22;
				this.matrices[o + 3] = p00 * tx + p01 * ty + p02 * tz + p03;
				this.matrices[o + 4] = p10 * r00 + p11 * r10 + p12 * r20;
				this.matrices[o + 5] = p10 * r01 + p11 * r11 + p12 * r21;
				this.matrices[o + 6] = p10 * r02 + p11 * r12 + p12 * r22;
				this.matrices[o + 7] = p10 * tx + p11 * ty + p12 * tz + p13;
				this.matrices[o + 8] = p20 * r00 + p21 * r10 + p22 * r20;
				this.matrices[o + 9] = p20 * r01 + p21 * r11 + p22 * r21;
				this.matrices[o + 10] = p20 * r02 + p21 * r12 + p22 * r22;
				this.matrices[o + 11] = p20 * tx + p21 * ty + p22 * tz + p23;
			}
		}
	}

	/** {@code true} when every matrix float is finite. */
	public boolean finite() {
		// A NaN or infinity in any bone makes this return false, including one propagated from a
		// parent.
		for (float v : this.matrices) {
			if (!Float.isFinite(v)) {
				return false;
			}
		}
		return true;
	}
}
