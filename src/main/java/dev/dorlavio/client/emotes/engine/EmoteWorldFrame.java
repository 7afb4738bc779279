package dev.dorlavio.client.emotes.engine;

/**
 * The pure model→world transform for the stylized emote rig — Minecraft-free.
 *
 * <p>A rig point maps to model blocks as {@code (x/16, (24 - y)/16, z/16)}, and a model point
 * to entity-local space as a mirrored, scaled and lifted offset.
 *
 * <p>The yaw conjugation is load-bearing for facing: the host renders at
 * {@code (180 - bodyYaw)}, so a parent-space offset must be conjugated by Ry(180 - bodyYaw)
 * before adding the entity position.
 */
public final class EmoteWorldFrame {

    /** The scalar avatar scale applied to model-space offsets. */
    public static final double AVATAR_SCALE = 15.0 / 16.0;

    /** The vertical lift subtracted in model space before scaling. */
    public static final double MODEL_LIFT = 1.501;

    private EmoteWorldFrame() {
    }

    /**
     * Transforms a stylized-rig parent-space point into world coordinates.
     *
     * @param sx, sy, sz         model-space parent-space point
     * @param bodyYawDegrees     the player's body yaw
     * @param entityX, entityY, entityZ the player's entity position
     * @param out                receives {@code worldX, worldY, worldZ}
     */
    public static void toWorld(double sx, double sy, double sz, double bodyYawDegrees,
            double entityX, double entityY, double entityZ, double[] out) {
        // Mirror x and y, scale, then rotate by (180 - yaw) about the vertical axis.
        double th = Math.toRadians(180.0 - bodyYawDegrees);
        double c = Math.cos(th);
        double sn = Math.sin(th);
        // The sign flips on x and y mirror the model, and the lift is applied before the scale.
        double rx = -AVATAR_SCALE * sx;
        double ry = -AVATAR_SCALE * (sy - MODEL_LIFT);
        double rz = AVATAR_SCALE * sz;

        // A yaw of 180 gives th 0, so world = entity + (rx, ry, rz) with no rotation.
        out[0] = entityX + rx * c + rz * sn;
        out[1] = entityY + ry;
        out[2] = entityZ - rx * sn + rz * c;
    }

    /** The inverse of {@link #toWorld}: the parent-space point whose conjugation lands
     * on the given world point. */
    public static void toStack(double worldX, double worldY, double worldZ, double bodyYawDegrees,
            double entityX, double entityY, double entityZ, double[] out) {
        double th = Math.toRadians(180.0 - bodyYawDegrees);
        double c = Math.cos(th);
        double sn = Math.sin(th);
        double dx = worldX - entityX;
        double dy = worldY - entityY;
        double dz = worldZ - entityZ;
        // Rotation by -th, undoing toWorld's rotation by th; the scale and mirror are then undone
        // in reverse order.
        double rx = dx * c - dz * sn;
        double rz = dx * sn + dz * c;
        out[0] = -rx / AVATAR_SCALE;
        out[1] = -dy / AVATAR_SCALE + MODEL_LIFT;
        out[2] = rz / AVATAR_SCALE;
    }

    /** Maps a RIG-unit point into MODEL blocks: (x/16, (24 - y)/16, z/16). */
    public static void rigToStack(double rigX, double rigY, double rigZ, double[] out) {
        out[0] = rigX / 16.0;
        // Example: rig y 24 maps to 0 blocks, rig y 0 to 1.5 blocks.
        out[1] = (24.0 - rigY) / 16.0;
        out[2] = rigZ / 16.0;
    }

    /** Convenience: a RIG-unit point straight to world coordinates (basis + {@link #toWorld}). */
    public static void rigToWorld(double rigX, double rigY, double rigZ, double bodyYawDegrees,
            double entityX, double entityY, double entityZ, double[] out) {
        rigToStack(rigX, rigY, rigZ, out);
        // out serves as both input and output; toWorld reads its arguments into locals before
        // writing, so the aliasing is harmless.
        toWorld(out[0], out[1], out[2], bodyYawDegrees, entityX, entityY, entityZ, out);
    }
}
