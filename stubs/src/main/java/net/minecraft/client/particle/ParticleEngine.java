// Stand-in for the game's net.minecraft.client.particle.ParticleEngine: not the real thing; plain members the mod calls.
package net.minecraft.client.particle;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** Creates particles through the registered providers and ages them each tick; nothing is drawn. */
public class ParticleEngine {
    private final Map<Object, ParticleGroup<?>> particles = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z,
            double xd, double yd, double zd) {
        ParticleType<T> type = (ParticleType<T>) options.getType();
        var factory = ParticleProviderRegistry.getInstance().get(type);
        if (factory == null) return null;
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        // Each created particle gets a new one-sprite set named after its type, not the sprites
        // loaded for it from the particle atlas.
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(id));
        SpriteSet sprites = () -> sprite;
        Minecraft minecraft = Minecraft.getInstance();
        Particle particle = factory.create(sprites).createParticle(options, minecraft == null ? null : minecraft.level,
                x, y, z, xd, yd, zd, random);
        if (particle != null) add(particle);
        return particle;
    }

    @SuppressWarnings("unchecked")
    public void add(Particle particle) {
        // The particle joins its group at once, and groups grow without limit, while the game
        // queues new particles for its next tick and caps each group by dropping the oldest.
        Object key = particle instanceof SingleQuadParticle quad ? quad.getLayer() : particle.getClass();
        ((ParticleGroup<Particle>) particles.computeIfAbsent(key, k -> new ParticleGroup<>())).add(particle);
    }

    public void tick() {
        particles.values().forEach(ParticleGroup::tick);
    }

    public void clearParticles() {
        particles.values().forEach(ParticleGroup::clear);
    }
}
