package dev.dorlavio.client.bedrock.physics;

/** Forwards another drive while suppressing its locomotion events. */
public final class LocomotionFreeDrive implements PhysicsDrive {
    private final PhysicsDrive source;

    public LocomotionFreeDrive(PhysicsDrive source) {
        // A null source becomes PhysicsDrive.NONE, so calls are forwarded without null checks.
        this.source = source == null ? PhysicsDrive.NONE : source;
    }

    /** Wraps the source drive, or returns null when there is none. */
    public static PhysicsDrive of(PhysicsDrive source) {
        // Unlike the constructor, a null source stays null here instead of being wrapped.
        return source == null ? null : new LocomotionFreeDrive(source);
    }

    /** Whether the event comes from stepping, jumping or landing. */
    public static boolean isLocomotion(PhysicsEvent event) {
        return event == PhysicsEvent.STEP || event == PhysicsEvent.JUMP
                || event == PhysicsEvent.LAND;
    }

    @Override public double bodyYawDelta() { return source.bodyYawDelta(); }
    @Override public double headYawDelta() { return source.headYawDelta(); }
    @Override public double headPitchDelta() { return source.headPitchDelta(); }
    @Override public double groundSpeed() { return source.groundSpeed(); }

    @Override
    public double event(PhysicsEvent event) {
        // Null events and locomotion events read as 0.0; all other events pass through to the
        // source.
        return event == null || isLocomotion(event) ? 0.0 : source.event(event);
    }
}
