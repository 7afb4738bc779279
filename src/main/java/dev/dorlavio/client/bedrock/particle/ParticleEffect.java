package dev.dorlavio.client.bedrock.particle;

import dev.dorlavio.client.molang.MolangExpr;

import java.util.List;

/**
 * A parsed Bedrock particle: the immutable description of one emitter, shared
 * by every live instance of the effect.
 *
 * <p>One {@code .particle.json} file describes one emitter: a spawn rate, an
 * emitter lifetime, a spawn volume, a velocity at birth, a per-particle
 * lifetime, motion, and a billboard quad whose size, colour and UV may vary
 * across the particle's life. Numeric fields are held as {@link NumExpr} /
 * {@link NumVec}; statement blocks as {@link MolangExpr}.</p>
 */
public final class ParticleEffect {

    /** The material a particle draws with. */
    public enum Material {
        /**
         * Which of these a file names decides how the quad is blended when drawn.
         */
        PARTICLES_ALPHA, PARTICLES_BLEND, PARTICLES_OPAQUE, PARTICLES_ADD
    }

    /**
     * How particles are spawned; each Rate field may be null whatever the mode is.
     */
    public enum RateMode { NONE, STEADY, INSTANT }

    /**
     * How the emitter's own life runs; it selects which Lifetime fields matter.
     */
    public enum LifetimeMode { ONCE, LOOPING, EXPRESSION }

    /**
     * The spawn volume; only the Shape fields for the chosen type are meaningful.
     */
    public enum ShapeType { POINT, SPHERE, BOX, DISC, ENTITY_AABB }

    /**
     * OUTWARDS and INWARDS launch relative to the shape; VECTOR uses Shape.directionVector.
     */
    public enum DirectionMode { OUTWARDS, INWARDS, VECTOR }

    /**
     * NONE leaves particles where they spawn; DYNAMIC and PARAMETRIC select different Motion
     * fields.
     */
    public enum MotionMode { NONE, DYNAMIC, PARAMETRIC }

    /** The billboard facing modes. */
    public enum FacingMode {
        /**
         * The billboard facing modes, in the order the enum declares them.
         */
        ROTATE_XYZ,
        ROTATE_Y,
        LOOKAT_XYZ,
        LOOKAT_Y,
        DIRECTION_X,
        DIRECTION_Y,
        DIRECTION_Z,
        EMITTER_TRANSFORM_XY,
        EMITTER_TRANSFORM_XZ,
        EMITTER_TRANSFORM_YZ
    }

    /** How fast and how many particles spawn; any field may be null when absent. */
    public record Rate(RateMode mode, NumExpr spawnRate, NumExpr maxParticles, NumExpr numParticles) {
    }

    /** The emitter's own life: how long it is active, sleeps, and when it activates and expires. */
    public record Lifetime(LifetimeMode mode, NumExpr activeTime, NumExpr sleepTime,
            NumExpr activation, NumExpr expiration) {
    }

    /** Where a particle is born: the volume, its offset, and the launch direction. */
    public record Shape(ShapeType type,
            NumVec offset,
            NumExpr radius,          // sphere radius / disc radius
            NumVec halfDimensions,   // box half-size
            DirectionMode direction,
            NumVec directionVector,
            boolean surfaceOnly,
            NumVec planeNormal) {    // disc: the disc's plane normal
    }

    /** Which attributes are kept in the emitter's local space. */
    public record LocalSpace(boolean position, boolean rotation, boolean velocity) {
        /**
         * The shared value for an effect that keeps nothing in local space.
         */
        public static final LocalSpace NONE = new LocalSpace(false, false, false);
    }

    /** The emitter's creation and per-update statement blocks. */
    public record Initialization(MolangExpr creation, MolangExpr perUpdate) {
    }

    /** When a particle dies: an age cap and/or an expiration expression. */
    public record ParticleLifetime(NumExpr maxLifetime, MolangExpr expiration) {
    }

    /** A particle's launch velocity: a scalar and/or a vector, {@code null} where the file omits it. */
    public record InitialSpeed(NumExpr scalar, NumVec vector) {
    }

    /** A particle's initial rotation and rotation rate. */
    public record InitialSpin(NumExpr rotation, NumExpr rotationRate) {
    }

    /** How a particle moves between birth and death. */
    public record Motion(MotionMode mode, NumVec linearAcceleration, NumExpr linearDrag,
            NumExpr rotationAcceleration, NumExpr rotationDrag,
            NumVec relativePosition, NumVec direction, NumExpr rotation) {
    }

    /** A flipbook animation over the texture sheet. */
    public record Flipbook(NumVec baseUv, NumVec sizeUv, NumVec stepUv,
            NumExpr framesPerSecond, NumExpr maxFrame, boolean stretchToLifetime, boolean loop) {
    }

    /**
     * The billboard geometry and which texture region it shows: a fixed
     * {@code uv}/{@code uvSize} region or a {@code flipbook}.
     */
    public record Billboard(NumVec size, FacingMode facing, double textureWidth,
            double textureHeight, NumVec uv, NumVec uvSize, Flipbook flipbook) {
    }

    /** A colour gradient: stops and their colours, sampled at {@code interpolant}. */
    public record Gradient(NumExpr interpolant, double[] stops, NumVec[] colors) {
    }

    /** The colour a particle carries: a constant colour or a gradient. */
    public record Tinting(NumVec color, Gradient gradient) {
    }

    /** The particle kill plane, as plane coefficients a, b, c, d. */
    public record KillPlane(double a, double b, double c, double d) {
    }

    /**
     * The name the effect was loaded from, used only for messages and toString.
     */
    private final String source;
    private final String formatVersion;
    private final String identifier;
    private final String texture;
    private final Material material;
    private final Rate rate;
    private final Lifetime lifetime;
    private final Shape shape;
    private final LocalSpace localSpace;
    private final Initialization initialization;
    private final ParticleLifetime particleLifetime;
    private final InitialSpeed initialSpeed;
    private final InitialSpin initialSpin;
    private final Motion motion;
    private final Billboard billboard;
    private final Tinting tinting;
    private final boolean lighting;
    private final KillPlane killPlane;
    /** The file's curves. */
    private final List<ParticleCurve> curves;

    /**
     * Package-private, so effects are built only inside this package; no argument is checked here
     * and any of them may be null except curves.
     */
    ParticleEffect(String source, String formatVersion, String identifier, String texture,
            Material material, Rate rate, Lifetime lifetime, Shape shape, LocalSpace localSpace,
            Initialization initialization, ParticleLifetime particleLifetime,
            InitialSpeed initialSpeed, InitialSpin initialSpin, Motion motion, Billboard billboard,
            Tinting tinting, boolean lighting, KillPlane killPlane, List<ParticleCurve> curves) {
        this.source = source;
        this.formatVersion = formatVersion;
        this.identifier = identifier;
        this.texture = texture;
        this.material = material;
        this.rate = rate;
        this.lifetime = lifetime;
        this.shape = shape;
        this.localSpace = localSpace;
        this.initialization = initialization;
        this.particleLifetime = particleLifetime;
        this.initialSpeed = initialSpeed;
        this.initialSpin = initialSpin;
        this.motion = motion;
        this.billboard = billboard;
        this.tinting = tinting;
        this.lighting = lighting;
        this.killPlane = killPlane;
        // The curve list is copied, so later changes to the caller's list do not reach this
        // effect; a null list throws here.
        this.curves = List.copyOf(curves);
    }

    public java.lang.String source() {
        return source;
    }

    public java.lang.String formatVersion() {
        return formatVersion;
    }

    public java.lang.String identifier() {
        return identifier;
    }

    public java.lang.String texture() {
        return texture;
    }

    public Material material() {
        return material;
    }

    public Rate rate() {
        return rate;
    }

    public Lifetime lifetime() {
        return lifetime;
    }

    public Shape shape() {
        return shape;
    }

    public LocalSpace localSpace() {
        return localSpace;
    }

    public Initialization initialization() {
        return initialization;
    }

    public ParticleLifetime particleLifetime() {
        return particleLifetime;
    }

    public InitialSpeed initialSpeed() {
        return initialSpeed;
    }

    public InitialSpin initialSpin() {
        return initialSpin;
    }

    public Motion motion() {
        return motion;
    }

    public Billboard billboard() {
        return billboard;
    }

    public Tinting tinting() {
        return tinting;
    }

    public boolean lighting() {
        return lighting;
    }

    public KillPlane killPlane() {
        return killPlane;
    }

    /** The file's curves; empty when none are declared. */
    public List<ParticleCurve> curves() {
        return curves;
    }

    /**
     * How many particles to size a pool for this effect.
     *
     * <p>A constant {@code max_particles} gives its own value (at least 1); a
     * non-constant one gives a fixed 1000. When {@code max_particles} is absent
     * the effect is sized by a constant {@code num_particles} instead, and
     * otherwise defaults to 64.</p>
     */
    public int maxParticlesHint() {
        // A max_particles entry, constant or not, always wins over num_particles.
        if (rate != null && rate.maxParticles() != null) {
            if (!rate.maxParticles().isConstant()) {
                // A non-constant budget still needs a bounded size.
                return 1000;
            }
            // Ceil then clamp: a constant 2.3 sizes a pool of 3, and 0 or a negative value still
            // gives 1.
            return Math.max(1, (int) Math.ceil(rate.maxParticles().constantValue()));
        }
        // Reached only when max_particles is absent; a non-constant num_particles falls through to
        // the default of 64.
        if (rate != null && rate.numParticles() != null && rate.numParticles().isConstant()) {
            return Math.max(1, (int) Math.ceil(rate.numParticles().constantValue()));
        }
        // Also the answer when the effect has no rate block at all.
        return 64;
    }

    @Override
    public String toString() {
        return "ParticleEffect[" + identifier + " from " + source + "]";
    }
}
