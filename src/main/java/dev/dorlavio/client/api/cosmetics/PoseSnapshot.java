package dev.dorlavio.client.api.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;

/**
 * Flat snapshot of a {@link HumanoidModel}'s seven part poses: capture the poses the model computed
 * for this frame, and write them back onto another model.
 *
 * <p>9 floats per part, parts in order: root, head, body, rightArm, leftArm, rightLeg, leftLeg. Each
 * part is translation (pixels), rotation (XYZ radians), scale. Buffers are caller-owned
 * ({@value #FLOATS} floats).
 */
public final class PoseSnapshot {
    private PoseSnapshot() {}

    /** Floats per captured part. */
    private static final int PER_PART = 9;
    /** Total floats per snapshot: 7 parts × {@value #PER_PART}. */
    public static final int FLOATS = 7 * PER_PART;

    /** Index of the root {@link ModelPart}. */
    public static final int ROOT = 0;
    /** Index of the head. */
    public static final int HEAD = 1;
    /** Index of the body. */
    public static final int BODY = 2;
    /** Index of the right arm. */
    public static final int RIGHT_ARM = 3;
    /** Index of the left arm. */
    public static final int LEFT_ARM = 4;
    /** Index of the right leg. */
    public static final int RIGHT_LEG = 5;
    /** Index of the left leg. */
    public static final int LEFT_LEG = 6;

    /** x (pixels) of the given part from {@code in}. */
    public static float x(float[] in, int part) { return in[part * PER_PART]; }
    /** y (pixels) of the given part from {@code in}. */
    public static float y(float[] in, int part) { return in[part * PER_PART + 1]; }
    /** z (pixels) of the given part from {@code in}. */
    public static float z(float[] in, int part) { return in[part * PER_PART + 2]; }
    /** xRot (radians) of the given part from {@code in}. */
    public static float xRot(float[] in, int part) { return in[part * PER_PART + 3]; }
    /** yRot (radians) of the given part from {@code in}. */
    public static float yRot(float[] in, int part) { return in[part * PER_PART + 4]; }
    /** zRot (radians) of the given part from {@code in}. */
    public static float zRot(float[] in, int part) { return in[part * PER_PART + 5]; }
    /** xScale of the given part from {@code in}. */
    public static float xScale(float[] in, int part) { return in[part * PER_PART + 6]; }
    /** yScale of the given part from {@code in}. */
    public static float yScale(float[] in, int part) { return in[part * PER_PART + 7]; }
    /** zScale of the given part from {@code in}. */
    public static float zScale(float[] in, int part) { return in[part * PER_PART + 8]; }

    /**
     * Applies the given part's pose onto {@code poseStack}: translate by the part's pixel
     * translation, then the ZYX Euler rotation, then the part scale. Rotation and scale are skipped
     * when they are identity.
     */
    public static void translateAndRotate(float[] in, int part, PoseStack poseStack) {
        // Each part occupies PER_PART consecutive floats, so part 3 (right arm) starts at float 27
        // and its scale at floats 33 to 35.
        int i = part * PER_PART;
        // Part translations are in pixels and the pose stack works in blocks, so dividing by 16
        // turns 8 pixels into 0.5 blocks.
        poseStack.translate(in[i] / 16.0F, in[i + 1] / 16.0F, in[i + 2] / 16.0F);
        float xr = in[i + 3], yr = in[i + 4], zr = in[i + 5];
        if (xr != 0.0F || yr != 0.0F || zr != 0.0F) {
            // Arguments go Z, Y, X because rotationZYX takes the angles in that order; swapping
            // them would apply the wrong axis order.
            poseStack.mulPose(new Quaternionf().rotationZYX(zr, yr, xr));
        }
        float xs = in[i + 6], ys = in[i + 7], zs = in[i + 8];
        // The scale step runs only when the scale is not 1 on every axis, so an unscaled part adds
        // nothing to the pose stack.
        if (xs != 1.0F || ys != 1.0F || zs != 1.0F) {
            poseStack.scale(xs, ys, zs);
        }
    }

    /**
     * Captures all seven parts' poses from {@code from} into {@code out} ({@value #FLOATS} floats).
     */
    public static void capture(HumanoidModel<?> from, float[] out) {
        // put returns the next free index, so these calls must follow the ROOT..LEFT_LEG order
        // that the index constants and the accessors assume.
        int i = 0;
        i = put(from.root(), out, i);
        i = put(from.head, out, i);
        i = put(from.body, out, i);
        i = put(from.rightArm, out, i);
        i = put(from.leftArm, out, i);
        i = put(from.rightLeg, out, i);
        // The left leg is the last part, so the index it returns is not needed; the write ends at
        // FLOATS.
        put(from.leftLeg, out, i);
    }

    /** Writes the root part's pose from {@code in} into {@code to}. */
    public static void applyRoot(float[] in, HumanoidModel<?> to) {
        set(to.root(), in, 0);
    }

    /** Writes the root and body poses from {@code in} into {@code to}. */
    public static void applyRootAndBody(float[] in, HumanoidModel<?> to) {
        set(to.root(), in, 0);
        set(to.body, in, 2 * PER_PART);
    }

    /** Writes all captured parts from {@code in} into {@code to}. */
    public static void apply(float[] in, HumanoidModel<?> to) {
        // This order must match capture, or the parts' poses would land on the wrong ModelPart.
        int i = 0;
        i = set(to.root(), in, i);
        i = set(to.head, in, i);
        i = set(to.body, in, i);
        i = set(to.rightArm, in, i);
        i = set(to.leftArm, in, i);
        i = set(to.rightLeg, in, i);
        set(to.leftLeg, in, i);
    }

    /**
     * Writes nine floats from i onward and returns i + 9; out must have room up to that index.
     */
    private static int put(ModelPart p, float[] out, int i) {
        out[i++] = p.x;
        out[i++] = p.y;
        out[i++] = p.z;
        out[i++] = p.xRot;
        out[i++] = p.yRot;
        out[i++] = p.zRot;
        out[i++] = p.xScale;
        out[i++] = p.yScale;
        out[i++] = p.zScale;
        return i;
    }

    /**
     * Reads the nine floats in the same field order that put writes them.
     */
    private static int set(ModelPart p, float[] in, int i) {
        p.x = in[i++];
        p.y = in[i++];
        p.z = in[i++];
        p.xRot = in[i++];
        p.yRot = in[i++];
        p.zRot = in[i++];
        p.xScale = in[i++];
        p.yScale = in[i++];
        p.zScale = in[i++];
        return i;
    }
}
