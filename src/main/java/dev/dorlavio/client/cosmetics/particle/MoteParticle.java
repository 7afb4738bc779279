/*
 * Renders a small mote that drifts and fades. The constructor picks a random lifetime, size,
 * phases, pulse rate and tint, and starts the mote fully transparent. Each tick damps the spawn
 * velocity, adds a sine wobble and a slight lift, then sets alpha from a life envelope, a
 * brightness pulse and CameraFade's distance factor, and scales the quad with the same envelope.
 */
package dev.dorlavio.client.cosmetics.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * A warm glowing mote: a soft speck that fades in and out as it drifts up,
 * its brightness pulsing over its life.
 */
public class MoteParticle extends SingleQuadParticle {

    /**
     * Size picked at spawn; tick scales quadSize to 60%–100% of it.
     */
    private final float baseSize;
    /**
     * Random phases offset the x/z wobble (phaseA) and the y wobble and pulse (phaseB), so motes
     * spawned together don't move in step.
     */
    private final float phaseA;
    private final float phaseB;
    private final float breathRate;

    protected MoteParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, vx, vy, vz, sprites.first());
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // 22 to 41 ticks, since nextInt(20) gives 0 to 19.
        this.lifetime = 22 + random.nextInt(20);
        this.baseSize = 0.018f + random.nextFloat() * 0.020f;
        this.quadSize = baseSize;
        // Without physics, move does not collide with blocks.
        this.hasPhysics = false;
        this.phaseA = random.nextFloat() * 6.2832f;
        this.phaseB = random.nextFloat() * 6.2832f;
        this.breathRate = 0.35f + random.nextFloat() * 0.25f;
        // Small random tint shift per mote, trading red for blue.
        float shift = random.nextFloat() * 0.18f;
        // Shift runs 0 to 0.18, so red drops from 0.95 to 0.77 and blue rises from 0.45 to about
        // 0.56.
        setColor(0.95f - shift, 0.92f, 0.45f + shift * 0.6f);
        setAlpha(0f);
    }

    @Override
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;

        // The age reaching lifetime gives life 1 and envelope 0, so the mote fades out fully one
        // tick before removal.
        if (age++ >= lifetime) {
            remove();
            return;
        }

        // Damping leaves about 22% of the spawn speed after ten ticks (0.86^10).
        xd *= 0.86;
        yd *= 0.86;
        zd *= 0.86;

        float t = age;
        // The wobble is added to this tick's offset only, not stored in the velocity, so it is
        // neither damped nor accumulated.
        move(xd + Mth.sin(t * 0.31f + phaseA) * 0.0035,
                yd + Mth.sin(t * 0.23f + phaseB) * 0.0028 + 0.0012,
                zd + Mth.cos(t * 0.27f + phaseA) * 0.0035);

        float life = (float) age / lifetime;
        // Ramps up over the first 15% of life and falls over the last 30%. For example, with
        // lifetime 30, age 3 gives 0.667 and age 27 gives 0.333.
        float envelope = Math.min(life / 0.15f, 1f) * (life > 0.7f ? (1f - life) / 0.30f : 1f);
        // Pulse stays between 0.3 and 1.0.
        float breath = 0.65f + 0.35f * Mth.sin(t * breathRate + phaseB);
        setAlpha(envelope * breath * CameraFade.factor(x, y, z));

        quadSize = baseSize * (0.6f + 0.4f * envelope);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        return 0x00F000F0;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double vx, double vy, double vz,
                                       RandomSource random) {
            return new MoteParticle(level, x, y, z, vx, vy, vz, sprites);
        }
    }
}
