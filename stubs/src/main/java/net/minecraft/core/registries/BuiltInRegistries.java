// Stand-in for the game's net.minecraft.core.registries.BuiltInRegistries: not the real game; plain members the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;

public final class BuiltInRegistries {
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry.Simple<>();

    private BuiltInRegistries() {}
}
