package dev.dorlavio.client.bedrock.physics;

import dev.dorlavio.client.avatar.AvatarContext;
import dev.dorlavio.client.avatar.AvatarQuery;

import java.util.Arrays;

/**
 * Derives the {@link PhysicsDrive} signals from an {@link AvatarContext}: each
 * motion channel is the finite difference of a kinematic reading this tick
 * against the previous tick (Δforward = z-velocity delta, turn rate = yaw
 * delta, …).
 *
 * <p>The first {@link #sample() sample} after construction yields all-zeros —
 * there is no previous tick to diff against.
 */
public final class AvatarPhysicsDrive implements PhysicsDrive {

    /** Seconds per simulation tick. */
    public static final double TICK_SECONDS = 0.05;

    private final AvatarContext context;

    private double forward;
    private double lateral;
    private double vertical;
    private double bodyYaw;
    private double headYaw;
    private double headPitch;
    private double groundSpeed;

    private double lastForward;
    private double lastLateral;
    private double lastVertical;
    private double lastHeadYaw;
    private double lastHeadPitch;
    private boolean primed;

    /** Per-tick event strengths (indexed by {@link PhysicsEvent#ordinal()}), cleared every tick. */
    private final double[] events = new double[PhysicsEvent.COUNT];
    /** Previous-tick inputs the events are edge-detected from. */
    private boolean primedEvents;
    private double lastOnGround;
    private double lastDamaged = 9999.0;
    /** Distance walked toward the next step cadence (block-widths). */
    private double stepCarry;

    /**
     * Walking speed in blocks per second; step strength falls off above it.
     */
    static final double WALK_SPEED = 4.317;

    public AvatarPhysicsDrive(AvatarContext context) {
        this.context = context;
    }

    /** The underlying context, for composing drives with other signal sources. */
    public AvatarContext context() {
        return context;
    }

    /**
     * Reads the avatar's current state and folds it into the stored first
     * differences. Call once per simulation tick.
     */
    public void sample() {
        double vz = context.query(AvatarQuery.LOCAL_Z_VELOCITY);
        double vx = context.query(AvatarQuery.LOCAL_X_VELOCITY);
        double vy = context.query(AvatarQuery.LOCAL_Y_VELOCITY);
        // Head yaw is measured relative to the body, so turning the whole body does not show up as
        // head yaw.
        double hy = context.query(AvatarQuery.HEAD_Y_ROTATION)
                - context.query(AvatarQuery.BODY_Y_ROTATION);
        double hx = context.query(AvatarQuery.HEAD_X_ROTATION);

        groundSpeed = finite(context.query(AvatarQuery.GROUND_SPEED));

        if (primed) {
            forward = finite(vz - lastForward);
            lateral = finite(vx - lastLateral);
            vertical = finite(vy - lastVertical);
            headYaw = shortestAngle(finite(hy) - lastHeadYaw);
            // Pitch is not wrapped, unlike the yaw deltas.
            headPitch = finite(hx) - lastHeadPitch;
            // body yaw delta from the context's current and previous tick steps
            bodyYaw = shortestAngle(context.tickStep(0) - context.tickStep(1));
        } else {
            // first tick: no previous state to diff against
            primed = true;
            forward = 0.0; lateral = 0.0; vertical = 0.0;
            headYaw = 0.0; headPitch = 0.0; bodyYaw = 0.0;
        }

        // This must run before the last-* fields are overwritten below. Landing detection reads
        // lastVertical as the previous tick's vertical velocity.
        sampleEvents(finite(vy));

        lastForward = finite(vz);
        lastLateral = finite(vx);
        lastVertical = finite(vy);
        // These are stored after finite(), so a single bad reading is remembered as 0.0 rather
        // than poisoning the next tick's difference.
        lastHeadYaw = finite(hy);
        lastHeadPitch = finite(hx);
    }

    /**
     * Edge-detects the per-tick impulse events: landing and takeoff from
     * on-ground transitions, hits from a drop in the last-damage clock, and
     * steps from grounded travel. Each event's value is its strength, and all
     * values are cleared at the start of every tick.
     */
    private void sampleEvents(double verticalNow) {
        // Clearing happens before the primed check, so the first tick always reports no events.
        Arrays.fill(events, 0.0);

        // Any nonzero reading counts as grounded, so the 0.5 comparisons below only ever see 0.0
        // or 1.0.
        double onGround = context.query(AvatarQuery.IS_ON_GROUND) != 0.0 ? 1.0 : 0.0;
        double damaged = finite(context.query(AvatarQuery.LAST_DAMAGED));

        if (primedEvents) {
            if (onGround > 0.5 && lastOnGround < 0.5) {
                // impact strength: the faster downward velocity of the last two ticks
                double fall = -Math.min(lastVertical, verticalNow);
                if (fall >= 1.5) {
                    events[PhysicsEvent.LAND.ordinal()] = fall;
                }
            } else if (onGround < 0.5 && lastOnGround > 0.5 && verticalNow >= 1.5) {
                // takeoff impulse: the upward velocity the avatar left the ground with
                events[PhysicsEvent.JUMP.ordinal()] = verticalNow;
            }

            // The 1e-6 margin keeps an unchanged clock from firing a hit on rounding noise.
            if (damaged < lastDamaged - 1e-6) {
                // the last-damage clock went backwards: a hit
                events[PhysicsEvent.HIT.ordinal()] = 1.0;
            }

            // step cadence: one step per 0.9 blocks of grounded travel
            if (onGround > 0.5) {
                stepCarry += groundSpeed * TICK_SECONDS;
                if (stepCarry >= 0.9) {                       // ~a block, leg-to-leg
                    // This removes whole multiples of 0.9, so a long tick still fires only one
                    // step event. For example, a carry of 2.0 leaves 2.0 - 0.9 * 2 = 0.2.
                    stepCarry -= 0.9 * Math.floor(stepCarry / 0.9);
                    events[PhysicsEvent.STEP.ordinal()] = stepStrength(groundSpeed);
                }
            } else {
                // Any airborne tick discards partial progress, so counting toward the next step
                // restarts from zero after landing.
                stepCarry = 0.0;
            }
        }
        // Set after the checks, so edge detection starts comparing only from the second tick.
        primedEvents = true;
        lastOnGround = onGround;
        lastDamaged = damaged;
    }

    @Override
    public double event(PhysicsEvent event) {
        // A null event reads as 0.0 instead of failing.
        return event == null ? 0.0 : events[event.ordinal()];
    }

    /**
     * The step impulse's strength: full at or below walking speed, falling
     * linearly to half at 1.295 blocks per second above it.
     */
    static double stepStrength(double groundSpeed) {
        // At 5.0 blocks per second, over = (5.0 - 4.317) / 1.295 ≈ 0.527, so the strength is about
        // 0.736. The strength clamps to 0.5 from about 5.612 blocks per second up.
        double over = (groundSpeed - WALK_SPEED)
                / 1.295;
        return 1.0 - 0.5 * Math.max(0.0, Math.min(1.0, over));
    }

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

    /**
     * Wraps a yaw difference into {@code (-180, 180]} degrees, so a turn across
     * the ±180 seam reads as the small rotation it is. Non-finite input maps
     * to {@code 0.0}.
     */
    public static double shortestAngle(double degrees) {
        if (!Double.isFinite(degrees)) {
            return 0.0;
        }
        double wrapped = Math.IEEEremainder(degrees, 360.0);
        // IEEEremainder gives a result in [-180, 180], for example 350 becomes -10. Mapping -180
        // to 180 keeps the range half-open.
        return wrapped == -180.0 ? 180.0 : wrapped;
    }

    /** Maps any non-finite reading to {@code 0.0}. */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
