package dev.dorlavio.client.emotes;

/**
 * One frame of an emote pose, kept as a flat bag of floats so it can be reused without
 * allocating. Holds per-part rotations, per-part positions, a whole-body drop and limb bends.
 */
public final class EmotePose {
    // rotations (radians)
    public float headX, headY, headZ;
    public float bodyX, bodyY, bodyZ;
    public float rArmX, rArmY, rArmZ;   // character's right
    public float lArmX, lArmY, lArmZ;
    public float rLegX, rLegY, rLegZ;
    public float lLegX, lLegY, lLegZ;

    // part positions in model pixels
    public float headPX, headPY, headPZ;
    public float bodyPX, bodyPY, bodyPZ;
    public float rArmPX, rArmPY, rArmPZ;
    public float lArmPX, lArmPY, lArmPZ;
    public float rLegPX, rLegPY, rLegPZ;
    public float lLegPX, lLegPY, lLegPZ;

    /** Whole-body vertical offset. */
    public float dropY;

    // limb bend amounts
    public float rArmBend, lArmBend, rLegBend, lLegBend;

    /**
     * Floats sum to a non-finite value only when a field is NaN or infinite, or when finite values
     * overflow; overflow makes this report false even though each field is finite.
     */
    public boolean finite() {
        // A NaN or infinity in any field makes the sum non-finite, so one check covers all.
        float sum = headX + headY + headZ + bodyX + bodyY + bodyZ
            + rArmX + rArmY + rArmZ + lArmX + lArmY + lArmZ
            + rLegX + rLegY + rLegZ + lLegX + lLegY + lLegZ
            + headPX + headPY + headPZ + bodyPX + bodyPY + bodyPZ
            + rArmPX + rArmPY + rArmPZ + lArmPX + lArmPY + lArmPZ
            + rLegPX + rLegPY + rLegPZ + lLegPX + lLegPY + lLegPZ
            + dropY + rArmBend + lArmBend + rLegBend + lLegBend;
        return Float.isFinite(sum);
    }

    /**
     * Only pose data is considered; a total absolute bend of 0.01 or less counts as unbent.
     */
    public boolean hasBends() {
        return Math.abs(rArmBend) + Math.abs(lArmBend) + Math.abs(rLegBend) + Math.abs(lLegBend) > 0.01F;
    }

    /**
     * Copies every field, so a pose can be taken as a snapshot into a reused scratch pose.
     */
    public void copyFrom(EmotePose o) {
        headX = o.headX; headY = o.headY; headZ = o.headZ;
        bodyX = o.bodyX; bodyY = o.bodyY; bodyZ = o.bodyZ;
        rArmX = o.rArmX; rArmY = o.rArmY; rArmZ = o.rArmZ;
        lArmX = o.lArmX; lArmY = o.lArmY; lArmZ = o.lArmZ;
        rLegX = o.rLegX; rLegY = o.rLegY; rLegZ = o.rLegZ;
        lLegX = o.lLegX; lLegY = o.lLegY; lLegZ = o.lLegZ;
        headPX = o.headPX; headPY = o.headPY; headPZ = o.headPZ;
        bodyPX = o.bodyPX; bodyPY = o.bodyPY; bodyPZ = o.bodyPZ;
        rArmPX = o.rArmPX; rArmPY = o.rArmPY; rArmPZ = o.rArmPZ;
        lArmPX = o.lArmPX; lArmPY = o.lArmPY; lArmPZ = o.lArmPZ;
        rLegPX = o.rLegPX; rLegPY = o.rLegPY; rLegPZ = o.rLegPZ;
        lLegPX = o.lLegPX; lLegPY = o.lLegPY; lLegPZ = o.lLegPZ;
        dropY = o.dropY;
        rArmBend = o.rArmBend; lArmBend = o.lArmBend; rLegBend = o.rLegBend; lLegBend = o.lLegBend;
    }

    /**
     * Resets to a rest pose: every rotation, drop and bend zero, shoulders at {@code x = ±5,
     * y = 2} (2.5 for slim arms) and hip joints at {@code x = ±1.9, y = 12}.
     */
    public void reset(boolean slim) {
        headZ = headY = headX = bodyZ = bodyY = bodyX = 0;
        rArmZ = rArmY = rArmX = lArmZ = lArmY = lArmX = 0;
        rLegZ = rLegY = rLegX = lLegZ = lLegY = lLegX = 0;
        headPZ = headPY = headPX = 0;
        bodyPZ = bodyPY = bodyPX = 0;
        // Slim arms sit half a pixel lower at the shoulder than wide arms.
        float s = slim ? 2.5F : 2.0F;
        rArmPX = -5; rArmPY = s; rArmPZ = 0;
        lArmPX = 5; lArmPY = s; lArmPZ = 0;
        rLegPX = -1.9F; rLegPY = 12; rLegPZ = 0;
        lLegPX = 1.9F; lLegPY = 12; lLegPZ = 0;
        dropY = 0;
        rArmBend = lArmBend = rLegBend = lLegBend = 0;
    }

    /**
     * Pitches the body by {@code angle} radians and moves both hip joints along with it.
     */
    public void leanForward(float angle) {
        // The leg rotations are left as they are; only the hip positions follow the pitch.
        bodyX = angle;
        // Hips sit 12px down the rotated body: pos = (0, 12c, 12s).
        float y = 12 * (float) Math.cos(angle);
        float z = 12 * (float) Math.sin(angle);
        // With angle 0.5, the hips sit at y about 10.53 and z about 5.75, and rLegPX and lLegPX
        // keep their values.
        rLegPY = lLegPY = y;
        rLegPZ = lLegPZ = z;
    }

    /**
     * Rolls the body by {@code angle} radians, moves both hip joints with it and counter-rolls the
     * legs by the same angle.
     */
    public void swayHips(float angle) {
        // Any earlier leg roll and hip x positions are overwritten.
        bodyZ = angle;
        // Roll of the 12px hip drop: y = 12c, shift = -12s in x.
        float y = 12 * (float) Math.cos(angle);
        float x = -12 * (float) Math.sin(angle);
        rLegPY = y; lLegPY = y;
        // Both hips shift by the same x, keeping their 3.8 pixel spread; with angle 0.3, x is
        // about -3.55.
        rLegPX = -1.9F + x; lLegPX = 1.9F + x;
        // The counter-roll keeps the feet roughly level while the body tilts.
        rLegZ = -angle; lLegZ = -angle;
    }
}
