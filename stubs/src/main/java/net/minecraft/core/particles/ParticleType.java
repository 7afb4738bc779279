// Stand-in for the game's net.minecraft.core.particles.ParticleType: not the real game; a registered particle kind.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
