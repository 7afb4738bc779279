package dev.dorlavio.client.bedrock.particle;

import dev.dorlavio.client.molang.MolangParser;
import dev.dorlavio.client.molang.MolangQueryResolver;
import dev.dorlavio.client.molang.MolangScope;

import java.util.List;
import java.util.SplittableRandom;
import java.util.random.RandomGenerator;

/**
 * The live simulation of one emitter: owns a {@link MolangScope} bound to a
 * {@link ParticleQueries} resolver, and a struct-of-arrays store of live
 * particles.
 *
 * <p><b>Time is discrete.</b> {@link #tick()} advances the emitter by one fixed
 * step of {@link #TICK_SECONDS} and never reads wall-clock deltas. Between ticks,
 * {@link #appearance} derives a presentation sample from the tick state and the
 * frame's partial tick — render interpolation, not simulation time.
 * {@link #tick(int)} lets a caller fast-forward an emitter with no replay of
 * frames.</p>
 *
 * <p>The store is sized to {@code max(max_particles, num_particles)} clamped
 * to {@link #HARD_CAPACITY}; over-cap spawns are dropped. It is compacted by
 * swap-remove.</p>
 *
 * <p>NOT thread-safe: one emitter, one thread.</p>
 */
public final class ParticleEmitter {

    /** One Minecraft tick, in seconds — the step every rate is integrated over. */
    public static final double TICK_SECONDS = 0.05;

    /** Store size used when the effect has no rate component. */
    private static final int DEFAULT_CAPACITY = 64;

    /** Upper bound on a single emitter's particle store — protects the client. */
    private static final int HARD_CAPACITY = 20_000;

    /** Accumulated-time slack absorbing floating-point error at lifecycle edges. */
    private static final double CLOCK_EPS = 1.0e-9;

    /**
     * SLEEPING is entered only from a LOOPING lifetime whose sleep_time is above zero. DEAD is
     * reached only through settleDead, kill or clear.
     */
    public enum State {
        /** Running: emitter clock advancing, particles simulating. */
        ACTIVE,
        /** A looping emitter between cycles: no spawning, existing particles age out. */
        SLEEPING,
        /** Terminal and empty: every particle dead. */
        DEAD
    }

    private final ParticleEffect effect;
    private final MolangScope scope;
    private final ParticleQueries queries;
    private final ParticleCurve[] curves;             // hoisted off the per-particle hot path

    private RandomGenerator random = new SplittableRandom();
    private EmitterAnchor anchor = EmitterAnchor.ORIGIN;
    private final EmitterTransform transform = new EmitterTransform();
    private final EmitterTransform previous = new EmitterTransform();
    private final EmitterTransform frame = new EmitterTransform();
    private boolean transformPrimed;                  // previous trails transform after the 1st tick
    private double aabbX = 0.3;                       // entity-aabb shape bounds, world units
    private double aabbY = 0.9;
    private double aabbZ = 0.3;

    private State state = State.DEAD;                 // DEAD until start(); expired stays true
    private boolean expired = true;                   // emitter lifecycle has ended (or never ran)
    private boolean started;                          // start() called, never reset
    private boolean spawning;                         // spawn curves allow spawning right now
    private double emitterAge;                        // emitter-local clock, seconds this cycle
    private double activeTime;                        // active duration this cycle
    private double sleepRemaining;                    // sleep time left in SLEEPING
    private double spawnAccumulator;                  // fractional-particle remainder for steady rate

    // Anchor velocity this tick: emitter motion expressed as an initial-velocity
    // contribution for world-space particles. Honoured only when
    // localSpace.velocity is true.
    private double velocityX;
    private double velocityY;
    private double velocityZ;

    // --- SoA store: every array is `capacity` long, slot-addressed ---
    private int capacity;
    private int count;
    private double[] posX = new double[0];            // WORLD space, or emitter-local when localSpace.position
    private double[] posY = new double[0];
    private double[] posZ = new double[0];
    private double[] prevX = new double[0];           // last tick's position / rotation, for render interp
    private double[] prevY = new double[0];
    private double[] prevZ = new double[0];
    private double[] velX = new double[0];
    private double[] velY = new double[0];
    private double[] velZ = new double[0];
    private double[] dirX = new double[0];            // appearance orientation vector (normalised)
    private double[] dirY = new double[0];
    private double[] dirZ = new double[0];
    private double[] originX = new double[0];         // emission origin for parametric motion
    private double[] originY = new double[0];
    private double[] originZ = new double[0];
    private double[] rot = new double[0];
    private double[] prevRot = new double[0];
    private double[] rotRate = new double[0];
    private double[] age = new double[0];
    private double[] life = new double[0];
    private double[] rnd = new double[0];             // 4 per particle, fixed at birth

    // Reusable scratch vectors — sized to the longest use, never reallocated.
    private final double[] v3 = new double[3];
    private final double[] v3b = new double[3];
    private final double[] v4 = new double[4];
    private final double[] v4b = new double[4];
    private final double[] v2 = new double[2];
    private final double[] v2b = new double[2];
    private final double[] v2c = new double[2];

    /** An emitter with its own scope over {@link MolangParser#defaultParser()}. */
    public ParticleEmitter(ParticleEffect effect) {
        this(effect, MolangParser.defaultParser().newScope());
    }

    /** Share one scope (and its environment) across several emitters. */
    public ParticleEmitter(ParticleEffect effect, MolangScope scope) {
        this.effect = effect;
        this.scope = scope;
        this.queries = new ParticleQueries(scope);
        // The scope holds one resolver. When several emitters share a scope, the emitter
        // constructed last owns it until another calls setParent.
        scope.setQueryResolver(queries);
        List<ParticleCurve> list = effect.curves();
        this.curves = list.toArray(new ParticleCurve[0]);
    }

    public ParticleEffect effect() { return effect; }

    public MolangScope scope() { return scope; }

    public ParticleQueries queries() { return queries; }

    /** Swap the parent resolver the particle queries chain to. */
    public void setParent(MolangQueryResolver parent) {
        queries.setParent(parent);
        // Reinstalls this emitter's resolver, which also takes a shared scope back from any other
        // emitter bound to it.
        scope.setQueryResolver(queries);
    }

    /** Set where the world anchor sits. {@code null} reverts to {@link EmitterAnchor#ORIGIN}. */
    public void setAnchor(EmitterAnchor anchor) {
        this.anchor = anchor == null ? EmitterAnchor.ORIGIN : anchor;
        // Forces the next tick to re-prime, so the jump to the new anchor is not read as a
        // one-tick velocity.
        this.transformPrimed = false;
    }

    /**
     * Set the random source used for spawn randoms and shape sampling, and hand it to the scope.
     * {@code null} installs a fresh {@link SplittableRandom}. Particles already alive keep their
     * randoms.
     */
    public void setRandom(RandomGenerator random) {
        this.random = random == null ? new SplittableRandom() : random;
        this.scope.setRandom(this.random);
    }

    /** Supply the entity-aabb shape's bounds in world units (half-extents), else the default 0.3/0.9/0.3. */
    public void setEntityBounds(double halfX, double halfY, double halfZ) {
        this.aabbX = halfX;
        this.aabbY = halfY;
        this.aabbZ = halfZ;
    }

    /** The world transform particles are placed against — sampled from the anchor each tick. */
    public EmitterTransform transform() { return transform; }

    /** Start (or restart) the emitter clock, wipe live particles, run {@code creation}. */
    public void start() {
        count = 0;
        emitterAge = 0.0;
        spawnAccumulator = 0.0;
        started = true;
        expired = false;
        state = State.ACTIVE;
        primeTransform();       // seed previous == transform so the first tick records no spurious velocity
        // ensureCapacity must run before beginCycle, because the instant burst is clamped to
        // capacity.
        ensureCapacity();
        beginCycle();
    }

    /** Stop spawning; existing particles continue to their natural death. */
    public void kill() {
        expired = true;
        spawning = false;
        if (state != State.DEAD) {
            // A SLEEPING emitter is switched to ACTIVE so its remaining particles keep aging
            // through the active path. expired keeps spawnSteady and the looping restart from
            // firing.
            state = count == 0 ? State.DEAD : State.ACTIVE;
        }
    }

    /** Discard live particles; the emitter goes DEAD if its lifecycle has already ended. */
    public void clear() {
        count = 0;
        // While the lifecycle is still running the state is left alone, so an ACTIVE emitter keeps
        // spawning after a clear.
        if (expired) {
            state = State.DEAD;
        }
    }

    /** True once started and fully drained — the point a caller stops rendering the layer. */
    public boolean finished() {
        // The started check excludes a never-started emitter, which is also expired and empty.
        return started && expired && count == 0;
    }

    public State state() { return state; }

    public int count() { return count; }

    public int capacity() { return capacity; }

    /** Current emitter-local age, seconds into the active period. */
    public double emitterAge() { return emitterAge; }

    /** Active duration of the current cycle, seconds. */
    public double emitterLifetime() { return activeTime; }

    /** Advance by one simulation tick. A sleeping looping emitter consumes a tick of its sleep. */
    public void tick() {
        if (state == State.DEAD) {
            return;
        }
        advanceTransform();
        if (state == State.SLEEPING) {
            // The emitter clock, per_update and spawning are all frozen while sleeping; only
            // particles advance.
            sleepRemaining -= TICK_SECONDS;
            updateParticles();
            // Particles are aged before the new cycle begins, so the new cycle's instant burst is
            // not aged until the next tick.
            if (sleepRemaining <= CLOCK_EPS) {
                beginCycle();
            }
            settleDead();
            return;
        }
        // The clock advances before it is published, so the first tick after start() sees an
        // emitter age of 0.05, not 0.
        emitterAge += TICK_SECONDS;
        publishEmitter();
        ParticleEffect.Initialization init = effect.initialization();
        // per_update runs before the lifetime rule, so activation and expiration expressions see
        // values it sets this tick.
        if (init != null && init.perUpdate() != null) {
            init.perUpdate().eval(scope);
        }
        updateLifetime();
        // Spawning comes before updateParticles, so particles born this tick are integrated once
        // and end the tick at age 0.05.
        if (spawning && !expired && state == State.ACTIVE) {
            spawnSteady();
        }
        updateParticles();
        settleDead();
    }

    /** Advance {@code ticks} ticks in a tight loop — fast-forward, no replay of frames. */
    public void tick(int ticks) {
        // Zero or negative counts do nothing.
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Mark the emitter dead once its lifecycle has ended and particles have drained. */
    private void settleDead() {
        if (expired && count == 0) {
            state = State.DEAD;
        }
    }

    /** Apply the lifecycle model's end-of-period rule after the emitter clock advances. */
    private void updateLifetime() {
        ParticleEffect.Lifetime lifetime = effect.lifetime();
        // Without a lifetime component the emitter never expires by itself; only kill() ends it.
        if (lifetime == null) {
            return;
        }
        switch (lifetime.mode()) {
            case ONCE:
                // CLOCK_EPS absorbs summation error. With active_time 1.0, twenty steps of 0.05
                // may sum to just under 1.0 and would otherwise need a 21st tick.
                if (emitterAge >= activeTime - CLOCK_EPS) {
                    expired = true;
                    spawning = false;
                }
                break;
            case LOOPING:
                // The expired guard keeps a killed looping emitter from starting another cycle.
                if (!expired && emitterAge >= activeTime - CLOCK_EPS) {
                    // A negative sleep time counts as zero. That restarts the cycle in this same
                    // tick, and spawnSteady then runs at emitter age 0.
                    sleepRemaining = Math.max(0.0, lifetime.sleepTime().eval(scope));
                    if (sleepRemaining > 0.0) {
                        state = State.SLEEPING;
                        spawning = false;
                    } else {
                        beginCycle();
                    }
                }
                break;
            case EXPRESSION:
                // Expiration takes precedence over activation and lasts until start(); nothing
                // else clears expired.
                if (lifetime.expiration() != null && lifetime.expiration().eval(scope) != 0.0) {
                    expired = true;
                    spawning = false;
                } else {
                    spawning = lifetime.activation() == null || lifetime.activation().eval(scope) != 0.0;
                    if (!spawning) {
                        // Dropping the carried fraction keeps a stored partial particle from
                        // appearing the moment activation turns back on.
                        spawnAccumulator = 0.0;
                    }
                }
                break;
        }
    }

    /** Reset the per-cycle clock/state and run the cycle-start side effects. */
    private void beginCycle() {
        emitterAge = 0.0;
        spawnAccumulator = 0.0;
        state = State.ACTIVE;
        spawning = true;
        // Fresh emitter randoms for each cycle
        for (int i = 0; i < 4; i++) {
            // Slots 2 to 5 are drawn only here, so they stay fixed for a whole cycle. A setRandom
            // call affects them from the next cycle.
            queries.values[2 + i] = random.nextDouble();
        }
        ParticleEffect.Lifetime lifetime = effect.lifetime();
        activeTime = 0.0;
        if (lifetime != null && lifetime.activeTime() != null) {
            // Published first so active_time is evaluated at emitter age 0, then published again
            // below because activeTime has changed.
            publishEmitter();
            activeTime = lifetime.activeTime().eval(scope);
        }
        publishEmitter();
        ParticleEffect.Initialization init = effect.initialization();
        if (init != null && init.creation() != null) {
            init.creation().eval(scope);
        }
        ParticleEffect.Rate rate = effect.rate();
        if (rate != null && rate.mode() == ParticleEffect.RateMode.INSTANT) {
            // The burst is clamped to [0, capacity], so a negative num_particles spawns nothing.
            // The INSTANT burst repeats on every looping cycle.
            int n = Math.min(Math.max(0, rate.numParticles().evalInt(scope)), capacity);
            for (int i = 0; i < n; i++) {
                spawn();
            }
        }
    }

    /** Publish the emitter-local clock so particle-spawn curves / counts see current time. */
    private void publishEmitter() {
        // Layout of queries.values as this class uses it: 0 emitter age, 1 active time, 2 to 5
        // emitter randoms, 6 particle age, 7 particle lifetime, 8 to 11 particle randoms.
        queries.values[0] = emitterAge;
        queries.values[1] = activeTime;
        queries.publish(scope);
    }

    /** Whole particles (plus carried fraction) for one tick of {@code rate} integration. */
    private void spawnSteady() {
        ParticleEffect.Rate rate = effect.rate();
        if (rate == null || rate.mode() != ParticleEffect.RateMode.STEADY) {
            return;
        }
        double perSecond = rate.spawnRate().eval(scope);
        // The negated test also treats NaN as no spawning and clears the carried fraction.
        if (!(perSecond > 0.0)) {
            spawnAccumulator = 0.0;
            return;
        }
        // For example, 30 per second gives 1.5 per tick. The first tick spawns 1 and carries 0.5;
        // the second reaches 2.0 and spawns 2.
        spawnAccumulator += perSecond * TICK_SECONDS;
        int n = (int) spawnAccumulator;
        if (n > capacity) {
            n = capacity;
        }
        // Only whole particles leave the accumulator. When n was clamped to capacity, the excess
        // stays in it.
        spawnAccumulator -= n;
        for (int i = 0; i < n; i++) {
            if (count >= capacity) {
                spawnAccumulator = 0.0;   // store full: drop the remainder
                break;
            }
            spawn();
        }
    }

    /** Size the SoA store from the spawn rate; only ever grows. */
    private void ensureCapacity() {
        int wanted = DEFAULT_CAPACITY;
        ParticleEffect.Rate rate = effect.rate();
        if (rate != null) {
            publishEmitter();
            // Evaluated at emitter age 0 with whatever activeTime the previous cycle left, which
            // is 0 before the first start.
            int max = rate.maxParticles() != null ? rate.maxParticles().evalInt(scope) : 0;
            int instant = rate.numParticles() != null ? rate.numParticles().evalInt(scope) : 0;
            wanted = Math.max(max, instant);
            if (wanted <= 0) {
                // When both values are at or below zero the store gets one slot. For example,
                // max_particles 0 and num_particles 0 yield 1.
                wanted = Math.max(1, max);
            }
        }
        // Clamps to [1, HARD_CAPACITY]. For example, max_particles 50000 gives 20000 slots, and
        // further spawns are dropped.
        wanted = Math.max(1, Math.min(wanted, HARD_CAPACITY));
        // The store never shrinks, so a restart with a smaller rate keeps the larger arrays.
        if (capacity >= wanted) {
            return;
        }
        // The new arrays are not copied from the old ones. start() sets count to 0 before calling
        // this, so no live particle is carried across.
        capacity = wanted;
        posX = new double[capacity];
        posY = new double[capacity];
        posZ = new double[capacity];
        prevX = new double[capacity];
        prevY = new double[capacity];
        prevZ = new double[capacity];
        velX = new double[capacity];
        velY = new double[capacity];
        velZ = new double[capacity];
        dirX = new double[capacity];
        dirY = new double[capacity];
        dirZ = new double[capacity];
        originX = new double[capacity];
        originY = new double[capacity];
        originZ = new double[capacity];
        rot = new double[capacity];
        prevRot = new double[capacity];
        rotRate = new double[capacity];
        age = new double[capacity];
        life = new double[capacity];
        // Four randoms per particle: particle i uses indices 4i to 4i+3.
        rnd = new double[capacity * 4];
    }

    // ================================================================
    // Transform & spawning
    // ================================================================

    /** Prime both ends of the anchor transform to the same sample (zero starting velocity). */
    private void primeTransform() {
        transform.identity();
        transform.setPosition(0.0, 0.0, 0.0);
        anchor.sample(transform);
        previous.set(transform);
        velocityX = 0.0;
        velocityY = 0.0;
        velocityZ = 0.0;
        transformPrimed = true;
    }

    /** Shift the frame (previous <- transform), sample the anchor, derive velocity. */
    private void advanceTransform() {
        if (!transformPrimed) {
            // The priming tick reports zero velocity and does not shift previous.
            primeTransform();
            return;
        }
        previous.set(transform);
        anchor.sample(transform);
        // For example, an anchor moving 0.1 units per tick gives 2.0 units per second.
        velocityX = (transform.x - previous.x) / TICK_SECONDS;
        velocityY = (transform.y - previous.y) / TICK_SECONDS;
        velocityZ = (transform.z - previous.z) / TICK_SECONDS;
    }

    /** Evaluate every curve in order (inputs already published by the caller). */
    private void applyCurves() {
        for (ParticleCurve curve : curves) {
            curve.apply(scope);
        }
    }

    /** Spawn one particle: draw randoms, run the curves, place it. No-op when the store is full. */
    public void spawn() {
        // Because this is public, a caller may spawn between ticks. The particle is then placed
        // against the transform and velocity of the last tick.
        if (count >= capacity) {
            return;
        }
        // The slot past the live range may still hold a removed particle's data; every array is
        // rewritten below.
        int i = count++;
        int r = i * 4;
        rnd[r] = random.nextDouble();
        rnd[r + 1] = random.nextDouble();
        rnd[r + 2] = random.nextDouble();
        rnd[r + 3] = random.nextDouble();
        age[i] = 0.0;
        // The lifetime slot reads 0 while the curves and max_lifetime run, since the real lifetime
        // is not known until after them.
        queries.values[6] = 0.0;
        queries.values[7] = 0.0;
        queries.values[8] = rnd[r];
        queries.values[9] = rnd[r + 1];
        queries.values[10] = rnd[r + 2];
        queries.values[11] = rnd[r + 3];
        queries.publishParticle(scope);
        // Curves run before max_lifetime so the lifetime expression can read this particle's curve
        // results.
        applyCurves();
        ParticleEffect.ParticleLifetime pl = effect.particleLifetime();
        double lifetime = pl == null ? 1.0 : pl.maxLifetime().eval(scope);
        // A non-positive or NaN lifetime becomes 0. Such a particle is removed on its first
        // update, since 0.05 >= 0 - CLOCK_EPS.
        life[i] = (lifetime > 0.0) && !Double.isNaN(lifetime) ? lifetime : 0.0;
        // Republished so the shape, speed and spin expressions see the real lifetime.
        queries.values[7] = life[i];
        queries.publishParticle(scope);
        sampleShape(v3, v3b);   // emission point (emitter-local) + shape direction
        ParticleEffect.InitialSpeed speed = effect.initialSpeed();
        double sx;
        double sy;
        double sz;
        if (speed == null) {
            sx = 0.0;
            sy = 0.0;
            sz = 0.0;
        } else if (speed.vector() != null) {
            // The vector form ignores the shape direction. The scalar form scales that direction,
            // so a zero shape direction gives zero speed.
            speed.vector().eval(scope, v4);
            // Copied out before v4 is reused as the output of transform.rotate below.
            sx = v4[0];
            sy = v4[1];
            sz = v4[2];
        } else {
            double s = speed.scalar().eval(scope);
            sx = v3b[0] * s;
            sy = v3b[1] * s;
            sz = v3b[2] * s;
        }
        boolean local = effect.localSpace().position();
        boolean rotates = effect.localSpace().rotation();
        if (local) {
            // Simulate in emitter-local space; rendering composes the anchor frame.
            posX[i] = v3[0];
            posY[i] = v3[1];
            posZ[i] = v3[2];
            velX[i] = sx;
            velY[i] = sy;
            velZ[i] = sz;
            // Local-space particles keep a zero origin, so parametric positions stay
            // emitter-local.
            originX[i] = 0.0;
            originY[i] = 0.0;
            originZ[i] = 0.0;
            dirX[i] = v3b[0];
            dirY[i] = v3b[1];
            dirZ[i] = v3b[2];
        } else {
            if (rotates) {
                transform.rotate(v3[0], v3[1], v3[2], v4);
                posX[i] = transform.x + v4[0];
                posY[i] = transform.y + v4[1];
                posZ[i] = transform.z + v4[2];
                // Velocity and direction are free vectors: rotate them, but do NOT add the
                // frame's translation (contrast the position above, which is a point).
                transform.rotate(sx, sy, sz, v4);
                velX[i] = v4[0];
                velY[i] = v4[1];
                velZ[i] = v4[2];
                transform.rotate(v3b[0], v3b[1], v3b[2], v4);
                dirX[i] = v4[0];
                dirY[i] = v4[1];
                dirZ[i] = v4[2];
            } else {
                posX[i] = transform.x + v3[0];
                posY[i] = transform.y + v3[1];
                posZ[i] = transform.z + v3[2];
                velX[i] = sx;
                velY[i] = sy;
                velZ[i] = sz;
                dirX[i] = v3b[0];
                dirY[i] = v3b[1];
                dirZ[i] = v3b[2];
            }
            if (effect.localSpace().velocity()) {
                // A world-space particle inherits the emitter's instantaneous anchor velocity.
                velX[i] += velocityX;
                velY[i] += velocityY;
                velZ[i] += velocityZ;
            }
            // Captured at birth. Parametric motion offsets from this point, so a later anchor move
            // does not carry world-space parametric particles along.
            originX[i] = transform.x;
            originY[i] = transform.y;
            originZ[i] = transform.z;
        }
        ParticleEffect.InitialSpin spin = effect.initialSpin();
        rot[i] = spin == null ? 0.0 : spin.rotation().eval(scope);
        rotRate[i] = spin == null ? 0.0 : spin.rotationRate().eval(scope);
        // prev equals the birth values so the first frame does not interpolate from whatever the
        // reused slot last held.
        prevX[i] = posX[i];
        prevY[i] = posY[i];
        prevZ[i] = posZ[i];
        prevRot[i] = rot[i];
    }

    /**
     * Sample the spawn shape, leaving the emission position in {@code offsetOut}
     * and the emitter-local direction in {@code dirOut}. Offsets are emitter-local.
     */
    private void sampleShape(double[] offsetOut, double[] dirOut) {
        ParticleEffect.Shape shape = effect.shape();
        offsetOut[0] = 0.0;
        offsetOut[1] = 0.0;
        offsetOut[2] = 0.0;
        dirOut[0] = 0.0;
        dirOut[1] = 0.0;
        dirOut[2] = 0.0;
        if (shape == null) {
            return;
        }
        double ox = 0.0;
        double oy = 0.0;
        double oz = 0.0;
        if (shape.offset() != null) {
            ox = shape.offset().eval(scope, 0);
            oy = shape.offset().eval(scope, 1);
            oz = shape.offset().eval(scope, 2);
        }
        double lx = 0.0;
        double ly = 0.0;
        double lz = 0.0;
        switch (shape.type()) {
            case SPHERE: {
                double radius = shape.radius().eval(scope);
                // Uniform direction on the sphere; uniform volume within it unless surface-only.
                double z = 2.0 * random.nextDouble() - 1.0;
                double phi = 2.0 * Math.PI * random.nextDouble();
                // A uniform z in [-1, 1] with a uniform angle gives a uniform direction. The max
                // guards against a tiny negative from rounding.
                double ring = Math.sqrt(Math.max(0.0, 1.0 - z * z));
                double nx = ring * Math.cos(phi);
                double ny = z;
                double nz = ring * Math.sin(phi);
                // The cube root makes density uniform in volume; for example, half the samples
                // fall within radius * 0.794.
                double r = shape.surfaceOnly() ? radius : radius * Math.cbrt(random.nextDouble());
                lx = nx * r;
                ly = ny * r;
                lz = nz * r;
                break;
            }
            case BOX: {
                // An authored box is Molang-sized per axis via half_dimensions.
                double hx = shape.halfDimensions().eval(scope, 0);
                double hy = shape.halfDimensions().eval(scope, 1);
                double hz = shape.halfDimensions().eval(scope, 2);
                lx = (2.0 * random.nextDouble() - 1.0) * hx;
                ly = (2.0 * random.nextDouble() - 1.0) * hy;
                lz = (2.0 * random.nextDouble() - 1.0) * hz;
                if (shape.surfaceOnly()) {
                    // Snap onto one randomly-chosen face, weighted by face area.
                    double ax = hy * hz;
                    // The face perpendicular to x has area hy * hz. With all half-dimensions zero,
                    // every point lands on the centre.
                    double ay = hx * hz;
                    double az = hx * hy;
                    double pick = random.nextDouble() * (ax + ay + az);
                    if (pick < ax) {
                        lx = random.nextBoolean() ? hx : -hx;
                    } else if (pick < ax + ay) {
                        ly = random.nextBoolean() ? hy : -hy;
                    } else {
                        lz = random.nextBoolean() ? hz : -hz;
                    }
                }
                break;
            }
            case DISC: {
                // Uniform on a disc centred at the emitter (+ offset) in the plane whose normal is
                // plane_normal; a zero normal falls back to +Y.
                double radius = shape.radius().eval(scope);
                double nx = shape.planeNormal().eval(scope, 0);
                double ny = shape.planeNormal().eval(scope, 1);
                double nz = shape.planeNormal().eval(scope, 2);
                double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (len < 1.0e-9) {
                    nx = 0.0;
                    ny = 1.0;
                    nz = 0.0;
                    len = 1.0;
                }
                nx /= len;
                ny /= len;
                nz /= len;
                // A stable tangent basis perpendicular to the normal, to span the disc.
                double hx = Math.abs(nx) < 0.9 ? 1.0 : 0.0;
                double hy = Math.abs(nx) < 0.9 ? 0.0 : 1.0;
                // t1 = normalize(cross(helper, n)); t2 = cross(n, t1)
                double t1x = hy * nz - 0.0 * ny;
                double t1y = 0.0 * nx - hx * nz;
                double t1z = hx * ny - hy * nx;
                double t1l = Math.sqrt(t1x * t1x + t1y * t1y + t1z * t1z);
                t1x /= t1l;
                t1y /= t1l;
                t1z /= t1l;
                double t2x = ny * t1z - nz * t1y;
                double t2y = nz * t1x - nx * t1z;
                double t2z = nx * t1y - ny * t1x;
                // The square root makes points uniform over the disc's area; surface_only puts
                // them all on the rim.
                double r = shape.surfaceOnly() ? radius : radius * Math.sqrt(random.nextDouble());
                double a = 2.0 * Math.PI * random.nextDouble();
                double ca = Math.cos(a) * r;
                double sa = Math.sin(a) * r;
                lx = t1x * ca + t2x * sa;
                ly = t1y * ca + t2y * sa;
                lz = t1z * ca + t2z * sa;
                break;
            }
            case ENTITY_AABB: {
                // Uniform in the entity's axis-aligned bounding box, supplied via setEntityBounds
                // (half-extents, world units). Honours surface_only exactly as BOX does.
                double hx = aabbX;
                double hy = aabbY;
                double hz = aabbZ;
                lx = (2.0 * random.nextDouble() - 1.0) * hx;
                ly = (2.0 * random.nextDouble() - 1.0) * hy;
                lz = (2.0 * random.nextDouble() - 1.0) * hz;
                if (shape.surfaceOnly()) {
                    double ax = hy * hz;
                    double ay = hx * hz;
                    double az = hx * hy;
                    double pick = random.nextDouble() * (ax + ay + az);
                    if (pick < ax) {
                        lx = random.nextBoolean() ? hx : -hx;
                    } else if (pick < ax + ay) {
                        ly = random.nextBoolean() ? hy : -hy;
                    } else {
                        lz = random.nextBoolean() ? hz : -hz;
                    }
                }
                break;
            }
            default:
                break;
        }
        // The offset shifts the position only. The directions below use the shape-local point
        // without it.
        offsetOut[0] = ox + lx;
        offsetOut[1] = oy + ly;
        offsetOut[2] = oz + lz;
        switch (shape.direction()) {
            case VECTOR:
                dirOut[0] = shape.directionVector().eval(scope, 0);
                dirOut[1] = shape.directionVector().eval(scope, 1);
                dirOut[2] = shape.directionVector().eval(scope, 2);
                normalise(dirOut);
                break;
            case INWARDS:
                // A point at the shape centre gives a zero direction, both for INWARDS and for the
                // outward default.
                dirOut[0] = -lx;
                dirOut[1] = -ly;
                dirOut[2] = -lz;
                normalise(dirOut);
                break;
            default:
                dirOut[0] = lx;
                dirOut[1] = ly;
                dirOut[2] = lz;
                normalise(dirOut);
                break;
        }
    }

    /** Normalise in place; a degenerate (zero) vector leaves all components zero. */
    private static void normalise(double[] v) {
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (len < 1.0e-9) {
            v[0] = 0.0;
            v[1] = 0.0;
            v[2] = 0.0;
            return;
        }
        v[0] /= len;
        v[1] /= len;
        v[2] /= len;
    }

    // ================================================================
    // Per-tick particle integration
    // ================================================================

    /** Integrate every live particle one tick, killing expired / plane-crossed ones. */
    private void updateParticles() {
        ParticleEffect.Motion motion = effect.motion();
        ParticleEffect.ParticleLifetime pl = effect.particleLifetime();
        ParticleEffect.KillPlane plane = effect.killPlane();
        int i = 0;
        while (i < count) {
            // Previous values are taken before any change, so render interpolation spans exactly
            // this tick.
            prevX[i] = posX[i];
            prevY[i] = posY[i];
            prevZ[i] = posZ[i];
            prevRot[i] = rot[i];
            age[i] += TICK_SECONDS;
            bindParticle(i);
            applyCurves();   // per-particle curves operate on the current particle's state
            // Curves have already run even on the tick a particle dies. For example, life 0.25
            // gives five updates.
            if (age[i] >= life[i] - CLOCK_EPS) {
                remove(i);
                // i is not advanced, because swap-remove has just moved the last particle, not yet
                // updated this tick, into slot i.
                continue;
            }
            if (pl != null && pl.expiration() != null && pl.expiration().eval(scope) != 0.0) {
                remove(i);
                continue;
            }
            if (motion != null && motion.mode() == ParticleEffect.MotionMode.PARAMETRIC) {
                parametric(i, motion);
            } else {
                dynamic(i, motion);
            }
            // The plane is tested after motion, against this tick's new position.
            if (plane != null && killedByPlane(i, plane)) {
                remove(i);
                continue;
            }
            // A curve divide-by-zero etc. must not poison the store.
            if (Double.isNaN(posX[i]) || Double.isNaN(posY[i]) || Double.isNaN(posZ[i])) {
                remove(i);
                continue;
            }
            i++;
        }
    }

    /** Dynamic motion: accelerate-with-drag, then advance position, with rotation. */
    private void dynamic(int i, ParticleEffect.Motion motion) {
        double ax = 0.0;
        double ay = 0.0;
        double az = 0.0;
        double drag = 0.0;
        double rotAcc = 0.0;
        double rotDrag = 0.0;
        if (motion != null) {
            motion.linearAcceleration().eval(scope, v3);
            ax = v3[0];
            ay = v3[1];
            az = v3[2];
            drag = motion.linearDrag().eval(scope);
            rotAcc = motion.rotationAcceleration().eval(scope);
            rotDrag = motion.rotationDrag().eval(scope);
        }
        // Velocity is updated first, and position then uses the new velocity. For example, from
        // rest with acceleration -10, one tick gives velocity -0.5 and position -0.025.
        velX[i] += (ax - drag * velX[i]) * TICK_SECONDS;
        velY[i] += (ay - drag * velY[i]) * TICK_SECONDS;
        velZ[i] += (az - drag * velZ[i]) * TICK_SECONDS;
        posX[i] += velX[i] * TICK_SECONDS;
        posY[i] += velY[i] * TICK_SECONDS;
        posZ[i] += velZ[i] * TICK_SECONDS;
        rotRate[i] += (rotAcc - rotDrag * rotRate[i]) * TICK_SECONDS;
        rot[i] += rotRate[i] * TICK_SECONDS;
        double vx = velX[i];
        double vy = velY[i];
        double vz = velZ[i];
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Below this speed the previous direction is kept, so a stopped particle keeps its last
        // facing.
        if (len > 1.0e-6) {
            dirX[i] = vx / len;
            dirY[i] = vy / len;
            dirZ[i] = vz / len;
        }
    }

    /** Parametric motion: curve-authored position / direction / rotation from current age. */
    private void parametric(int i, ParticleEffect.Motion motion) {
        // Each part is optional. A missing part leaves the value from spawn or an earlier tick
        // unchanged.
        if (motion.relativePosition() != null) {
            motion.relativePosition().eval(scope, v3);
            posX[i] = originX[i] + v3[0];
            posY[i] = originY[i] + v3[1];
            posZ[i] = originZ[i] + v3[2];
        }
        if (motion.direction() != null) {
            motion.direction().eval(scope, v3);
            // Only the direction of the curve result matters; a zero vector gives a zero
            // direction.
            normalise(v3);
            dirX[i] = v3[0];
            dirY[i] = v3[1];
            dirZ[i] = v3[2];
        }
        if (motion.rotation() != null) {
            rot[i] = motion.rotation().eval(scope);
        }
    }

    /** True if the particle has crossed the kill plane toward the negative-distance side. */
    private boolean killedByPlane(int i, ParticleEffect.KillPlane plane) {
        double lx;
        double ly;
        double lz;
        // Local-space positions are already in the plane's frame. World-space positions are mapped
        // through the current anchor, so the plane follows the emitter.
        if (effect.localSpace().position()) {
            lx = posX[i];
            ly = posY[i];
            lz = posZ[i];
        } else {
            transform.worldToLocal(posX[i], posY[i], posZ[i], v3);
            lx = v3[0];
            ly = v3[1];
            lz = v3[2];
        }
        // A point exactly on the plane survives; only a strictly negative distance kills.
        return plane.a() * lx + plane.b() * ly + plane.c() * lz + plane.d() < 0.0;
    }

    /** Swap-remove slot {@code i} with the last live slot. */
    private void remove(int i) {
        int last = count - 1;
        count = last;
        if (i == last) {
            return;
        }
        posX[i] = posX[last];
        posY[i] = posY[last];
        posZ[i] = posZ[last];
        prevX[i] = prevX[last];
        prevY[i] = prevY[last];
        prevZ[i] = prevZ[last];
        velX[i] = velX[last];
        velY[i] = velY[last];
        velZ[i] = velZ[last];
        dirX[i] = dirX[last];
        dirY[i] = dirY[last];
        dirZ[i] = dirZ[last];
        originX[i] = originX[last];
        originY[i] = originY[last];
        originZ[i] = originZ[last];
        rot[i] = rot[last];
        prevRot[i] = prevRot[last];
        rotRate[i] = rotRate[last];
        age[i] = age[last];
        life[i] = life[last];
        // The random block moves with a stride of 4.
        int a = i * 4;
        int b = last * 4;
        rnd[a] = rnd[b];
        rnd[a + 1] = rnd[b + 1];
        rnd[a + 2] = rnd[b + 2];
        rnd[a + 3] = rnd[b + 3];
    }

    /** Bind slot {@code i}'s state into the particle-scoped slots and publish. */
    private void bindParticle(int i) {
        int r = i * 4;
        queries.values[6] = age[i];
        queries.values[7] = life[i];
        queries.values[8] = rnd[r];
        queries.values[9] = rnd[r + 1];
        queries.values[10] = rnd[r + 2];
        queries.values[11] = rnd[r + 3];
        queries.publishParticle(scope);
    }

    // ================================================================
    // Accessors
    // ================================================================

    /** Particle {@code i}'s simulation-space x — world space, or emitter-local under {@code localSpace.position}. */
    public double x(int i) { return posX[i]; }

    public double y(int i) { return posY[i]; }

    public double z(int i) { return posZ[i]; }

    /**
     * Particle {@code i}'s simulation-space x velocity — world space in world-space
     * simulation, or emitter-local velocity under {@code localSpace.position}.
     * The velocity counterpart of {@link #x}.
     */
    public double velocityX(int i) { return velX[i]; }

    public double velocityY(int i) { return velY[i]; }

    public double velocityZ(int i) { return velZ[i]; }

    /** Particle {@code i}'s current rotation. */
    public double rotation(int i) { return rot[i]; }

    /** Particle {@code i}'s current rotation rate, per second. */
    public double rotationRate(int i) { return rotRate[i]; }

    public double age(int i) { return age[i]; }

    public double lifetime(int i) { return life[i]; }

    /**
     * One of particle {@code i}'s four fixed spawn randoms; {@code which} is 0-based
     * ({@code 0}–{@code 3}). Fixed at birth; only the age advances.
     */
    public double randomValue(int i, int which) {
        // which must be 0 to 3; other values land in a neighbouring particle's randoms.
        return rnd[i * 4 + which];
    }

    /**
     * Particle {@code i}'s WORLD position at render partial tick {@code partialTick},
     * written into {@code out} (x, y, z). Lerps last tick's position against this
     * tick's; this is render interpolation, not simulation. A {@code local_space}
     * position emitter renders its emitter-local particle through the interpolated
     * anchor frame, so parented particles track a moving body.
     */
    public void worldPosition(int i, float partialTick, double[] out) {
        double px = prevX[i] + (posX[i] - prevX[i]) * partialTick;
        double py = prevY[i] + (posY[i] - prevY[i]) * partialTick;
        double pz = prevZ[i] + (posZ[i] - prevZ[i]) * partialTick;
        if (effect.localSpace().position()) {
            // Blends the anchor frames of the last two ticks, matching the position lerp above.
            frame.lerpOrigin(previous, transform, partialTick);
            if (effect.localSpace().rotation()) {
                frame.localToWorld(px, py, pz, out);
            } else {
                // Without local rotation, only the anchor translation is applied.
                out[0] = frame.x + px;
                out[1] = frame.y + py;
                out[2] = frame.z + pz;
            }
        } else {
            out[0] = px;
            out[1] = py;
            out[2] = pz;
        }
    }

    /**
     * Fill {@code out} with particle {@code i}'s presentation sample at render
     * partial tick {@code partialTick}. {@code out} is owned by the caller and
     * may be reused across particles and frames.
     *
     * <p>This is presentation interpolation and not an alternate simulation clock:
     * every simulation mutation still runs in {@link #tick()}. The particle-scoped
     * slots are rebound to the interpolated age and the curves re-run before the
     * appearance expressions are evaluated.</p>
     *
     * @param partialTick interpolation in {@code [0, 1)}
     */
    public void appearance(int i, float partialTick, ParticleAppearance out) {
        // Interpolated age drives the particle curves (and so color gradients / uv)
        double a = age[i] + partialTick * TICK_SECONDS;
        // The interpolated age is clamped to the lifetime; a zero lifetime skips the clamp.
        if (life[i] > 0.0 && a > life[i]) {
            a = life[i];
        }
        int r = i * 4;
        queries.values[6] = a;
        queries.values[7] = life[i];
        queries.values[8] = rnd[r];
        queries.values[9] = rnd[r + 1];
        queries.values[10] = rnd[r + 2];
        queries.values[11] = rnd[r + 3];
        // This leaves the particle slots bound to particle i. The next tick rebinds them per
        // particle, but scope state read between calls reflects the last particle drawn.
        queries.publishParticle(scope);
        applyCurves();   // re-derive the curves at the interpolated age

        worldPosition(i, partialTick, v3);
        out.x = v3[0];
        out.y = v3[1];
        out.z = v3[2];
        out.age = (float) a;
        out.lifetime = (float) life[i];
        out.rotation = (float) (prevRot[i] + (rot[i] - prevRot[i]) * partialTick);
        out.dirX = (float) dirX[i];
        out.dirY = (float) dirY[i];
        out.dirZ = (float) dirZ[i];

        ParticleEffect.Billboard billboard = effect.billboard();
        if (billboard == null) {        // no billboard: zero size, full UV rect
            out.sizeX = 0.0f;
            out.sizeY = 0.0f;
            out.u0 = 0.0f;
            out.v0 = 0.0f;
            out.u1 = 1.0f;
            out.v1 = 1.0f;
        } else {
            billboard.size().eval(scope, v2);
            out.sizeX = (float) v2[0];
            out.sizeY = (float) v2[1];
            // sizeX and sizeY are copied out before uv reuses v2 for the flipbook step.
            uv(billboard, a, life[i], out);
        }
        tint(out);
    }

    /** Resolve the billboard UV rect for the interpolated age, stepping flipbook frames. */
    private void uv(ParticleEffect.Billboard billboard, double particleAge, double particleLife, ParticleAppearance out) {
        double texW = billboard.textureWidth();
        double texH = billboard.textureHeight();
        ParticleEffect.Flipbook flipbook = billboard.flipbook();
        if (flipbook == null) {
            if (billboard.uv() == null) {
                out.u0 = 0.0f;
                out.v0 = 0.0f;
                out.u1 = 1.0f;
                out.v1 = 1.0f;
                return;
            }
            billboard.uv().eval(scope, v2b);
            billboard.uvSize().eval(scope, v2c);
            out.u0 = (float) (v2b[0] / texW);
            out.v0 = (float) (v2b[1] / texH);
            out.u1 = (float) ((v2b[0] + v2c[0]) / texW);
            out.v1 = (float) ((v2b[1] + v2c[1]) / texH);
            return;
        }
        // At least one frame, so the modulo below never divides by zero.
        int frames = Math.max(1, flipbook.maxFrame().evalInt(scope));
        double raw;
        if (flipbook.stretchToLifetime() && particleLife > 0.0) {
            // For example, 4 frames, age 0.5 and life 1.0 give raw 2 and frame 2. At age equal to
            // life raw is 4, which wraps to 0 when looping and clamps to 3 otherwise.
            raw = (particleAge / particleLife) * frames;
        } else {
            raw = particleAge * flipbook.framesPerSecond().eval(scope);
        }
        // A NaN raw becomes index 0 through the int cast.
        int index = (int) Math.floor(raw);
        if (flipbook.loop()) {
            index %= frames;
            // Java's remainder keeps the dividend's sign, so a negative index is shifted back into
            // [0, frames).
            if (index < 0) {
                index += frames;
            }
        } else {
            index = Math.max(0, Math.min(frames - 1, index));
        }
        flipbook.baseUv().eval(scope, v2b);
        flipbook.sizeUv().eval(scope, v2c);
        flipbook.stepUv().eval(scope, v2);
        // The frame index steps the base UV by step_uv in texels. Dividing by the texture size
        // turns texels into 0 to 1 coordinates.
        double u = v2b[0] + v2[0] * index;
        double v = v2b[1] + v2[1] * index;
        out.u0 = (float) (u / texW);
        out.v0 = (float) (v / texH);
        out.u1 = (float) ((u + v2c[0]) / texW);
        out.v1 = (float) ((v + v2c[1]) / texH);
    }

    /** Resolve the tint: solid color, or a gradient sampled by its interpolant. */
    private void tint(ParticleAppearance out) {
        ParticleEffect.Tinting tinting = effect.tinting();
        if (tinting == null) {
            out.red = 1.0f;
            out.green = 1.0f;
            out.blue = 1.0f;
            out.alpha = 1.0f;
            return;
        }
        if (tinting.gradient() == null) {
            tinting.color().eval(scope, v4);
            out.red = (float) v4[0];
            out.green = (float) v4[1];
            out.blue = (float) v4[2];
            out.alpha = (float) v4[3];
            return;
        }
        ParticleEffect.Gradient gradient = tinting.gradient();
        double t = gradient.interpolant().eval(scope);
        if (Double.isNaN(t)) {
            t = 0.0;
        }
        double[] stops = gradient.stops();
        NumVec[] colors = gradient.colors();
        int n = stops.length;
        // stops must hold at least one entry, since stops[0] is read first. The segment search
        // below assumes the stops ascend.
        if (t <= stops[0] || n == 1) {
            colors[0].eval(scope, v4);
            write(out, v4);
            return;
        }
        if (t >= stops[n - 1]) {
            colors[n - 1].eval(scope, v4);
            write(out, v4);
            return;
        }
        int i = 0;
        // Stopping at n - 2 keeps i + 1 a valid stop. For example, stops 0, 0.5, 1 with t 0.75
        // give i 1 and f 0.5.
        while (i < n - 2 && t >= stops[i + 1]) {
            i++;
        }
        double span = stops[i + 1] - stops[i];
        // Duplicate stops give a zero span, which takes the lower color instead of dividing by
        // zero.
        double f = span <= 0.0 ? 0.0 : (t - stops[i]) / span;
        colors[i].eval(scope, v4);
        colors[i + 1].eval(scope, v4b);
        out.red = (float) (v4[0] + (v4b[0] - v4[0]) * f);
        out.green = (float) (v4[1] + (v4b[1] - v4[1]) * f);
        out.blue = (float) (v4[2] + (v4b[2] - v4[2]) * f);
        out.alpha = (float) (v4[3] + (v4b[3] - v4[3]) * f);
    }

    private static void write(ParticleAppearance out, double[] rgba) {
        out.red = (float) rgba[0];
        out.green = (float) rgba[1];
        out.blue = (float) rgba[2];
        out.alpha = (float) rgba[3];
    }

    @Override
    public String toString() {
        return "ParticleEmitter[" + effect.identifier() + ", " + state + ", " + count + "/" + capacity + "]";
    }
}
