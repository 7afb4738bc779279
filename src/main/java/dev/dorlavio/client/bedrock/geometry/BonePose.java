package dev.dorlavio.client.bedrock.geometry;

/**
 * One bone's animated pose in Bedrock values: rotation in degrees, position in Y-up pixels,
 * scale as a factor. It is added on top of the bone's rest pivot and rotation when
 * {@link GeometryModel#updateTransforms()} runs; {@link GeometryConvention} turns it into
 * vanilla model space there.
 */
public final class BonePose {

    /** Rotation about x, y and z in degrees. */
    public float rotX, rotY, rotZ;
    /** Position offset in Bedrock pixels (y up), applied in the parent's space. */
    public float posX, posY, posZ;
    /** Scale about the pivot; 1 leaves the bone unscaled. */
    public float scaleX = 1.0f, scaleY = 1.0f, scaleZ = 1.0f;

    /** Back to identity: no rotation, no offset, unit scale. */
    public void reset() {
        // Scale goes back to 1 rather than 0, so a reset pose added onto a bone leaves it
        // unchanged.
        rotX = rotY = rotZ = 0.0f;
        posX = posY = posZ = 0.0f;
        scaleX = scaleY = scaleZ = 1.0f;
    }

    /** Copies all nine values from {@code other}. */
    public void set(BonePose other) {
        rotX = other.rotX;
        rotY = other.rotY;
        rotZ = other.rotZ;
        posX = other.posX;
        posY = other.posY;
        posZ = other.posZ;
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        scaleZ = other.scaleZ;
    }

    /**
     * Writes {@code a + (b - a) * t} for all nine values. {@code this} may be {@code a} or
     * {@code b}: each value is read before it is written.
     */
    public void lerp(BonePose a, BonePose b, float t) {
        // Each field is read from a and b before that same field is written, and no field is read
        // after it is written. Rotation blends linearly in degrees: 350 to 10 at t = 0.5 gives
        // 180, not 0.
        rotX = a.rotX + (b.rotX - a.rotX) * t;
        rotY = a.rotY + (b.rotY - a.rotY) * t;
        rotZ = a.rotZ + (b.rotZ - a.rotZ) * t;
        posX = a.posX + (b.posX - a.posX) * t;
        posY = a.posY + (b.posY - a.posY) * t;
        posZ = a.posZ + (b.posZ - a.posZ) * t;
        scaleX = a.scaleX + (b.scaleX - a.scaleX) * t;
        scaleY = a.scaleY + (b.scaleY - a.scaleY) * t;
        scaleZ = a.scaleZ + (b.scaleZ - a.scaleZ) * t;
    }

    /** Adds an offset in Bedrock pixels (y up) onto the position. */
    public void addPosition(float x, float y, float z) {
        // Adds rather than sets, so offsets from several sources stack.
        posX += x;
        posY += y;
        posZ += z;
    }

    @Override
    public String toString() {
        return "BonePose[rot " + rotX + ", " + rotY + ", " + rotZ + "; pos " + posX + ", " + posY + ", " + posZ
                + "; scale " + scaleX + ", " + scaleY + ", " + scaleZ + "]";
    }
}
