// Stand-in for the game's net.minecraft.client.particle.ParticleProvider: not the real thing; plain members the mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

public interface ParticleProvider<T extends ParticleOptions> {
    Particle createParticle(T options, ClientLevel level, double x, double y, double z,
            double xd, double yd, double zd, RandomSource random);
}
