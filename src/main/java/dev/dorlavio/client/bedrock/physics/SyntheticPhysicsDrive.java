package dev.dorlavio.client.bedrock.physics;

import java.util.Arrays;

/**
 * A hand-driven {@link PhysicsDrive}: every channel is a plain field, set directly.
 * <p>
 * Defaults are all zero: standing still, level, with no events pending.
 */
public final class SyntheticPhysicsDrive implements PhysicsDrive {

	/** Indexed by {@link PhysicsEvent#ordinal()}. */
	private final double[] events = new double[PhysicsEvent.COUNT];

	/**
	 * Accelerations are read back exactly as set; nothing here clamps or decays them between
	 * ticks.
	 */
	private double forward;
	private double lateral;
	private double vertical;

	private double bodyYaw;
	private double headYaw;
	private double headPitch;

	private double groundSpeed;

	@Override
	public double forwardAcceleration() {
		return forward;
	}

	@Override
	public double lateralAcceleration() {
		return lateral;
	}

	@Override
	public double verticalAcceleration() {
		return vertical;
	}

	@Override
	public double bodyYawDelta() {
		return bodyYaw;
	}

	@Override
	public double headYawDelta() {
		return headYaw;
	}

	@Override
	public double headPitchDelta() {
		return headPitch;
	}

	@Override
	public double groundSpeed() {
		return groundSpeed;
	}

	@Override
	public double event(final PhysicsEvent event) {
		// A null event reads as zero rather than throwing, matching the setter, which ignores a
		// null event.
		return event == null ? 0.0 : this.events[event.ordinal()];
	}

	/** Longitudinal acceleration, blocks per second per tick. */
	public SyntheticPhysicsDrive forward(final double blocksPerSecondPerTick) {
		this.forward = blocksPerSecondPerTick;
		return this;
	}

	/** Lateral acceleration, blocks per second per tick. */
	public SyntheticPhysicsDrive lateral(final double blocksPerSecondPerTick) {
		this.lateral = blocksPerSecondPerTick;
		return this;
	}

	/** Vertical acceleration, blocks per second per tick. */
	public SyntheticPhysicsDrive vertical(final double blocksPerSecondPerTick) {
		this.vertical = blocksPerSecondPerTick;
		return this;
	}

	/** Per-tick yaw turn of the body, in degrees. */
	public SyntheticPhysicsDrive bodyYaw(final double degreesPerTick) {
		this.bodyYaw = degreesPerTick;
		return this;
	}

	/** Per-tick yaw sweep of the look, in degrees. */
	public SyntheticPhysicsDrive headYaw(final double degreesPerTick) {
		this.headYaw = degreesPerTick;
		return this;
	}

	/** Per-tick pitch sweep of the look, in degrees. */
	public SyntheticPhysicsDrive headPitch(final double degreesPerTick) {
		this.headPitch = degreesPerTick;
		return this;
	}

	/** Ground speed, blocks per second. */
	public SyntheticPhysicsDrive groundSpeed(final double blocksPerSecond) {
		this.groundSpeed = blocksPerSecond;
		return this;
	}

	/**
	 * Set an event's strength; a non-finite strength is stored as zero.
	 */
	public SyntheticPhysicsDrive event(final PhysicsEvent event, final double strength) {
		if (event != null) {
			// Clamping NaN and infinities here keeps every stored strength finite, so readers
			// never have to check.
			this.events[event.ordinal()] = Double.isFinite(strength) ? strength : 0.0;
		}
		return this;
	}

	/** Set a {@link PhysicsEvent#LAND} at the given landing speed. */
	public SyntheticPhysicsDrive land(final double blocksPerSecond) {
		return this.event(PhysicsEvent.LAND, blocksPerSecond);
	}

	/** Set a {@link PhysicsEvent#HIT} at the given hit strength. */
	public SyntheticPhysicsDrive hit(final double strength) {
		return this.event(PhysicsEvent.HIT, strength);
	}

	/** Set a {@link PhysicsEvent#JUMP} at the given launch speed. */
	public SyntheticPhysicsDrive jump(final double blocksPerSecond) {
		return this.event(PhysicsEvent.JUMP, blocksPerSecond);
	}

	/** Set a {@link PhysicsEvent#STEP} at the given strength. */
	public SyntheticPhysicsDrive step(final double strength) {
		return this.event(PhysicsEvent.STEP, strength);
	}

	/** Reset every channel and event to zero. */
	public SyntheticPhysicsDrive clear() {
		// Every channel is reset here, and a new channel field has to be added to this list or it
		// survives a clear.
		this.forward = 0.0;
		this.lateral = 0.0;
		this.vertical = 0.0;
		this.bodyYaw = 0.0;
		this.headYaw = 0.0;
		this.headPitch = 0.0;
		this.groundSpeed = 0.0;
		Arrays.fill(this.events, 0.0);
		return this;
	}
}
