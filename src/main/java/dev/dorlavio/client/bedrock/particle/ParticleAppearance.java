package dev.dorlavio.client.bedrock.particle;

/**
 * The resolved appearance of one live particle, as plain mutable fields so an instance can
 * be reused and rewritten without allocation.
 */
public final class ParticleAppearance {

    public double x, y, z;
    public float sizeX, sizeY;
    /** Roll in degrees. */
    public float rotation;
    /** UV sub-rect; {@link #reset} sets the full image {@code 0,0,1,1}. */
    public float u0, v0, u1, v1;
    public float red = 1f, green = 1f, blue = 1f, alpha = 1f;

    /**
     * A default direction of up (0, 1, 0) keeps the direction from being a zero vector before it
     * is set.
     */
    public float dirX, dirY = 1f, dirZ;

    public float age, lifetime;

    public void reset() {
        x = y = z = 0;
        sizeX = sizeY = 0;
        rotation = 0;
        u0 = v0 = 0; u1 = v1 = 1;
        red = green = blue = alpha = 1f;
        dirX = 0; dirY = 1; dirZ = 0;
        age = lifetime = 0;
    }

    /** Packed ARGB, each channel clamped to 0..255. */
    public int packedColor() {
        int a = clamp255(alpha);
        int r = clamp255(red);
        int g = clamp255(green);
        int b = clamp255(blue);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int clamp255(float v) {
        // Channels are expected to run from 0 to 1. Example: 0.5 * 255 rounds to 128, and values
        // above 1 clamp to 255.
        int i = Math.round(v * 255f);
        return i < 0 ? 0 : Math.min(i, 255);
    }
}
