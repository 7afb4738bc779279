package dev.dorlavio.client.cosmetics.data;

import dev.dorlavio.client.cosmetics.data.companion.CompanionSpec;

/**
 * The follow-lag solver: one smoothed world anchor per companion, so the companion trails the
 * player with a soft lag instead of sticking to it rigidly.
 */
public final class CompanionFollow {
	/** The snap distance used when the spec sets no positive teleport distance. */
	public static final double SNAP_DISTANCE = 8.0;

	/** The avatar render scale that model-space offsets are divided by. */
	public static final double AVATAR_SCALE = 0.9375;

	private double x;
	private double y;
	private double z;
	private double prevX;
	private double prevY;
	private double prevZ;
	/**
	 * While this is false, tick and tickTowards place the anchor instead of smoothing it.
	 */
	private boolean placed;

	/** Whether the anchor has been placed since creation or the last {@link #forget()}. */
	public boolean placed() {
		return placed;
	}

	public double x() {
		return x;
	}

	public double y() {
		return y;
	}

	public double z() {
		return z;
	}

	/** Linear interpolation between the previous and current anchor, for frame-rate-smooth rendering. */
	public double lerpX(float partialTick) {
		return prevX + (x - prevX) * partialTick;
	}

	/** Linear interpolation between the previous and current anchor, for frame-rate-smooth rendering. */
	public double lerpY(float partialTick) {
		return prevY + (y - prevY) * partialTick;
	}

	/** Linear interpolation between the previous and current anchor, for frame-rate-smooth rendering. */
	public double lerpZ(float partialTick) {
		return prevZ + (z - prevZ) * partialTick;
	}

	/** Snaps the anchor onto the ideal slot with no lag — first placement, or a respawn. */
	public void place(double px, double py, double pz, double bodyYawDeg, CompanionSpec spec) {
		this.x = anchorX(px, bodyYawDeg, spec);
		this.y = py + spec.height();
		this.z = anchorZ(pz, bodyYawDeg, spec);
		// Setting prev equal to the current position means lerp shows no sweep from the old spot
		// for this tick.
		this.prevX = x;
		this.prevY = y;
		this.prevZ = z;
		this.placed = true;
	}

	/**
	 * One tick's smoothing toward the player's current position and body facing. A move past the
	 * spec's teleport distance (or {@link #SNAP_DISTANCE}) snaps instead.
	 */
	public void tick(double px, double py, double pz, double bodyYawDeg, CompanionSpec spec) {
		tick(px, py, pz, bodyYawDeg, spec, spec.smoothing());
	}

	/**
	 * {@link #tick(double, double, double, double, CompanionSpec)} with the smoothing factor
	 * supplied rather than read from the spec.
	 */
	public void tick(double px, double py, double pz, double bodyYawDeg, CompanionSpec spec, double smoothing) {
		if (!placed) {
			place(px, py, pz, bodyYawDeg, spec);
			return;
		}
		double ax = anchorX(px, bodyYawDeg, spec);
		double ay = py + spec.height();
		double az = anchorZ(pz, bodyYawDeg, spec);

		double dx = ax - x;
		double dy = ay - y;
		double dz = az - z;
		// A teleport distance of zero or less means the spec sets none, and the default applies.
		// With the default of 8, a jump of 10 blocks snaps at once instead of trailing across the
		// gap.
		double snap = spec.teleportDistance() > 0.0 ? spec.teleportDistance() : SNAP_DISTANCE;
		// Squared distances are compared, which avoids a square root on every tick.
		if (dx * dx + dy * dy + dz * dz > snap * snap) {
			place(px, py, pz, bodyYawDeg, spec);
			return;
		}

		// The history is saved before moving, so lerp between prev and current covers exactly this
		// step.
		prevX = x;
		prevY = y;
		prevZ = z;
		// The lower bound of 0.01 keeps the companion always moving toward the target. With k =
		// 0.25 and dx = 4, x moves by 1 this tick, then by 0.75 the next.
		double k = Math.clamp(smoothing, 0.01, 1.0);
		x += dx * k;
		y += dy * k;
		z += dz * k;
	}

	// -- externally computed anchor path --------------------------------------------------------

	/**
	 * One tick's smoothing toward an externally computed world anchor. Snaps instead when not yet
	 * placed or when {@code snap} is positive and the distance exceeds it; returns {@code true} when
	 * it snapped.
	 */
	public boolean tickTowards(double ax, double ay, double az, double snap, double smoothing) {
		if (!placed) {
			placeAt(ax, ay, az);
			return true;
		}
		double dx = ax - x;
		double dy = ay - y;
		double dz = az - z;
		// Unlike tick, a snap of zero or less turns snapping off here entirely instead of using
		// SNAP_DISTANCE.
		if (snap > 0.0 && dx * dx + dy * dy + dz * dz > snap * snap) {
			placeAt(ax, ay, az);
			return true;
		}
		prevX = x;
		prevY = y;
		prevZ = z;
		double k = Math.clamp(smoothing, 0.01, 1.0);
		x += dx * k;
		y += dy * k;
		z += dz * k;
		return false;
	}

	/**
	 * Snaps the anchor onto a given world point with no lag — the counterpart of {@link #place} for
	 * an anchor computed elsewhere.
	 */
	public void placeAt(double newX, double newY, double newZ) {
		this.x = newX;
		this.y = newY;
		this.z = newZ;
		this.prevX = newX;
		this.prevY = newY;
		this.prevZ = newZ;
		this.placed = true;
	}

	/**
	 * Sets the anchor to a given world point, keeping the old position as the interpolation
	 * history.
	 */
	public void set(double newX, double newY, double newZ) {
		this.prevX = this.x;
		this.prevY = this.y;
		this.prevZ = this.z;
		this.x = newX;
		this.y = newY;
		this.z = newZ;
		this.placed = true;
	}

	/** Forgets the anchor so the next tick re-initialises it. */
	public void forget() {
		this.placed = false;
		this.x = 0;
		this.y = 0;
		this.z = 0;
		this.prevX = 0;
		this.prevY = 0;
		this.prevZ = 0;
	}

	/**
	 * The ideal world-space X anchor for a companion, from the player's position and body yaw:
	 * {@code follow_distance} behind the player, offset sideways by {@code side_offset}.
	 */
	public static double anchorX(double px, double bodyYawDeg, CompanionSpec spec) {
		double yaw = Math.toRadians(bodyYawDeg);
		double bsin = Math.sin(yaw);
		double bcos = Math.cos(yaw);
		// At yaw 0, sin is 0 and cos is 1, so x = px - sideOffset, and anchorZ gives z = pz -
		// followDistance.
		return px + bsin * spec.followDistance() - bcos * spec.sideOffset();
	}

	/** The ideal world-space Z anchor; see {@link #anchorX}. */
	public static double anchorZ(double pz, double bodyYawDeg, CompanionSpec spec) {
		double yaw = Math.toRadians(bodyYawDeg);
		double bsin = Math.sin(yaw);
		double bcos = Math.cos(yaw);
		return pz - bcos * spec.followDistance() - bsin * spec.sideOffset();
	}

	/**
	 * Converts a world-space offset into the body-facing model frame, negated and divided by
	 * {@link #AVATAR_SCALE}, written into {@code out} ({@code [0..2]} = x, y, z) so the caller
	 * allocates nothing.
	 */
	public static void toModelOffset(double dx, double dy, double dz, double bodyYawDeg, double[] out) {
		double yaw = Math.toRadians(bodyYawDeg);
		// (fx, fz) is the unit forward vector for this yaw and (rx, rz) is that vector turned 90
		// degrees. Projecting onto them splits the offset into forward and sideways parts.
		double fx = -Math.sin(yaw);
		double fz = Math.cos(yaw);
		double rx = -fz;
		double rz = fx;
		double forward = dx * fx + dz * fz;
		double right = dx * rx + dz * rz;
		out[0] = -right / AVATAR_SCALE;
		out[1] = -dy / AVATAR_SCALE;
		out[2] = -forward / AVATAR_SCALE;
	}

	/**
	 * The body-yaw-relative yaw that turns a companion at {@code (cx, cz)} toward the player at
	 * {@code (px, pz)}. Returns zero when the two points (almost) coincide.
	 */
	public static double lookYawDegrees(double cx, double cz, double px, double pz, double bodyYawDeg) {
		double dx = px - cx;
		double dz = pz - cz;
		// Below a distance of 0.001, atan2 would return a noisy angle, so the companion keeps
		// facing along the body.
		if (dx * dx + dz * dz < 1.0e-6) {
			return 0.0;
		}
		double want = Math.toDegrees(Math.atan2(-dx, dz));
		return wrapDegrees(want - bodyYawDeg);
	}

	/** Wraps an angle into {@code [-180°, 180°)}. */
	public static double wrapDegrees(double degrees) {
		// Java's % keeps the sign of the dividend, so the result is in (-360, 360) before the two
		// corrections. For example, 190 gives -170 and -540 gives -180.
		double d = degrees % 360.0;
		if (d >= 180.0) {
			d -= 360.0;
		}
		if (d < -180.0) {
			d += 360.0;
		}
		return d;
	}
}
