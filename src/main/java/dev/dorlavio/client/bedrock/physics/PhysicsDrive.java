package dev.dorlavio.client.bedrock.physics;

/**
 * What the physics layer reads about the player's motion. Every method
 * defaults to zero, so an implementation only overrides what it can supply.
 *
 * <p>
 * {@link #NONE} reports no motion and no events.
 */
public interface PhysicsDrive {

    /** Forward/back acceleration. */
    default double forwardAcceleration() {
        return 0.0;
    }

    /** Left/right acceleration. */
    default double lateralAcceleration() {
        return 0.0;
    }

    /** Vertical acceleration. */
    default double verticalAcceleration() {
        return 0.0;
    }

    /** Body yaw change. */
    default double bodyYawDelta() {
        return 0.0;
    }

    /** Head yaw change. */
    default double headYawDelta() {
        return 0.0;
    }

    /** Head pitch change. */
    default double headPitchDelta() {
        return 0.0;
    }

    /** Horizontal ground speed. */
    default double groundSpeed() {
        return 0.0;
    }

    /**
     * The strength of one gameplay trigger.
     *
     * @param event the trigger being queried
     * @return the trigger's strength, or {@code 0} when it did not fire
     */
    default double event(final PhysicsEvent event) {
        // Callers compare against zero, so an implementation must return 0 for triggers that did
        // not fire, never NaN.
        return 0.0;
    }

    /** The drive that stands absolutely still. */
    PhysicsDrive NONE = new PhysicsDrive() {
    };
}
