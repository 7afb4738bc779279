package dev.dorlavio.client.perf;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class ShadowFrustumReversedZ {
	private ShadowFrustumReversedZ() {
	}

	/**
	 * Remaps the projection's clip-space depth from [0, 1] to [-1, 1]
	 * (z' = 2z - w). Returns the input unchanged when off or null.
	 */
	public static Matrix4fc remap(Matrix4fc projection) {
		if (!PerfTweaks.shadowReversedZFix() || projection == null) {
			return projection;
		}
		// The result is a copy, so the caller's matrix is never modified.
		Matrix4f m = new Matrix4f(projection);
		// Column 2 becomes 2*col2 - col3, which turns clip z into 2z - w. For example, a point
		// with z/w = 0 maps to -1, and z/w = 1 maps to 1.
		m.m02(2.0f * m.m02() - m.m03());
		m.m12(2.0f * m.m12() - m.m13());
		m.m22(2.0f * m.m22() - m.m23());
		m.m32(2.0f * m.m32() - m.m33());
		return m;
	}
}
