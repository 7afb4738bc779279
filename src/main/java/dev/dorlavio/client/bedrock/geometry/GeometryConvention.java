package dev.dorlavio.client.bedrock.geometry;

/**
 * The one place the two coordinate conventions meet.
 *
 * <p>Bedrock content (geometry JSON, animations, {@link BonePose}) is in pixels with y up,
 * rotations in degrees. Vanilla model space, which {@link GeometryModel} bakes and transforms
 * into, is pixels with y pointing down about {@link #MODEL_Y_ORIGIN}: {@code y = 24 - y_bedrock}.
 * That is a mirror in y, so a position maps as {@code (x, 24 - y, z)}, an offset as
 * {@code (x, -y, z)}, a direction (normal) like an offset, and an Euler rotation as
 * {@code (-x, +y, -z)} applied Z, then Y, then X (the order of
 * {@code rotationZYX(z, y, x)}). {@link GeometryRenderer} then only scales by 1/16.
 */
public final class GeometryConvention {

    private GeometryConvention() {
    }

    /** The y the flip {@code y -> 24 - y} is taken about: the feet of a 32-pixel tall model. */
    public static final float MODEL_Y_ORIGIN = 24.0f;

    /**
     * A position's y across the flip. The flip is its own inverse, so this turns a Bedrock y
     * into vanilla model space and a vanilla y (for example {@link GeometryBone#pivotY()}) back
     * into Bedrock's y-up space.
     */
    public static double posY(double y) {
        // For example, Bedrock y 0 becomes 24 and y 24 becomes 0. Applying it twice gives y back.
        return MODEL_Y_ORIGIN - y;
    }

    /** An offset's or a direction's y across the flip: negated, with no origin. */
    public static float offsetY(float y) {
        // 0 - y rather than -y, so a zero stays +0 and a flat normal reads (0, 0, 1), not (0, -0, 1).
        return 0.0f - y;
    }

    /** A Bedrock x rotation in degrees as the vanilla x angle in radians (negated). */
    public static float rotX(float degrees) {
        // For example, 90 degrees becomes -π/2. The mirror in y reverses the sense of x and z
        // turns.
        return (float) Math.toRadians(-degrees);
    }

    /** A Bedrock y rotation in degrees as the vanilla y angle in radians (unchanged sense). */
    public static float rotY(float degrees) {
        // A turn about the mirrored axis keeps its sense, so only the unit changes here.
        return (float) Math.toRadians(degrees);
    }

    /** A Bedrock z rotation in degrees as the vanilla z angle in radians (negated). */
    public static float rotZ(float degrees) {
        return (float) Math.toRadians(-degrees);
    }
}
