package dev.dorlavio.client.cosmetics.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * A falling drip: a small cool bead that hangs for a moment, then drops faster
 * and faster, fading out before it would reach the ground.
 */
public class DropletParticle extends SingleQuadParticle {

    private final float baseSize;
    private final int hang;

    protected DropletParticle(ClientLevel level, double x, double y, double z,
                              double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, vx, vy, vz, sprites.first());
        // Overwrites whatever velocity the super constructor set, so the drop starts with exactly
        // the spawn velocity.
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // Lives 16 to 25 ticks.
        this.lifetime = 16 + random.nextInt(10);
        // Base size runs from 0.016 to 0.026.
        this.baseSize = 0.016f + random.nextFloat() * 0.010f;
        this.quadSize = baseSize;
        // No collision, so the drop falls through blocks until it fades.
        this.hasPhysics = false;
        // A drip clings for a few ticks before it lets go.
        this.hang = 2 + random.nextInt(4);
        // Small random shift per drop between a pale and a deeper blue.
        float shift = random.nextFloat() * 0.15f;
        // With a shift from 0 to 0.15, red runs 0.47 to 0.62, green 0.725 to 0.80, and blue stays
        // 1.
        setColor(0.62f - shift, 0.80f - shift * 0.5f, 1.0f);
        // It starts invisible; tick sets the real alpha from the envelope.
        setAlpha(0f);
    }

    @Override
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;

        // The age is compared before it is incremented, so a drop lives lifetime + 1 ticks before
        // removal.
        if (age++ >= lifetime) {
            remove();
            return;
        }

        // age is already incremented here, so ticks 1 through hang are the hanging ones.
        if (age <= hang) {
            // While hanging the spawn velocity is held almost still, so the bead sits on its
            // source before it falls.
            xd *= 0.5;
            yd *= 0.5;
            zd *= 0.5;
        } else {
            // Falling: sideways drift dies off at 10% per tick while gravity adds 0.018 down
            // each tick, capped at 0.6 blocks a tick.
            xd *= 0.90;
            zd *= 0.90;
            yd = Math.max(yd - 0.018, -0.6);
        }
        move(xd, yd, zd);

        // age is between 1 and lifetime here, so life falls in (0, 1].
        float life = (float) age / lifetime;
        // The alpha ramps up over the first 10% of life, holds, then falls linearly to 0 over the
        // last 25%.
        float envelope = Math.min(life / 0.10f, 1f) * (life > 0.75f ? (1f - life) / 0.25f : 1f);
        // Peak alpha is 0.9, further scaled by CameraFade near the camera.
        setAlpha(envelope * 0.9f * CameraFade.factor(x, y, z));

        // The drop stretches a little as it speeds up, up to 30% over its base size.
        quadSize = baseSize * (1f + (float) Math.min(-yd, 0.3));
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // World light, with block light held at 8 or more so a drop never turns black in shade.
        int light = super.getLightCoords(partialTick);
        // Block light is the low 16 bits and sky light the high 16. 0x80 is block level 8, so a
        // packed value of 0x00F00000 becomes 0x00F00080.
        return Math.max(light & 0xFFFF, 0x80) | (light & 0xFFFF0000);
    }

    @Override
    protected Layer getLayer() {
        // Translucent because the alpha changes every tick.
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
            return new DropletParticle(level, x, y, z, vx, vy, vz, sprites);
        }
    }
}
