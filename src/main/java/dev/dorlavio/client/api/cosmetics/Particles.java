package dev.dorlavio.client.api.cosmetics;

import dev.dorlavio.client.cosmetics.CameraAccess;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

/**
 * Cosmetic particle spawning with a camera guard: particles within 1.2 blocks
 * of the camera are dropped, and all output can be suppressed.
 */
public final class Particles {
    /**
     * Compared with the squared distance to avoid a square root, e.g. 1.2 × 1.2 = 1.44.
     */
    private static final double CAMERA_GUARD_SQ = 1.44; // 1.2 blocks, squared

    /**
     * Volatile so a toggle from another thread is seen on the next spawn.
     */
    private static volatile boolean suppressed;
    /**
     * Counts only particles that pass both the suppression check and the camera check.
     */
    private static long spawns;

    private Particles() {
    }

    /** Number of particles spawned through this class. */
    public static long spawnCount() {
        return spawns;
    }

    /** Suppresses or re-enables cosmetic particle output. */
    public static void suppress(boolean value) {
        suppressed = value;
    }

    /** Drop-in for {@code ClientLevel#addParticle}. */
    public static void add(ClientLevel level,
                           ParticleOptions type,
                           double x, double y, double z, double vx, double vy, double vz) {
        if (suppressed) {
            return;
        }
        Vec3 cam = CameraAccess.position();
        // With no camera position, the guard is skipped and the particle spawns.
        if (cam != null && cam.distanceToSqr(x, y, z) < CAMERA_GUARD_SQ) {
            return;
        }
        spawns++;
        level.addParticle(type, x, y, z, vx, vy, vz);
    }
}
