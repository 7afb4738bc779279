// Stand-in for the game's net.minecraft.core.particles.SimpleParticleType: not the real game; a particle kind
// with no options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    /**
     * The limiter flag is dropped; the game's type keeps it.
     */
    public SimpleParticleType(boolean overrideLimiter) {
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
