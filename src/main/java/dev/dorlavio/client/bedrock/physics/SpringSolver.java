package dev.dorlavio.client.bedrock.physics;

/**
 * One damped spring, advanced in exact closed form.
 *
 * <p>
 * With {@code e = angle - equilibrium} and {@code v} the velocity, one step is
 *
 * <pre>
 *   e' = a * e + b * v
 *   v' = c * e + d * v
 * </pre>
 *
 * where the coefficients (the <em>propagator</em>) depend only on the angular
 * frequency {@code omega} and the damping ratio {@code zeta}. Three regimes are
 * handled:
 *
 * <ul>
 * <li>Underdamped ({@code zeta < 1}): a decaying oscillation.</li>
 * <li>Critically damped ({@code zeta} within {@link #CRITICAL_BAND} of 1): the
 * fastest return without overshoot.</li>
 * <li>Overdamped ({@code zeta > 1}): a slow return without oscillation.</li>
 * </ul>
 *
 * <p>
 * Angle and velocity are in whatever unit the caller uses. The solver itself
 * never clamps; {@link #clampTo(double)} applies a limit on request.
 */
public final class SpringSolver {

    /** Factor by which gravity adds to stiffness in {@link #omegaSquared}. */
    public static final double GRAVITY_STIFFNESS = 0.05;

    /** Minimum effective {@code omega}, so a spring without stiffness or gravity still converges. */
    public static final double MIN_OMEGA = 1e-4;

    /** Maximum effective {@code omega}. */
    public static final double MAX_OMEGA = 2.0;

    /**
     * Half-width of the critical band: {@code zeta} within {@code 1 +/- this}
     * uses the critically damped form, avoiding the near-singular divisions of
     * the other two branches.
     */
    private static final double CRITICAL_BAND = 1e-4;

    private double angle;
    private double velocity;
    /** The parameters the propagator was last built for; NaN before the first {@link #configure}. */
    private double omega = Double.NaN;
    private double zeta = Double.NaN;

    /* Propagator coefficients: e' = a*e + b*v, v' = c*e + d*v. */
    private double angleFromAngle = 1.0;
    private double angleFromVelocity;
    private double velocityFromAngle;
    private double velocityFromVelocity = 1.0;

    /**
     * Effective squared frequency:
     * {@code (max(stiffness, 0) + max(gravity, 0) * GRAVITY_STIFFNESS) / mass},
     * with the mass floored at 0.001 and the result capped at
     * {@link #MAX_OMEGA} squared.
     *
     * @param stiffness spring stiffness
     * @param gravity   gravity strength
     * @param mass      particle mass
     * @return the effective squared frequency
     */
    public static double omegaSquared(
            final double stiffness,
            final double gravity,
            final double mass
    ) {
        // Non-positive mass has no meaning here (and would divide to
        // infinity), and NaN must be refused.
        final double m = mass > 1e-3 ? mass : 1e-3;
        final double k = (Math.max(stiffness, 0.0) + Math.max(gravity, 0.0) * GRAVITY_STIFFNESS) / m;
        return Math.min(k, MAX_OMEGA * MAX_OMEGA);
    }

    /**
     * The square root of {@link #omegaSquared}, floored at {@link #MIN_OMEGA}.
     *
     * @param stiffness spring stiffness
     * @param gravity   gravity strength
     * @param mass      particle mass
     * @return the effective frequency
     */
    public static double omega(
            final double stiffness,
            final double gravity,
            final double mass
    ) {
        // The floor keeps omega positive, so configure never builds a propagator with zero
        // frequency.
        return Math.max(Math.sqrt(omegaSquared(stiffness, gravity, mass)), MIN_OMEGA);
    }

    /**
     * Equilibrium under a sustained force: {@code rest + force / omegaSquared},
     * with {@code omegaSquared} floored at {@code 1e-8}.
     *
     * @param rest               the rest angle / length
     * @param sustainedAxisForce the sustained force, in the angle's own unit
     * @param omegaSquared       effective {@link #omegaSquared} for the particle
     * @return the equilibrium angle / length
     */
    public static double equilibrium(
            final double rest,
            final double sustainedAxisForce,
            final double omegaSquared
    ) {
        // The 1e-8 floor keeps a zero-stiffness spring from dividing by zero, though the offset
        // can still be very large.
        final double k = Math.max(omegaSquared, 1e-8);
        return rest + sustainedAxisForce / k;
    }

    /**
     * Retunes the spring, rebuilding the propagator only when either clamped
     * parameter actually changed. Non-finite inputs fall back to
     * {@link #MIN_OMEGA} and 1.
     *
     * @param omega angular frequency, clamped to [{@link #MIN_OMEGA}, {@link #MAX_OMEGA}]
     * @param zeta  damping ratio, clamped to [0, 8]
     */
    public void configure(final double omega, final double zeta) {
        // Clamping happens before the change test, so out-of-range inputs that clamp to the same
        // values skip the rebuild. The NaN initial values never compare equal, so the first call
        // always builds.
        final double w = Math.clamp(finite(omega, MIN_OMEGA), MIN_OMEGA, MAX_OMEGA);
        final double q = Math.clamp(finite(zeta, 1.0), 0.0, 8.0);
        if (w == this.omega && q == this.zeta) {
            return;
        }
        this.omega = w;
        this.zeta = q;
        // Each step is one unit of time, so exp(-zeta * omega) is the decay across one step.
        final double decay = Math.exp(-q * w);
        if (q < 1.0 - CRITICAL_BAND) {
            // Underdamped: decaying oscillation at the damped frequency wd.
            final double wd = w * Math.sqrt(1.0 - q * q);
            final double cs = Math.cos(wd);
            // sin(wd) / wd stays finite because wd > 0 here: q is below 1 - CRITICAL_BAND and w is
            // at least MIN_OMEGA.
            final double sw = Math.sin(wd) / wd;
            angleFromAngle = decay * (cs + q * w * sw);
            angleFromVelocity = decay * sw;
            velocityFromAngle = -decay * (w * w * sw);
            velocityFromVelocity = decay * (cs - q * w * sw);
        } else if (q <= 1.0 + CRITICAL_BAND) {
            // Critical case with dt = 1: e' = exp(-w) * ((1 + w) e + v), the limit of the other
            // two forms as zeta reaches 1.
            angleFromAngle = decay * (1.0 + w);
            angleFromVelocity = decay;
            velocityFromAngle = -decay * w * w;
            velocityFromVelocity = decay * (1.0 - w);
        } else {
            // Overdamped: two real roots r1, r2 = -zeta*w ± w*sqrt(zeta^2 - 1).
            final double root = w * Math.sqrt(q * q - 1.0);
            final double r1 = -q * w + root;
            final double r2 = -q * w - root;
            final double e1 = Math.exp(r1);
            final double e2 = Math.exp(r2);
            // den = 2 * root, which is positive here because q exceeds 1 + CRITICAL_BAND.
            final double den = r1 - r2;
            angleFromAngle = (r1 * e2 - r2 * e1) / den;
            angleFromVelocity = (e1 - e2) / den;
            velocityFromAngle = w * w * (e2 - e1) / den;
            velocityFromVelocity = (r1 * e1 - r2 * e2) / den;
        }
    }

    /**
     * Advances one step toward {@code equilibrium}; a non-finite target counts as 0.
     *
     * @param equilibrium the target angle / length
     */
    public void step(final double equilibrium) {
        // A NaN target would otherwise poison angle and velocity permanently.
        final double eq = finite(equilibrium, 0.0);
        final double e = angle - eq;
        final double v = velocity;
        // The propagator acts on the offset from equilibrium, so a moving target is tracked
        // without rebuilding coefficients.
        angle = eq + angleFromAngle * e + angleFromVelocity * v;
        velocity = velocityFromAngle * e + velocityFromVelocity * v;
    }

    /**
     * Clamps the angle to {@code ±|limit|} and zeroes the outward velocity on
     * contact. A non-finite limit counts as 360.
     *
     * @param limit extent to clamp to, in the angle's unit
     * @return whether the angle hit the bound (and was clamped)
     */
    public boolean clampTo(final double limit) {
        // The absolute value makes a negative limit act like its magnitude; 360 effectively means
        // no limit for degree angles.
        final double bound = Math.abs(finite(limit, 360.0));
        if (angle > bound) {
            angle = bound;
            // Only outward velocity is removed, so a spring already heading back inward keeps its
            // motion.
            if (velocity > 0.0) {
                velocity = 0.0;
            }
            return true;
        }
        if (angle < -bound) {
            angle = -bound;
            if (velocity < 0.0) {
                velocity = 0.0;
            }
            return true;
        }
        return false;
    }

    /** Adds an instantaneous velocity kick, in the angle's unit per tick. */
    public void impulse(final double velocityDelta) {
        // A non-finite kick is dropped rather than corrupting the state.
        velocity += finite(velocityDelta, 0.0);
    }

    /** The current angle / length, in the unit the caller stepped in. */
    public double angle() {
        return angle;
    }

    /** The current velocity, in the angle's unit per tick. */
    public double velocity() {
        return velocity;
    }

    /** Pins the state; non-finite values count as 0. */
    public void set(final double angle, final double velocity) {
        this.angle = finite(angle, 0.0);
        this.velocity = finite(velocity, 0.0);
    }

    /** Snaps to rest: zero angle, zero velocity. */
    public void reset() {
        angle = 0.0;
        velocity = 0.0;
    }

    /** The clamped angular frequency last applied by {@link #configure} (NaN before). */
    public double configuredOmega() {
        return omega;
    }

    /** The clamped damping ratio last applied by {@link #configure} (NaN before the first call). */
    public double configuredZeta() {
        return zeta;
    }

    static double finite(final double value, final double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    @Override
    public String toString() {
        return "SpringSolver[θ=" + angle
                + "°, θ'=" + velocity
                + ", ω=" + omega
                + ", ζ=" + zeta + ']';
    }
}
