package dev.dorlavio.client.cosmetics.data;

import java.util.Locale;

/**
 * Where a cosmetic's root bone binds to the player's model — one of the six limb groups, or
 * {@link #NONE} (loose: a companion that carries its own transform instead of riding a limb).
 *
 * <p>The pivots are the vanilla limb origins in model space — the right-arm group at (-5, 2, 0), the
 * left-arm at (5, 2, 0), the legs 1.9 in and 12 down, the head and the body at the model origin.
 *
 * <p>Bone names are namespaced — {@code cinder:right_arm}, … — so a pack's own bone of the same
 * name is never mistaken for an anchor.
 */
public enum AttachPoint {
    /**
     * The part indices 1 to 6 follow the order of LIMBS; isLimb tests only part >= 0, so any new
     * limb needs a non-negative part and NONE must stay negative.
     */
    HEAD("head", 1, 0.0F, 0.0F, 0.0F),
    BODY("body", 2, 0.0F, 0.0F, 0.0F),
    RIGHT_ARM("right_arm", 3, -5.0F, 2.0F, 0.0F),
    LEFT_ARM("left_arm", 4, 5.0F, 2.0F, 0.0F),
    RIGHT_LEG("right_leg", 5, -1.9F, 12.0F, 0.0F),
    LEFT_LEG("left_leg", 6, 1.9F, 12.0F, 0.0F),
    NONE("none", -1, 0.0F, 0.0F, 0.0F);

    /** The namespace prefix every limb bone carries. */
    public static final String BONE_PREFIX = "cinder:";

    /** The six limb attachments, in body order. */
    public static final AttachPoint[] LIMBS = {HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG};

    /**
     * The plain key matched by byKey, lowercase with no prefix; byKey lowercases its input, so
     * keys must stay lowercase or they can never match.
     */
    public final String key;

    /** The namespaced bone name — {@link #BONE_PREFIX} plus the key. */
    public final String boneName;

    /** The model part index this limb mirrors, or {@code -1} for {@link #NONE}. */
    public final int part;

    /** The pivot in model space. {@link #NONE} has the origin. */
    public final float pivotX;

    public final float pivotY;
    public final float pivotZ;

    AttachPoint(String key, int part, float pivotX, float pivotY, float pivotZ) {
        this.key = key;
        this.boneName = BONE_PREFIX + key;
        this.part = part;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    /** Whether this anchor is a limb (everything except {@link #NONE}). */
    public boolean isLimb() {
        // This rests on NONE being the only constant with a negative part.
        return part >= 0;
    }

    /**
     * The anchor keyed like this ({@code right_arm}, case- and whitespace-insensitive), or
     * {@code null}.
     */
    public static AttachPoint byKey(String key) {
        if (key == null) {
            return null;
        }
        // Trimming and lowercasing with Locale.ROOT means " Right_Arm " matches right_arm no
        // matter the default locale.
        String want = key.trim().toLowerCase(Locale.ROOT);
        for (AttachPoint p : values()) {
            if (p.key.equals(want)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The limb keyed by a namespaced bone name ({@code cinder:right_arm}), or {@code null} for any
     * other bone.
     */
    public static AttachPoint byBone(String boneName) {
        if (boneName == null || !boneName.startsWith(BONE_PREFIX)) {
            return null;
        }
        // byKey trims and lowercases, so "cinder:HEAD" also resolves; "cinder:none" maps to NONE
        // and is then refused as a bone below.
        AttachPoint point = byKey(boneName.substring(BONE_PREFIX.length()));
        return point != null && point.isLimb() ? point : null;
    }
}
