/*
 * Binds spring and cloth physics to a cape model and ticks it under constant forward acceleration,
 * then checks that both bones moved. It then anchors a particle burst at a locator on the swung
 * bone and checks that the emitter sits where the locator moved to. Finally it kills a looping
 * emitter mid-cycle and checks that the emitter finishes.
 */
package dev.dorlavio.client.bedrock.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorlavio.client.bedrock.geometry.GeometryBone;
import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.bedrock.particle.EmitterAnchor;
import dev.dorlavio.client.bedrock.particle.ParticleEffects;
import dev.dorlavio.client.bedrock.particle.ParticleEmitter;
import dev.dorlavio.client.bedrock.particle.ParticleSystem;
import dev.dorlavio.client.molang.MolangScope;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ModelPhysicsParticlesTest {

    /**
     * The tail bone carries the spring and the "tip" locator. Top and bottom are the cloth's two
     * rows, at the same height and 8 units apart in z.
     */
    private static final String GEO = """
            {"format_version": "1.12.0", "minecraft:geometry": [{"description": {"identifier": "geometry.cape"},
             "bones": [
              {"name": "body", "pivot": [0, 24, 0]},
              {"name": "tail", "parent": "body", "pivot": [0, 12, 2], "locators": {"tip": [0, 6, 2]}},
              {"name": "top", "parent": "body", "pivot": [0, 24, 3]},
              {"name": "bottom", "parent": "body", "pivot": [0, 24, 11]}
             ]}]}
            """;

    /**
     * Two physics entries: a spring on a single bone, and a cloth given as rows of bones with one
     * bone per row.
     */
    private static final String PHYSICS = """
            {"tail": {"type": "spring", "bone": "tail"},
             "cape": {"type": "cloth", "bones": [["top"], ["bottom"]]}}
            """;

    /**
     * One instant burst of three particles from a point, from an emitter active for one second,
     * with each particle living one second.
     */
    private static final String SPARK = """
            {"format_version": "1.10.0", "particle_effect": {
              "description": {"identifier": "test:spark",
                "basic_render_parameters": {"material": "particles_alpha", "texture": "textures/particle/particles"}},
              "components": {
                "minecraft:emitter_rate_instant": {"num_particles": 3},
                "minecraft:emitter_lifetime_once": {"active_time": 1},
                "minecraft:emitter_shape_point": {},
                "minecraft:particle_lifetime_expression": {"max_lifetime": 1}
              }}}
            """;

    @Test
    void physicsAndParticlesRunAgainstAModel() {
        GeometryModel model = GeometryModel.load(GEO, "cape.geo.json");
        BonePhysics physics = BonePhysics.bind(PhysicsBlock.parse(PHYSICS, "cape/cosmetic.json"), model,
                MolangScope.createDefault());
        // Only forwardAcceleration is overridden; every other drive value keeps the interface's
        // default.
        PhysicsDrive running = new PhysicsDrive() {
            @Override
            public double forwardAcceleration() {
                return 1.0;
            }
        };
        for (int i = 0; i < 10; i++) {
            physics.tick(running);
        }
        // Writes the simulated state into the bone poses at partial tick 1.
        physics.apply(1f);
        GeometryBone tail = model.find("tail");
        // Accelerating forward swings the spring bone; the cloth's free row, held out level, drops (y up).
        assertTrue(tail.pose().rotX != 0f, "spring did not move");
        assertTrue(model.find("bottom").pose().posY < 0f, "cloth did not drop");

        // A particle burst anchored at the swung tail's locator, in blocks.
        model.updateTransforms();
        Vector3f tip = new Vector3f();
        assertTrue(tail.locatorPosition("tip", tip));
        // Locators are in model units, 16 to a block, while the anchor takes blocks.
        tip.mul(1 / 16f);
        ParticleSystem particles = new ParticleSystem();
        ParticleEmitter emitter = particles.play(ParticleEffects.parse(SPARK, "spark.particle.json"),
                EmitterAnchor.at(tip.x, tip.y, tip.z));
        particles.tick();
        assertEquals(3, particles.particleCount());
        assertEquals(tip.z, emitter.z(0), 1e-4);
        // Unswung, the tip would sit at z 2 / 16 of a block. A different value shows that the
        // locator followed the spring.
        assertTrue(Math.abs(tip.z - 2 / 16f) > 1e-3, "the locator did not follow the swing");

        // Killed mid-cycle, a looping burst spawns no further cycles: its particles drain and it ends.
        String loop = SPARK.replace("emitter_lifetime_once", "emitter_lifetime_looping")
                .replace("\"num_particles\": 3", "\"num_particles\": 3, \"max_particles\": 6")
                .replace("\"max_lifetime\": 1", "\"max_lifetime\": 1.5");
        // The looping variant caps live particles at 6 and lets each one last 1.5 seconds, longer
        // than the emitter's 1-second active time.
        ParticleEmitter looping = particles.play(ParticleEffects.parse(loop, "loop.particle.json"), EmitterAnchor.at(0, 0, 0));
        particles.tick();
        looping.kill();
        // Sixty ticks let the particles already spawned run out their lifetime, after which the
        // killed emitter must report itself finished.
        for (int i = 0; i < 60; i++) particles.tick();
        assertTrue(looping.finished(), "the killed emitter kept spawning");
    }
}
