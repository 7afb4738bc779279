// Stand-in for the game's net.minecraft.client.particle.ParticleGroup: not the real thing; plain members the mod calls.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Queue;

public class ParticleGroup<P extends Particle> {
    private final Queue<P> particles = new ArrayDeque<>();

    public void add(P particle) {
        particles.add(particle);
    }

    public void tick() {
        particles.forEach(Particle::tick);
        particles.removeIf(p -> !p.isAlive());
    }

    public void clear() {
        particles.clear();
    }
}
