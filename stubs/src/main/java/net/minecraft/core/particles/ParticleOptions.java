// Stand-in for the game's net.minecraft.core.particles.ParticleOptions: not the real game; plain members the mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
