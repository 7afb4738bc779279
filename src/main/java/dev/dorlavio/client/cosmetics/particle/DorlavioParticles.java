/*
 * Creates four simple particle types as static fields. register adds each type to the
 * particle-type registry under a "cinder" identifier and pairs it with the Provider of its
 * particle class. The Provider builds every particle of that type from the sprite set handed to
 * it.
 */
package dev.dorlavio.client.cosmetics.particle;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Registrar for the client cosmetic particles.
 */
public final class DorlavioParticles {

    /** The drip particle. */
    public static final SimpleParticleType DROPLET = FabricParticleTypes.simple(true);

    /** The spark particle. */
    public static final SimpleParticleType SPARK = FabricParticleTypes.simple(true);

    /** The rising mote particle. */
    public static final SimpleParticleType MOTE = FabricParticleTypes.simple(true);

    /** The puff particle. */
    public static final SimpleParticleType PUFF = FabricParticleTypes.simple(true);

    /**
     * Holds only static members, so no instances are made.
     */
    private DorlavioParticles() {}

    /** Registers the particle types and their renderers. Client only. */
    public static void register() {
        // The static types exist once, so register should run once; a second call would try to
        // register the same identifiers again.
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("cinder", "droplet"), DROPLET);
        // Provider::new receives the sprite set loaded for this type and keeps it for every
        // particle it creates.
        ParticleProviderRegistry.getInstance().register(DROPLET, DropletParticle.Provider::new);

        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("cinder", "spark"), SPARK);
        ParticleProviderRegistry.getInstance().register(SPARK, SparkParticle.Provider::new);

        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("cinder", "mote"), MOTE);
        ParticleProviderRegistry.getInstance().register(MOTE, MoteParticle.Provider::new);

        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("cinder", "puff"), PUFF);
        ParticleProviderRegistry.getInstance().register(PUFF, PuffParticle.Provider::new);
    }
}
