package dev.dorlavio.client.cosmetics.particle;

import dev.dorlavio.client.cosmetics.CameraAccess;

import net.minecraft.world.phys.Vec3;

/**
 * Distance fade for camera-facing particles, so they grow in rather than pop.
 *
 * <p>A particle close to the camera fades out instead of filling the screen. The
 * camera position is read through {@link CameraAccess}; when it is not known, the
 * factor is 1 and nothing fades.
 */
final class CameraFade {

    /** Beyond this (blocks squared) a particle is fully visible. */
    private static final double FADE_START_SQ = 4.0;

    /** Within this (blocks squared) a particle is fully transparent. */
    private static final double DEAD_ZONE_SQ = 0.5;

    private CameraFade() {}

    /** Visibility multiplier for a particle at the given world position, 0 (hidden) to 1 (full). */
    static float factor(double x, double y, double z) {
        Vec3 cam = CameraAccess.position();
        // An unknown camera means no fade rather than a hidden particle.
        if (cam == null) return 1f;
        double distSq = cam.distanceToSqr(x, y, z);
        if (distSq >= FADE_START_SQ) return 1f;
        if (distSq <= DEAD_ZONE_SQ) return 0f;
        // Linear position in the fade band, from 0 at the dead-zone edge to 1 at the fade start;
        // e.g. distSq 2.25 gives t = 1.75 / 3.5 = 0.5.
        float t = (float) ((distSq - DEAD_ZONE_SQ) / (FADE_START_SQ - DEAD_ZONE_SQ));
        // Squaring makes the fade ease in, so 0.5 becomes 0.25 and the particle stays faint until
        // it is well clear of the camera.
        return t * t;
    }
}
