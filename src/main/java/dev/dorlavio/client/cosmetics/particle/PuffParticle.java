package dev.dorlavio.client.cosmetics.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * A soft puff of smoke: it billows out, slows almost at once, swells and
 * thins away as it drifts up.
 */
public class PuffParticle extends SingleQuadParticle {

    /**
     * Spawn size; tick grows quadSize from this value, so it must stay fixed for the puff's life.
     */
    private final float baseSize;
    private final float spin;

    protected PuffParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, vx, vy, vz, sprites.first());
        // Overwrites whatever velocity the super constructor set, so the puff starts with exactly
        // the spawn velocity.
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // nextInt(14) gives 0..13, so lifetime is 18..31 and a puff is on screen for 19..32 ticks.
        this.lifetime = 18 + random.nextInt(14);
        // nextFloat is in [0, 1), so the base size falls in 0.06..0.11.
        this.baseSize = 0.06f + random.nextFloat() * 0.05f;
        this.quadSize = baseSize;
        this.hasPhysics = false;
        // A slow roll either way, so neighbouring puffs do not turn in step.
        this.spin = (random.nextFloat() - 0.5f) * 0.08f;
        // 6.2832 is about 2π, so the starting roll can face any way round.
        this.roll = random.nextFloat() * 6.2832f;
        this.oRoll = roll;
        // Small random grey shift per puff.
        float grey = 0.82f + random.nextFloat() * 0.14f;
        setColor(grey, grey, grey);
        // It starts invisible; tick sets the real alpha from the envelope.
        setAlpha(0f);
    }

    @Override
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.oRoll = roll;

        // The age is compared before it is incremented, so a puff lives lifetime + 1 ticks before
        // removal.
        if (age++ >= lifetime) {
            remove();
            return;
        }

        // Heavy damping takes 25% of the spawn velocity each tick, and the constant 0.004 on y
        // lifts the puff once it has stopped.
        xd *= 0.75;
        yd = yd * 0.75 + 0.004;
        zd *= 0.75;
        move(xd, yd, zd);
        roll += spin;

        // life runs from 1/lifetime up to exactly 1 on the last tick, where the envelope reaches
        // 0.
        float life = (float) age / lifetime;
        // The alpha ramps up over the first 10% of life, then thins out along a falling curve,
        // so the puff is half gone by about 70% of its life.
        float envelope = Math.min(life / 0.10f, 1f) * (1f - life * life);
        // At full envelope the puff peaks at alpha 0.6.
        setAlpha(envelope * 0.6f * CameraFade.factor(x, y, z));

        // The puff swells to 2.5 times its base size over its life.
        quadSize = baseSize * (1f + 1.5f * life);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // World light, with block light held at 6 or more so the smoke stays readable at night.
        int light = super.getLightCoords(partialTick);
        // Sky light in the upper 16 bits passes through unchanged.
        return Math.max(light & 0xFFFF, 0x60) | (light & 0xFFFF0000);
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
            return new PuffParticle(level, x, y, z, vx, vy, vz, sprites);
        }
    }
}
