package dev.dorlavio.client.cosmetics.data.companion;

import dev.dorlavio.client.bedrock.particle.EmitterAnchor;
import dev.dorlavio.client.bedrock.particle.ParticleEffect;
import dev.dorlavio.client.bedrock.particle.ParticleEffects;
import dev.dorlavio.client.bedrock.particle.ParticleEmitter;
import dev.dorlavio.client.bedrock.particle.ParticleSystem;
import dev.dorlavio.client.cosmetics.data.CompanionFollow;
import dev.dorlavio.client.molang.MolangScope;

import java.util.Objects;

/**
 * One companion's runtime brain — the per-instance state that executes a parsed
 * {@link CompanionSpec}.
 *
 * <p>It decides, each client tick and for one owner:
 * <ul>
 *   <li><b>where</b> the companion sits, by driving a {@link CompanionFollow}
 *       toward the spec's owner-relative anchor, or toward an idle wander/sleep point;</li>
 *   <li><b>how close</b> it is to that anchor, and how fast it is moving, published as
 *       {@code companion_distance} and {@code companion_speed} among the other facts;</li>
 *   <li><b>which model state plays</b>, the first of the spec's states that is the default
 *       or whose {@code playsWhen} gate reads non-zero in the live scope;</li>
 *   <li><b>which particle emitter</b> is alive, swapped between the overall and the
 *       selected state's emitters as the state changes.</li>
 * </ul>
 *
 * <p>The brain has no Minecraft dependency: the caller hands it the owner position/yaw via
 * {@link #tick}, so it works with plain doubles.
 */
public final class CompanionBrain {

    /** Multiplier on the spec's smoothing while the companion is at or past its run distance. */
    public static final double RUN_GAIN = 2.6;

    /** Blocks per tick² of downward acceleration while a walking companion is airborne. */
    public static final double GRAVITY = 0.08;

    /** Approximate owner eye height, for pitching the head toward the owner. */
    public static final double OWNER_EYE = 1.62;

    /** A small speed threshold (blocks/second). */
    public static final double MOVING_EPSILON = 0.002;

    /** Owner-idle seconds. */
    public static final double AFK_SECONDS = 5.0;

    /** Seconds each wander leg is held before the companion picks the next point in the ring. */
    public static final double WANDER_LEG_SECONDS = 3.0;

    /** Wander speed relative to follow (the spec's smoothing): a relaxed amble, softer than a catch-up. */
    public static final double WANDER_GAIN = 0.5;

    /** Sleep speed relative to follow (the spec's smoothing): a slow settle, softer than the wander amble. */
    public static final double SLEEP_GAIN = 0.35;

    // Quasi-random phase steppers (golden-ratio family), used to turn the leg count into a
    // deterministic-yet-scattered heading and radius — no Math.random, so wander paths are stable and testable.
    private static final double PHI = 0.618033988749895;
    /**
     * Second golden-ratio stepper for the wander radius, kept apart from PHI so radius and heading
     * do not move in lockstep from leg to leg.
     */
    private static final double PHI2 = 0.754877666246693;

    private final CompanionSpec spec;
    private final String id; // instance id — prefixes the published facts so two companions stay independent
    private final double idPhase; // a per-companion offset so two wanderers never walk the same ring
    private final CompanionFollow follow = new CompanionFollow();
    /** Terrain knowledge for the walking path — {@link GroundSampler#NONE} until the host binds one. */
    private GroundSampler ground = GroundSampler.NONE;

    /** The bound particle system + anchor for the runtime emitters; null until bound. */
    private ParticleSystem particles;
    private EmitterAnchor particleAnchor = EmitterAnchor.ORIGIN;

    private ParticleEmitter emitter;   // the overall emitter, or the active state's override
    private String playing;            // the particle resource currently spawned (to diff on change)

    private long ticks;                // client-tick clock for the bob
    private boolean clockDriven;       // true once setClock drives the clock from outside

    // ground-following scratch (the walking path only)
    private double fallSpeed;          // current downward speed (blocks/tick)
    private double carryX, carryZ;     // horizontal carry velocity buffering target turn-rate
    private boolean onGround;

    private double ownerX, ownerY, ownerZ, ownerYaw; // last owner sample (for look-at + offset helpers)
    private boolean ownerKnown;

    // last-published per-frame facts (read by the renderer for the model offset, and mirrored into the scope)
    private double distance, speed, lookYaw, lookPitch;

    private int state = -1;            // the state currently selected for the model (index, or -1 = none)
    private int previousState = -1;    // the state last tick — to fire a swap only on change

    /** A brain for {@code spec} (the default spec when null), publishing under instance {@code id}. */
    public CompanionBrain(CompanionSpec spec, String id) {
        this.spec = spec == null ? CompanionSpec.DEFAULT : spec;
        this.id = id == null ? "companion" : id;
        // The prefixed names are built once here, so publishing each tick only sets variables and
        // never concatenates strings.
        this.prefixedFacts = prefix(FACTS);
        // two wanderers walk different rings: phase the leg-stepping by the companion id
        this.idPhase = frac(Math.abs((long) this.id.hashCode()) * PHI);
    }

    /** The spec this brain executes. */
    public CompanionSpec spec() { return spec; }

    /** The underlying follow trajectory (placed/teleported state). */
    public CompanionFollow follow() { return follow; }

    /**
     * Bind the terrain sampler the walking path grounds on — the world the companion
     * stands in. Ignored on the free-flying path (with no sampler the companion still
     * follows, hovering toward its anchor height).
     */
    public void setGround(GroundSampler sampler) {
        this.ground = sampler == null ? GroundSampler.NONE : sampler;
    }

    /**
     * Bind the shared particle system + anchor for the runtime emitters; the companion's emitters
     * then spawn as its active state asks for them.
     */
    public void bindParticles(ParticleSystem system, EmitterAnchor anchor) {
        this.particles = system;
        this.particleAnchor = anchor == null ? EmitterAnchor.ORIGIN : anchor;
    }

    /**
     * Advance the companion one client tick, given the owner's current world position
     * and body yaw (degrees). Moves the follow toward the owner-relative anchor (or an
     * idle wander/sleep point), then publishes the derived facts (distance, speed,
     * look-at, state) into {@code scope} and reconciles the particle emitter.
     */
    public void tick(double px, double py, double pz, double bodyYawDeg, MolangScope scope) {
        this.ownerX = px; this.ownerY = py; this.ownerZ = pz; this.ownerYaw = bodyYawDeg;
        this.ownerKnown = true;

        // This samples the position before any movement. Speed and distance are measured from it,
        // so it has to be read before the follow is stepped.
        double beforeX = follow.x(), beforeY = follow.y(), beforeZ = follow.z();
        boolean first = !follow.placed();
        double anchorX = CompanionFollow.anchorX(px, bodyYawDeg, spec);
        double anchorZ = CompanionFollow.anchorZ(pz, bodyYawDeg, spec);
        double anchorY = py + spec.height();

        // distance is measured to where the companion IS heading (its anchor), not to where it
        // sits this instant — so a follower coming from far away registers as far (→ run), and
        // shrinks as it closes in. 0 until placed.
        this.distance = first ? 0.0 : horizontal(anchorX - beforeX, anchorZ - beforeZ);

        // afk drives the selection and the label; it is sampled up front so the wander/sleep seek
        // below reads the same idle clock tick() then publishes. A live scope supplies afk_timer;
        // without one it reads 0 — a companion with no wander/sleep never leaves the follow anyway.
        this.afk = afkSeconds(scope);

        // idle ai — sleep, else wander past their seconds — steers the seek target now
        // (rather than the flank anchor): the same chase, just a different goal and gain.
        // A gain of 0 means no idle: fall through to the ordinary follow.
        double seek = idleTarget(px, py, pz, anchorX, anchorY, anchorZ);
        double followRate;
        if (seek <= 0) {
            // At run distance the gain is multiplied by RUN_GAIN and capped at 1. For example, a
            // smoothing of 0.3 becomes min(1, 0.78) = 0.78, and 0.5 becomes 1.
            followRate = distance >= spec.runDistance()
                ? Math.min(1, spec.smoothing() * RUN_GAIN) : spec.smoothing();
        } else {
            // idleTarget has already written the seek point into target. Overwriting the anchor
            // here means the ground path and the flight path chase it in place of the flank.
            anchorX = target[0]; anchorY = target[1]; anchorZ = target[2];
            followRate = seek;
        }

        if (spec.walksOnGround()) {
            tickGround(px, py, pz, bodyYawDeg, anchorX, anchorY, anchorZ, followRate, first);
        } else if (wandering || sleeping) {
            // idle-ai seek — the same chase as following, just at the idle rate and toward the
            // seek point (a wander point, or the rest beside the owner) instead of the moving
            // flank anchor: the companion walks over and settles to sleep there.
            follow.tickTowards(anchorX, anchorY, anchorZ, spec.teleportDistance(), followRate);
            onGround = false; fallSpeed = 0;
        } else {
            follow.tick(px, py, pz, bodyYawDeg, spec, followRate);
            onGround = false; fallSpeed = 0;
        }

        // Displacement over one tick times 20 ticks per second gives blocks per second. For
        // example, a 0.1-block step gives a speed of 2.0.
        this.speed = first ? 0.0
            : Math.sqrt(sq(follow.x() - beforeX) + sq(follow.y() - beforeY) + sq(follow.z() - beforeZ)) * 20.0;

        aim();
        // When setClock drives the clock, counting here as well would advance the bob twice per
        // tick.
        if (!clockDriven) ++ticks;
        publishTo(scope);
        runParticles();
    }

    /** The goal point for the idle seek (the sleep rest or the wander target), written here so
     *  {@link #tickGround}/the flight path consume {@code {x,y,z}} without allocating. */
    private final double[] target = new double[3];

    /**
     * The owner-idle seconds from the live scope's {@code afk_timer} context value.
     * {@code 0} when there is no scope or the timer is not a positive finite number.
     */
    private static double afkSeconds(MolangScope scope) {
        if (scope == null) return 0.0;
        double a = scope.context("afk_timer");
        // A NaN, infinite or negative timer reads as awake. This keeps a bad scope value from ever
        // triggering sleep or wander.
        return Double.isFinite(a) && a > 0 ? a : 0.0;
    }

    /**
     * Write the idle seek target into {@link #target} for the current {@link #afk} — the spec's
     * {@code sleep} first, else its {@code wander} ring — and return the gain to seek it at, or
     * {@code 0} when the companion is awake (caller then follows normally).
     */
    private double idleTarget(double px, double py, double pz, double anchorX, double anchorY, double anchorZ) {
        // Sleep is checked before wander, so once past the sleep seconds the wander ring is
        // ignored.
        sleeping = spec.sleepingAt(afk);
        CompanionSpec.Wander w = sleeping ? null : spec.wanderFor(afk);
        wandering = w != null;

        if (sleeping) {
            // Settle beside the owner: keep the rest once chosen, so a sleeper parks there
            // instead of re-rolling a new spot every tick — re-place only when the owner has
            // moved clear from it.
            restingSpot(px, py, pz, anchorX, anchorY, anchorZ);
            target[0] = restX; target[1] = restY; target[2] = restZ;
            // The gain has a floor of 0.01, so a zero smoothing still returns a positive gain. A
            // positive return is what tells tick() that an idle seek is active, since 0 means
            // follow normally.
            return Math.max(0.01, spec.smoothing() * SLEEP_GAIN);
        }
        // Clearing this only while awake means a sleeper keeps its rest spot across ticks, while
        // each new sleep picks a fresh one.
        restPlaced = false; // awake again → drop the rest so a future sleep re-finds a fresh one
        if (w == null) return 0;
        wanderTarget(w, px, py, pz, afk, target);
        return Math.max(0.01, spec.smoothing() * WANDER_GAIN);
    }

    // ---- sleep-rest memory ----
    private double restX, restY, restZ;
    private boolean restPlaced;

    /**
     * The rest spot beside the owner a sleeper settles on, chosen once and reused so the companion
     * parks there rather than thrashing to a fresh side every tick. Re-places only when the spot is
     * unset or the owner has moved more than the sleep distance plus two blocks away from it.
     */
    private void restingSpot(double px, double py, double pz, double anchorX, double anchorY, double anchorZ) {
        double leash = spec.sleep().distance() + 2.0; // re-place if the owner strays past the rest
        // The leash is measured from the owner to the rest spot. With a sleep distance of 3, the
        // owner can drift up to 5 blocks before the spot is re-placed.
        if (restPlaced && horizontal(px - restX, pz - restZ) <= leash) return;
        // along the owner's current flank: a ray from the owner through the anchor,
        // laid out spec.sleep().distance() from the owner.
        double dx = anchorX - px, dz = anchorZ - pz;
        double len = horizontal(dx, dz);
        // If the anchor sits on the owner, the ray has no direction. In that case it falls back to
        // unit -Z so the division below never divides by zero.
        if (len < 1e-6) { dx = 0; dz = -1; len = 1; }
        double k = spec.sleep().distance() / len;
        double hx = px + dx * k, hz = pz + dz * k;
        restX = hx; restY = anchorY; restZ = hz;
        restPlaced = true;
    }

    /**
     * The deterministic wander seek point for the current idle leg, written into {@code out}
     * ({@code x,y,z}). Depends only on its inputs and the brain's id: the leg count (idle seconds
     * past the ring's start, in {@link #WANDER_LEG_SECONDS} steps) drives two golden-ratio
     * steppers that pick an angle around the owner and a radius between 35% and 100% of the
     * ring's radius.
     */
    public void wanderTarget(CompanionSpec.Wander w, double px, double py, double pz,
                             double afkSeconds, double[] out) {
        // Time before afterSeconds clamps to leg 0. After that the leg advances every 3 s. For
        // example, 7.5 s past the start gives leg 2.
        double leg = Math.floor(Math.max(0, afkSeconds - w.afterSeconds()) / WANDER_LEG_SECONDS);
        // heading and radius as two independent quasi-random steppers over the leg,
        // phased per companion so two wanderers ring separately
        double theta = frac(leg * PHI + idPhase) * 2 * Math.PI;
        double f = frac(leg * PHI2 + idPhase * 3 + 0.5);
        // f is in [0, 1), so r ranges from 0.35 up to just under 1.0 times the ring radius. A ring
        // of radius 4 gives r between 1.4 and 4.
        double r = w.radius() * (0.35 + 0.65 * f);
        out[0] = px + Math.cos(theta) * r;
        out[1] = py + spec.height();          // hover at the spec's height — wander stays level
        out[2] = pz + Math.sin(theta) * r;
    }

    /** The wander ring currently active, or null when the companion is sleeping or not wandering. */
    public CompanionSpec.Wander activeWander() { return sleeping ? null : spec.wanderFor(afk); }

    /** Total owner-idle seconds sampled at the last tick/publish ({@code 0} awake). Drives {@code companion_afk}. */
    public double afkSeconds() { return afk; }

    /** Whether the companion is currently ambling the wander ring (idle, not yet asleep). */
    public boolean isWandering() { return wandering; }

    /** Whether the companion is currently sleeping (idle past the spec's sleep seconds). */
    public boolean isSleeping() { return sleeping; }

    /** Total owner-idle seconds — the gate {@code companion_afk} exposes to molang. */
    private double afk;
    private boolean wandering, sleeping;

    /**
     * frac returns 0 for a NaN or infinite input. This keeps non-finite headings and radii out of
     * the target.
     */
    private static double frac(double v) { double f = v - Math.floor(v); return Double.isFinite(f) ? f : 0; }

    /** Drive the clock from an external client-tick count instead of counting our own ticks. */
    public void setClock(long clientTicks) {
        this.ticks = clientTicks;
        this.clockDriven = true;
    }

    /**
     * Publish the per-frame facts into a live scope — look, distance, speed, movement,
     * ground/fall, bob and idle facts — then select the active state and publish the
     * state index and per-state flags.
     */
    public void publishTo(MolangScope scope) {
        // The idle flags are re-derived here because publishTo may be called without tick().
        // Published facts then always match the scope's current afk_timer.
        this.afk = afkSeconds(scope);
        this.sleeping = spec.sleepingAt(afk);
        this.wandering = !sleeping && spec.wanderFor(afk) != null;
        publish(scope);
        selectState(scope);
        publishState(scope);
    }

    // ---------------- ground-following path (walksOnGround) ----------------

    private void tickGround(double px, double py, double pz, double bodyYawDeg,
                            double anchorX, double anchorY, double anchorZ, double smoothing, boolean first) {
        if (first) {
            // A fresh arrival never drifts in from the sky: snap to the flank anchor,
            // grounded in place on the floor beneath it.
            follow.place(px, py, pz, bodyYawDeg, spec);
            // Any placement zeroes the carry and fall buffers. Otherwise old momentum would fling
            // the companion away from its new spot.
            carryX = 0; carryZ = 0; fallSpeed = 0;
            settle();
            return;
        }

        // strand teleport: a distant seek point snaps the companion back to its flank anchor
        // rather than marching it all the way over
        double dx = anchorX - follow.x(), dz = anchorZ - follow.z(), dy = anchorY - follow.y();
        double tp = spec.teleportDistance();
        // The distance check is 3D and compares squared values to avoid a square root. A tall
        // vertical gap alone can also trigger the teleport.
        if (dx * dx + dy * dy + dz * dz > tp * tp) {
            follow.place(px, py, pz, bodyYawDeg, spec);
            carryX = 0; carryZ = 0; fallSpeed = 0;
            settle();
            return;
        }

        // buffered ease toward the anchor: carry = carry·f + (anchor − pos)·k·(1 − f).
        // Only the horizontal axes carry; the vertical axis is handled by the
        // step-up / step-down logic below.
        double f = Math.clamp(spec.physics().friction(), 0, 0.999);
        double k = Math.clamp(smoothing, 0.01, 1);
        // This is an exponential blend. With f = 0.5, k = 0.2 and dx = 4, an empty carry becomes
        // 0.4 after one tick.
        carryX = carryX * f + dx * k * (1 - f);
        carryZ = carryZ * f + dz * k * (1 - f);

        double nx = follow.x() + carryX, nz = follow.z() + carryZ;
        double ny = follow.y();
        double floor = ground.surfaceUnder(nx, ny, nz, spec.physics().stepHeight());
        // NEGATIVE_INFINITY is the no-surface signal, and GroundSampler.NONE reaches this branch
        // as well.
        if (floor == Double.NEGATIVE_INFINITY) {
            // No terrain found (or no sampler bound): there is nothing to stand on,
            // so ease toward the anchor height instead.
            ny += (anchorY - ny) * k;
            onGround = false; fallSpeed = 0;
        } else {
            double target = floor + spec.hover();
            double rise = target - ny;
            // The 1e-9 tolerance lets a rise of exactly the step height count as a step despite
            // floating-point rounding.
            if (rise > 0 && rise <= spec.physics().stepHeight() + 1e-9) {
                ny = target;                       // walk up the step
                fallSpeed = 0; onGround = true;
            } else if (rise > 0) {
                // a wall taller than its step — halt horizontal travel rather than jump high
                nx = follow.x(); nz = follow.z();
                carryX = 0; carryZ = 0; onGround = true;
            } else {
                // The fall speed grows by GRAVITY each tick up to maxFall. With maxFall 0.5, it
                // reaches the cap after about 7 ticks.
                fallSpeed = Math.min(fallSpeed + GRAVITY, spec.physics().maxFall());
                ny -= fallSpeed;
                if (ny <= target) {                // land on the floor rather than sink below it
                    ny = target; fallSpeed = 0; onGround = true;
                } else {
                    onGround = false;
                }
            }
        }
        follow.set(nx, ny, nz);
    }

    /**
     * Drop a fresh companion onto the surface beneath it — the arrival (and teleport) path.
     * Sampled from the body's own position; when no surface is found it stays where it was placed.
     */
    private void settle() {
        double floor = ground.surfaceUnder(follow.x(), follow.y(), follow.z(), spec.physics().stepHeight());
        if (floor != Double.NEGATIVE_INFINITY) {
            double y = floor + spec.hover();
            // The position is set twice. If set keeps a previous sample for interpolation, doing
            // this leaves no lerp from the placement height to the floor.
            this.follow.set(follow.x(), y, follow.z());
            this.follow.set(follow.x(), y, follow.z());
            onGround = true;
        }
    }

    // ---------------- look-at + states + particles ----------------

    private void aim() {
        if (spec.lookAtPlayer() && follow.placed()) {
            this.lookYaw = CompanionFollow.lookYawDegrees(follow.x(), follow.z(), ownerX, ownerZ, ownerYaw);
            double hx = ownerX - follow.x(), hz = ownerZ - follow.z();
            double horiz = Math.sqrt(hx * hx + hz * hz);
            double dy = (ownerY + OWNER_EYE) - (follow.y() + spec.physics().eyeHeight());
            // When the companion's eye coincides with the owner's eye, atan2 has no direction, so
            // pitch falls back to 0. The sign is negated so that a positive dy, meaning the owner
            // is above, gives a negative pitch.
            this.lookPitch = (horiz < 1e-6 && Math.abs(dy) < 1e-6) ? 0 : -Math.toDegrees(Math.atan2(dy, horiz));
        } else {
            this.lookYaw = 0; this.lookPitch = 0;
        }
    }

    /**
     * Choose the active state — the index of the first state (in spec order) that is the
     * default or whose {@code playsWhen} gate reads non-zero in the live scope, or {@code -1}
     * when none does. A non-finite gate value reads as not-active, and without a scope every
     * gate reads 0. Records the previous selection so {@link #stateChanged()} can fire the
     * swap only when it changes.
     */
    private void selectState(MolangScope scope) {
        previousState = state;
        int chosen = -1;
        for (int i = 0; i < spec.states().size(); i++) {
            var s = spec.states().get(i);
            // A default state ends the scan. States listed after it are never chosen, even when
            // their gates are active.
            if (s.isDefault()) { chosen = i; break; } // the spec's default — no gate
            double v = (scope == null) ? 0 : s.playsWhen().eval(scope);
            if (Double.isFinite(v) && v != 0) { chosen = i; break; }
        }
        this.state = chosen;
    }

    /** The active state's name, or {@code null} when no state is active. */
    public String stateName() {
        var s = spec.state(state);
        return s == null ? null : s.name();
    }

    /** The active state's index into {@link CompanionSpec#states()}, or {@code -1}. */
    public int stateIndex() { return state; }

    /** Whether the active state changed on the last {@link #tick}/{@link #publishTo} — a swap fires. */
    public boolean stateChanged() { return state != previousState; }

    /** The per-frame facts, in publish order. The final one is the brain-owned integer state fact. */
    private static final String[] FACTS = {
        "look_x", "look_y", "look_yaw", "companion_distance", "companion_speed",
        "companion_moving", "companion_run", "companion_ground", "companion_fall",
        "companion_bob", "companion_afk", "companion_wander", "companion_sleep",
        "companion_state"
    };
    private static final int STATE_FACT = FACTS.length - 1; // companion_state: the active state's index

    /** Each bare fact prefixed with this companion's instance id (built once from {@link #id}). */
    private final String[] prefixedFacts;

    /** {@code companion_state_<name>} per state (active → 1), plus their per-instance counterparts. */
    private String[] stateFlags;
    private String[] prefixedStateFlags;

    private String[] prefix(String[] bases) {
        String[] out = new String[bases.length];
        for (int i = 0; i < bases.length; i++) out[i] = id + "_" + bases[i];
        return out;
    }

    private void ensureStateFlags() {
        // The flag names are built lazily once and cached. This assumes the spec's state list does
        // not change after the first publish.
        if (stateFlags != null) return;
        stateFlags = new String[spec.states().size()];
        for (int i = 0; i < stateFlags.length; i++)
            stateFlags[i] = "companion_state_" + spec.states().get(i).name();
        prefixedStateFlags = prefix(stateFlags);
    }

    private void publish(MolangScope scope) {
        if (scope == null) return;
        // Publish each fact under its bare name AND the instance-prefixed name, so a model's
        // molang can scope itself to its own companion ("<instance>_companion_*")
        // without colliding with another instance on the same host.
        set(scope, 0, lookPitch);
        set(scope, 1, lookYaw);
        set(scope, 2, lookYaw);
        set(scope, 3, distance);
        set(scope, 4, speed);
        set(scope, 5, speed > 0.04 ? 1 : 0);
        set(scope, 6, distance >= spec.runDistance() ? 1 : 0);
        set(scope, 7, onGround ? 1 : 0);
        set(scope, 8, fallSpeed);
        set(scope, 9, bob(0));
        set(scope, 10, afk);
        set(scope, 11, wandering ? 1 : 0);
        set(scope, 12, sleeping ? 1 : 0);
    }

    /** Publish the integer state fact + one flag per state (active → 1, others → 0), bare and per-instance. */
    private void publishState(MolangScope scope) {
        if (scope == null) return;
        set(scope, STATE_FACT, state);
        if (spec.states().isEmpty()) return;
        ensureStateFlags();
        for (int i = 0; i < stateFlags.length; i++) {
            double v = (i == state) ? 1 : 0;
            scope.setVariable(stateFlags[i], v);
            scope.setVariable(prefixedStateFlags[i], v);
        }
    }

    private void set(MolangScope scope, int fact, double v) {
        // Non-finite values are published as 0, so NaN never enters the molang scope.
        double safe = Double.isFinite(v) ? v : 0;
        scope.setVariable(FACTS[fact], safe);          // bare
        scope.setVariable(prefixedFacts[fact], safe);  // per-instance
    }

    // ---------------- particles ----------------

    /** The particle resource the active state wants — its own {@code particles}, else the spec's overall. */
    public String activeParticles() {
        var s = spec.state(state);
        return (s != null && s.particles() != null) ? s.particles() : spec.particles();
    }

    /** Reconcile the live emitter to {@link #activeParticles()}: spawn the wanted effect when it differs, kill the old one, spawn nothing when none is wanted. */
    private void runParticles() {
        // With no particle system bound, playing stays unchanged. After bindParticles, the next
        // tick then spawns whatever effect is wanted.
        if (particles == null) return;
        String want = activeParticles();
        if (Objects.equals(want, playing)) return; // still the same resource — keep streaming it
        if (emitter != null) { emitter.kill(); emitter = null; } // drop the prior effect
        // playing is recorded even when loading fails. A missing effect is therefore not retried
        // every tick until the wanted resource changes.
        playing = want;
        if (want == null) return;
        ParticleEffect effect = ParticleEffects.loadQuietly(want);
        if (effect != null) emitter = particles.play(effect, particleAnchor);
    }

    // ---------------- model placement ----------------

    /**
     * Write this frame’s model translation into {@code out}, in the model’s scaled
     * space ({@code offset → offset/0.9375}), interpolated between the last two follow
     * positions by {@code partialTick}, and including the {@linkplain #bob(float) bob}.
     *
     * <p>A {@linkplain CompanionSpec#isShoulderMounted() shoulder-mounted} companion has no anchor
     * at all — it rides the owner, so {@code out} is just the
     * {@code (offset_x, -(offset_y + bob), -offset_z)} mount nudge, scaled the same way.
     *
     * <p>For an airborne companion the position is lifted by the spec’s {@link CompanionSpec#hover hover};
     * a walking companion rides its grounded position.
     * Before the companion is placed it returns the nominal flank offset.
     */
    public void modelOffset(float partialTick, double[] out) {
        modelOffset(partialTick, ownerX, ownerY, ownerZ, ownerYaw, out);
    }

    /**
     * {@link #modelOffset(float, double[])} against a given owner frame (position and yaw) instead of
     * the last owner sample. The shoulder-mounted path ignores the frame. A non-finite component
     * falls back to the last owner sample for that value.
     */
    public void modelOffset(float partialTick, double ownerFrameX, double ownerFrameY, double ownerFrameZ,
                            double ownerFrameYaw, double[] out) {
        if (spec.isShoulderMounted()) {
            // 0.9375 is the model-space scale this class divides every offset by. For example, an
            // offset of 1.5 becomes 1.6.
            out[0] =  spec.offsetX() / 0.9375;
            out[1] = -(spec.offsetY() + bob(partialTick)) / 0.9375;
            out[2] = -spec.offsetZ() / 0.9375;
            return;
        }
        // Until the first tick, the owner sample is only the default zeros. Subtracting it would
        // place the model in world space, so the nominal offset is used instead.
        if (follow.placed() && ownerKnown) {
            // floating lifts the position by the spec's hover so the model flies; a walking
            // companion stands on the terrain, so no artificial hover applies.
            double lift = spec.walksOnGround() ? 0 : spec.hover();
            double ox = Double.isFinite(ownerFrameX) ? ownerFrameX : ownerX;
            double oy = Double.isFinite(ownerFrameY) ? ownerFrameY : ownerY;
            double oz = Double.isFinite(ownerFrameZ) ? ownerFrameZ : ownerZ;
            double yaw = Double.isFinite(ownerFrameYaw) ? ownerFrameYaw : ownerYaw;
            CompanionFollow.toModelOffset(follow.lerpX(partialTick) - ox,
                                          follow.lerpY(partialTick) + lift + bob(partialTick) - oy,
                                          follow.lerpZ(partialTick) - oz, yaw, out);
        } else {
            // not yet placed: a nominal flank offset
            out[0] = -spec.sideOffset() / 0.9375;
            out[1] = -(spec.height() + spec.hover() + bob(partialTick)) / 0.9375;
            out[2] = spec.followDistance() / 0.9375;
        }
    }

    private final double[] scratch = new double[3];

    /** One component (0=x,1=y,2=z) of {@link #modelOffset(float, double[])}. */
    public double modelOffset(float partialTick, int component) {
        // This reuses the shared scratch array, so the method is not reentrant. It also computes
        // the full vector even though it returns only one component.
        modelOffset(partialTick, scratch);
        return scratch[component];
    }

    // ---------------- bob ----------------

    /**
     * The hover bob at {@code partialTick}: {@code sin(2π·(ticks+pt)·0.05 / bobPeriod)
     * * bobAmplitude}, in blocks. {@code 0} when the amplitude is zero or the period is not positive.
     * The clock is converted to seconds at 0.05 s per tick.
     */
    public double bob(float partialTick) {
        if (spec.bobAmplitude() == 0 || spec.bobPeriod() <= 0) return 0;
        // The partial tick smooths the bob between ticks. With a period of 2 s, the bob peaks at
        // tick 10.
        double t = (ticks + partialTick) * 0.05; // seconds, 0.05 s/tick
        return Math.sin(2 * Math.PI * t / spec.bobPeriod()) * spec.bobAmplitude();
    }

    // ---------------- readouts ----------------

    /** Horizontal distance from the followed body to its flank anchor (the {@code companion_distance} fact). */
    public double distanceToAnchor() { return distance; }

    /** Speed in blocks/second over the last tick (the {@code companion_speed} fact). */
    public double speed() { return speed; }

    /** The last look-at yaw (degrees), or 0 when look-at is off / unplaced. */
    public double lookYaw() { return lookYaw; }

    /** The last look-at pitch (degrees), or 0 when look-at is off / unplaced. */
    public double lookPitch() { return lookPitch; }

    /** Whether a walking companion's feet are on the ground this tick ({@code false} for airborne kinds). */
    public boolean isOnGround() { return onGround; }

    /** The downward fall speed accrued by a walking companion (blocks/tick; 0 grounded). */
    public double fallSpeed() { return fallSpeed; }

    /** The clock in client ticks. */
    public long tickCount() { return ticks; }

    /** Forget the trajectory AND the clocks — the companion re‑arrives fresh. */
    public void forget() {
        follow.forget();
        ticks = 0;
        clockDriven = false;
        fallSpeed = 0; carryX = 0; carryZ = 0; onGround = false;
        ownerKnown = false;
        distance = 0; speed = 0;
        state = -1; previousState = -1;
        afk = 0; wandering = false; sleeping = false; restPlaced = false;
        // The emitter is killed and playing is cleared, so after the companion re-arrives
        // runParticles spawns the effect again.
        if (emitter != null) { emitter.kill(); emitter = null; }
        playing = null;
    }

    private static double horizontal(double dx, double dz) { return Math.sqrt(dx * dx + dz * dz); }

    private static double sq(double v) { return v * v; }
}
