package dev.dorlavio.client.cosmetics.data;

import dev.dorlavio.client.bedrock.geometry.BonePose;

/**
 * The "limbs" binding: a cosmetic bone bound to a limb follows that
 * limb's motion.
 *
 * <p>The limb's transform is added onto the bone pose, so animations
 * that target the same bone compose with it.
 */
public final class LimbBinding {
    /** Limb rotations arrive in radians; bones in degrees. */
    private static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    private LimbBinding() {
    }

    /**
     * Add one limb's transform onto the pose: rotations converted to
     * degrees (x and z negated), position relative to the limb's pivot
     * (y negated), and scales multiplied.
     */
    public static void add(BonePose pose, AttachPoint limb, float x, float y,
            float z, float xRot, float yRot, float zRot,
            float xScale, float yScale, float zScale) {
        // x and z rotations are negated to carry the limb's sense over into bone space, y
        // unchanged.
        pose.rotX += -xRot * RAD_TO_DEG;
        pose.rotY += yRot * RAD_TO_DEG;
        pose.rotZ += -zRot * RAD_TO_DEG;
        pose.posX += x - limb.pivotX;
        // Only y is flipped; the offset is from the limb's pivot, so a limb resting at its pivot
        // adds nothing.
        pose.posY += -(y - limb.pivotY);
        pose.posZ += z - limb.pivotZ;
        // Scales multiply, so a limb scale of 1 leaves the pose scale as it is.
        pose.scaleX *= xScale;
        pose.scaleY *= yScale;
        pose.scaleZ *= zScale;
    }

    /**
     * Same as {@link #add}, reading the limb's values from a snapshot of
     * nine floats per part (position, rotation, scale), indexed by the
     * limb's part.
     */
    public static void addFromSnapshot(BonePose pose, AttachPoint limb, float[] snapshot) {
        // Nine floats per part: position 0..2, rotation 3..5, scale 6..8; part 2 starts at index
        // 18.
        int i = limb.part * 9;
        add(pose, limb, snapshot[i], snapshot[i + 1], snapshot[i + 2],
                snapshot[i + 3], snapshot[i + 4], snapshot[i + 5],
                snapshot[i + 6], snapshot[i + 7], snapshot[i + 8]);
    }
}
