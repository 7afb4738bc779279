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
 * A hot spark: a bright fleck that shoots out, slows and arcs down, flickering
 * and shrinking as it burns out.
 */
public class SparkParticle extends SingleQuadParticle {

    private final float baseSize;
    private final float phase;

    protected SparkParticle(ClientLevel level, double x, double y, double z,
                            double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, vx, vy, vz, sprites.first());
        // Overwrites whatever velocity the super constructor set, so the spark starts with exactly
        // the spawn velocity.
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // lifetime is 8..15, so a spark is on screen for 9..16 ticks.
        this.lifetime = 8 + random.nextInt(8);
        this.baseSize = 0.014f + random.nextFloat() * 0.012f;
        this.quadSize = baseSize;
        this.hasPhysics = false;
        // Random flicker phase, so sparks spawned together do not flicker in step.
        this.phase = random.nextFloat() * 6.2832f;
        // Small random tint shift per spark, from yellow-white towards orange.
        float shift = random.nextFloat() * 0.25f;
        // shift 0..0.25 takes green from 0.85 down to 0.60 and blue from 0.45 down to 0.15.
        setColor(1.0f, 0.85f - shift, 0.45f - shift * 1.2f);
        // Sparks are born at full brightness; tick applies the burn-out and camera fade.
        setAlpha(1f);
    }

    @Override
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;

        // The age is compared before it is incremented, so a spark lives lifetime + 1 ticks before
        // removal.
        if (age++ >= lifetime) {
            remove();
            return;
        }

        // Strong drag takes 20% of the speed each tick, and gravity pulls 0.012 down, so the
        // spark's path bends over into a short arc.
        xd *= 0.80;
        // Falling speed levels off where yd = yd * 0.8 - 0.012, at yd = -0.06 per tick.
        yd = yd * 0.80 - 0.012;
        zd *= 0.80;
        move(xd, yd, zd);

        float life = (float) age / lifetime;
        // Full brightness for the first half, then a linear burn-out to 0.
        float envelope = life > 0.5f ? (1f - life) / 0.5f : 1f;
        // A fast flicker between 0.7 and 1.0.
        float flicker = 0.85f + 0.15f * Mth.sin(age * 2.1f + phase);
        setAlpha(envelope * flicker * CameraFade.factor(x, y, z));

        // The spark shrinks to 40% of its base size as it burns out.
        quadSize = baseSize * (0.4f + 0.6f * (1f - life));
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Full block and sky light, so the spark glows regardless of the surrounding lighting.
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
            return new SparkParticle(level, x, y, z, vx, vy, vz, sprites);
        }
    }
}
