package dev.dorlavio.client.emotes.engine;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.bedrock.geometry.GeometryRenderer;
import dev.dorlavio.client.bedrock.particle.EmitterAnchor;
import dev.dorlavio.client.bedrock.particle.EmitterTransform;
import dev.dorlavio.client.bedrock.particle.ParticleEffect;
import dev.dorlavio.client.bedrock.particle.ParticleEffects;
import dev.dorlavio.client.bedrock.particle.ParticleEmitter;
import dev.dorlavio.client.bedrock.particle.ParticleRenderer;
import dev.dorlavio.client.bedrock.particle.ParticleSystem;
import dev.dorlavio.client.emotes.anim.EmoteClip;
import dev.dorlavio.client.emotes.anim.EmoteEvent;
import dev.dorlavio.client.emotes.anim.EmotePlayer;
import dev.dorlavio.client.emotes.mesh.SkinnedPlayerRenderer;
import dev.dorlavio.client.emotes.rig.Rig;
import dev.dorlavio.client.emotes.rig.RigPose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

/**
 * The whole model of an emote playing on ONE player state: rig, clip player, ground-anchor
 * latches, props and the particle system (built lazily, since only some emotes have any).
 *
 * PERF: every buffer here is allocated once and reused — ticking and drawing can run every
 * tick / frame without touching the allocator.
 */
public final class EmoteAvatar {

    private final int stateId;

    private final EmotePlayer player = new EmotePlayer();
    private final RigPose basePose = new RigPose();
    private final RigPose pose = new RigPose();
    private final RigMatrices matrices = new RigMatrices();

    /**
     * Sixty-three floats is seven parts of nine values each; evaluate() resets parts 0 to 6 to
     * neutral and captureBase() copies exactly 63.
     */
    private final float[] vanilla = new float[63];
    private final float[] capturedBase = new float[63];
    private boolean baseValid;

    private final SkinnedPlayerRenderer mesh = new SkinnedPlayerRenderer();

    /**
     * NaN never compares equal, so the first evaluate() always misses the cache even if the
     * generation matches.
     */
    private float frameStamp = Float.NaN;
    private int frameGeneration = -1;
    private int generation;
    private float weight;

    /** When false nothing submits — see {@link #evaluate(float)}. */
    private boolean poseFinite = true;

    private boolean placed;
    private double worldX;
    private double worldY;
    private double worldZ;
    private double bodyYaw;

    /** Prop (item/block) models by id. The map MEMOIZES A MISSING ASSET TOO (a Prop without
     * a model): a missing asset then costs one failed read per prop, not one per frame forever. */
    private final Map<String, Prop> props = new HashMap<>();
    /** World anchors captured at event onset, for props whose bone index is 17 or above. */
    private final Map<EmoteEvent, double[]> groundAnchors = new IdentityHashMap<>();

    private ParticleSystem particles;
    private ParticleRenderer particleRenderer;
    private PoseStack particleStack;
    /** Emitters with a SPEC duration, counted down in ticks and killed on expiry. */
    private final List<TimedEmitter> timed = new ArrayList<>();
    /** The clip just started with no catch-up: fire ITS frame-0 events on the first live
     * tick, without which every particle at t=0 never spawns. */
    private boolean startEvents;

    private final float[] scratch3 = new float[3];
    private final double[] scratchWorld = new double[3];
    private final float[] scratch9 = new float[9];
    private final RigVanillaPose.Workspace workspace = new RigVanillaPose.Workspace();
    private final Quaternionf rotation = new Quaternionf();

    public EmoteAvatar(int stateId) {
        this.stateId = stateId;
        // Seeds the vanilla pose from the untouched matrices, so vanillaPose() is filled before
        // the first evaluate().
        RigVanillaPose.toVanilla(matrices, vanilla);
    }

    public int stateId() { return stateId; }
    public EmoteClip clip() { return player.clip(); }
    public boolean playing() { return player.playing(); }
    public boolean stopping() { return player.stopping(); }
    public boolean atEnd() { return player.atEnd(); }
    public int ticks() { return player.ticks(); }

    public SkinnedPlayerRenderer meshRenderer() { return mesh; }

    /** The rig pose evaluated for the most recent frame. */
    public RigPose pose() { return pose; }
    /** The vanilla-pose transcode of it. */
    public float[] vanillaPose() { return vanilla; }
    public float weight() { return weight; }

    // ---------------- Lifecycle ----------------

    /** Starts a clip (replacing any), first catching up {@code catchUpTicks} of its timeline. */
    public void start(EmoteClip clip, int catchUpTicks) {
        player.start(clip);
        // Stale latches from the PREVIOUS clip must not carry into the new one.
        groundAnchors.clear();
        // The old clip's cached frame would otherwise match the new clip at the same tick count.
        invalidate();

        int ticks = EmoteClock.catchUp(clip, catchUpTicks);
        // Catch-up ticks never call fireEvents(), so events inside the skipped span are lost, not
        // replayed.
        for (int i = 0; i < ticks; i++) player.tick(); // silent: events fire only live
        // Frame-zero events fire on the first live tick only when no catch-up was consumed.
        startEvents = ticks == 0;
    }

    /** Stops the clip and the emission of its particle emitters. */
    public void stop() {
        startEvents = false;
        player.stop();
        // Emission stops NOW; resident particles keep living out their lifetime.
        if (particles != null) particles.killAll();
        invalidate();
    }

    /** Hard reset: everything dropped. */
    public void clear() {
        startEvents = false;
        player.clear();
        groundAnchors.clear();
        props.clear();
        timed.clear();
        if (particles != null) particles.clear();
        invalidate();
    }

    /** True when the player is finished AND no particle is still alive — the state can go. */
    public boolean finished() {
        return player.finished()
                && (particles == null || particles.particleCount() == 0);
    }

    /** Dirty the frame cache so the next evaluate() recomputes. */
    private void invalidate() {
        generation++;
        frameStamp = Float.NaN;
        frameGeneration = -1;
    }

    // ---------------- Placement ----------------

    public void place(double worldX, double worldY, double worldZ, double bodyYawDegrees) {
        this.worldX = worldX;
        this.worldY = worldY;
        this.worldZ = worldZ;
        this.bodyYaw = bodyYawDegrees;
        this.placed = true;
    }

    public void unplace() { this.placed = false; }

    public boolean placed() { return placed; }

    // ---------------- Tick ----------------

    public void tick() {
        if (player.playing()) {
            if (startEvents) {
                // Fire zero BEFORE the first advance, on zero's pose.
                startEvents = false;
                // Frame zero is evaluated with the stamp ticks()+0, so it must run before
                // player.tick() moves the clock.
                evaluate(0f);
                fireEvents();
            }
            player.tick();
            // Re-evaluate the advanced pose so particles and anchors follow the pose drawn,
            // not the one the last frame happened to evaluate.
            invalidate();
            evaluate(0f);
            fireEvents();
            openGroundAnchors();
        }
        if (particles != null) {
            // A spec-duration emitter dies after its last tick.
            for (int i = timed.size() - 1; i >= 0; i--) {
                TimedEmitter t = timed.get(i);
                // Counting runs before particles.tick(), so a duration of 3 allows three ticks of
                // this loop before kill.
                if (--t.remaining <= 0) {
                    t.emitter.kill();
                    timed.remove(i);
                }
            }
            // Runs even when the clip is not playing, so particles left after stop() keep ageing
            // until finished() sees none.
            particles.tick(); // emitters live on even after the clip ends
        }
    }

    private void fireEvents() {
        int count = player.firedCount();
        for (int i = 0; i < count; i++) {
            EmoteEvent event = player.firedEvent(i);
            if (event.type() == EmoteEvent.Type.PARTICLE) spawn(event);
        }
    }

    private void spawn(EmoteEvent event) {
        // An unplaced avatar has no world frame to anchor to; the event is dropped, not deferred.
        if (!placed || event.bone() < 0) return;
        ParticleEffect effect = ParticleEffects.loadQuietly(event.id());
        if (effect == null) return; // missing effect: skip silently
        BoneAnchor anchor = new BoneAnchor(event.bone(), event.offsetX(), event.offsetY(), event.offsetZ());
        // Pin an immediate frame so the FIRST spawn is placed before any draw samples.
        anchor.sample(null);
        ParticleEmitter emitter = particleSystem().play(effect, anchor);
        float duration = event.duration();
        // Fractional durations round up, so 2.1 ticks keeps the emitter for 3; zero or negative
        // means no expiry here.
        if (duration > 0f) timed.add(new TimedEmitter(emitter, (int) Math.ceil(duration)));
    }

    /** Latches a world anchor per active prop whose bone index is 17 or above. */
    private void openGroundAnchors() {
        int count = player.activePropCount();
        for (int i = 0; i < count; i++) {
            EmoteEvent event = player.activeProp(i);
            int bone = event.bone();
            // Bones 17 and above are ground anchors; each event is latched once, at the first
            // placed tick it is active, and stays fixed afterwards.
            if (bone < 17 || groundAnchors.containsKey(event) || !placed) continue;
            // Compute ONCE, at the tick whose pose is drawn now.
            matrices.pivotPosition(bone, scratch3);
            EmoteWorldFrame.rigToWorld(scratch3[0], scratch3[1], scratch3[2],
                    bodyYaw, worldX, worldY, worldZ, scratchWorld);
            groundAnchors.put(event,
                    new double[] {scratchWorld[0], scratchWorld[1], scratchWorld[2]});
        }
        if (!groundAnchors.isEmpty()) {
            // Latches are keyed by event identity; dropping ended ones means a prop that reappears
            // later latches anew.
            groundAnchors.keySet().removeIf(e -> !activeNow(e));
        }
    }

    private boolean activeNow(EmoteEvent event) {
        int count = player.activePropCount();
        for (int i = 0; i < count; i++) {
            if (player.activeProp(i) == event) return true;
        }
        return false;
    }

    // ---------------- Frame ----------------

    /**
     * Evaluates the frame ONCE: crossfade against the captured base, forward kinematics,
     * and the vanilla-pose mirror. Keyed on (generation, sample time) so repeated calls for
     * the same frame share the work; the generation key keeps two regimes at the same clock
     * from sharing a cached pose.
     *
     * @return the crossfade weight
     */
    public float evaluate(float partialTick) {
        float stamp = player.ticks() + partialTick;
        // Float equality on the stamp is intended: the same ticks and partialTick give the same
        // value.
        if (frameGeneration == generation && stamp == frameStamp) return weight;
        frameGeneration = generation;
        frameStamp = stamp;

        RigPose base = null;
        if (baseValid) {
            // The base is rebuilt from the captured vanilla floats on every cache miss, since
            // workspace and basePose are shared scratch.
            RigVanillaPose.fromVanilla(capturedBase, basePose, workspace);
            base = basePose;
        }
        weight = player.evaluate(partialTick, base, pose);

        // A non-finite pose is contained here: the instance renders nothing and the
        // vanilla pose is reset to neutral with zero weight.
        matrices.update(pose);
        // The matrices are checked first, because the vanilla transcode is computed from them.
        poseFinite = matrices.finite();
        if (poseFinite) {
            RigVanillaPose.toVanilla(matrices, vanilla);
            poseFinite = RigVanillaPose.finite(vanilla);
        }
        if (!poseFinite) {
            DorlavioClient.LOGGER.warn(
                    "Dorlavio emotes: {} produced a non-finite pose on {}",
                    player.clip() == null ? "?" : player.clip().id(), stateId);
            // Restore neutral so the instance adds exactly zero delta.
            for (int part = 0; part < 7; part++) RigVanillaPose.neutral(vanilla, part);
            // Zero weight plus neutral parts means callers blending by weight add nothing from
            // this avatar.
            weight = 0f;
        }
        return weight;
    }

    /** False when this frame's pose was corrupt and was neutralised in {@link #evaluate}
     * — the avatar draws nothing. */
    public boolean poseFinite() { return poseFinite; }

    /** Captures the vanilla pose a player entered an emote from. */
    public void captureBase(float[] snapshot) {
        System.arraycopy(snapshot, 0, capturedBase, 0, 63);
        // Part 0 of the captured base is always forced neutral, whatever the snapshot held.
        RigVanillaPose.neutral(capturedBase, 0);
        if (!baseValid) {
            baseValid = true;
            invalidate(); // the first base must apply to the pose the next evaluate draws
        } else {
            // Only the stamp is reset; keeping the generation lets a later base replace an earlier
            // one without moving the epoch.
            frameStamp = Float.NaN; // same epoch, fresher base
        }
    }

    public boolean baseValid() { return baseValid; }

    // ---------------- Submission ----------------

    /** Submits the stylized-rig surface for one model instance. */
    public void submitMesh(PoseStack poseStack, SubmitNodeCollector collector, Identifier skin,
            boolean slim, int packedLight, int packedOverlay, int layerMask) {
        if (!poseFinite) return; // contained (see poseFinite)
        mesh.submit(poseStack, collector, skin, slim, pose, packedLight, packedOverlay, layerMask, -1);
    }

    /** Submits the props active in the CURRENT window. */
    public void submitProps(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
            int packedOverlay) {
        if (!poseFinite) return; // no NaN-placed props either
        int count = player.activePropCount();
        for (int i = 0; i < count; i++) {
            EmoteEvent event = player.activeProp(i);
            Prop prop = prop(event.id());
            if (prop == null) continue;
            poseStack.pushPose();
            // The push/pop pair encloses placeProp as well, so a prop that cannot be placed leaves
            // no stray transform.
            if (placeProp(poseStack, event)) {
                prop.renderer.submit(poseStack, collector, RenderTypes.entityCutout(prop.texture),
                        packedLight, packedOverlay, -1);
            }
            poseStack.popPose();
        }
    }

    /** Positions the stack for one active prop; false = not drawable THIS frame
     * (e.g. a ground anchor not latched yet). */
    private boolean placeProp(PoseStack poseStack, EmoteEvent event) {
        int bone = event.bone();
        if (bone < 0) return false;
        if (bone >= 17) {
            // Ground-anchored: world space, then back into the entity's stack.
            double[] anchor = groundAnchors.get(event);
            if (anchor == null || !placed) return false;
            // The latch is in world space; it is mapped back into the current stack, so the prop
            // stays put while the player moves or turns.
            EmoteWorldFrame.toStack(anchor[0], anchor[1], anchor[2], bodyYaw, worldX, worldY, worldZ, scratchWorld);
            poseStack.translate((float) scratchWorld[0], (float) scratchWorld[1], (float) scratchWorld[2]);
        } else {
            // Each bone uses 12 floats in the raw matrix array, so bone 3 starts at index 36.
            RigVanillaPose.convert(matrices.raw(), bone * 12,
                    Rig.PIVOT[bone][0], Rig.PIVOT[bone][1], Rig.PIVOT[bone][2], scratch9, 0);
            // Rig units are 1/16 block.
            poseStack.translate(scratch9[0] / 16f, scratch9[1] / 16f, scratch9[2] / 16f);
            poseStack.mulPose(rotation.rotationZYX(scratch9[5], scratch9[4], scratch9[3]));
            // Scaling is skipped at unit scale, which keeps the normal matrix untouched.
            if (scratch9[6] != 1f || scratch9[7] != 1f || scratch9[8] != 1f) {
                poseStack.scale(scratch9[6], scratch9[7], scratch9[8]);
            }
        }
        // Offsets live in PARENT space; the rotation is applied as (-x, +y, -z).
        poseStack.translate(event.offsetX() / 16f, -event.offsetY() / 16f, event.offsetZ() / 16f);
        if (event.rotationX() != 0f || event.rotationY() != 0f || event.rotationZ() != 0f) {
            poseStack.mulPose(rotation.rotationZYX(-event.rotationZ(), event.rotationY(), -event.rotationX()));
        }
        return true;
    }

    /**
     * Queues the particle system for drawing — a no-op while no emitter exists, so
     * emotes without particles cost nothing here.
     */
    public void submitParticles(SubmitNodeCollector collector, int packedLight, float partialTick,
            float right0, float right1, float right2, float up0, float up1, float up2,
            double cameraX, double cameraY, double cameraZ) {
        // Returns before touching particleRenderer, which exists only after particleSystem() has
        // first run.
        if (particles == null || particles.emitterCount() == 0) return;
        particleRenderer.setCamera(right0, right1, right2, up0, up1, up2, cameraX, cameraY, cameraZ);
        // Reference the system at the camera.
        particleRenderer.setOrigin(cameraX, cameraY, cameraZ);
        for (int i = 0; i < particles.emitterCount(); i++) {
            ParticleEmitter emitter = particles.emitter(i);
            ParticleEffect effect = emitter.effect();
            particleRenderer.submit(emitter, particleStack, collector,
                    ParticleRenderer.renderType(effect, ParticleRenderer.textureId(effect)),
                    partialTick, packedLight);
        }
    }

    public int particleCount() { return particles == null ? 0 : particles.particleCount(); }

    /** The particle system, built on first use. */
    public ParticleSystem particleSystem() {
        if (particles == null) {
            particles = new ParticleSystem();
            particleRenderer = new ParticleRenderer();
            particleStack = new PoseStack();
        }
        return particles;
    }

    // ---------------- Props ----------------

    private Prop prop(String id) {
        Prop held = props.get(id);
        // A memoized Prop without a model stands for a known-missing asset: null, with no re-read.
        if (held != null) return held.model == null ? null : held;
        String json = PropAssets.document(id);
        Prop prop = new Prop();
        if (json != null) {
            try {
                prop.model = GeometryModel.load(json, PropAssets.modelResource(id));
                prop.renderer = new GeometryRenderer(prop.model);
                prop.texture = PropAssets.texture(id);
            } catch (RuntimeException e) {
                DorlavioClient.LOGGER.warn(
                        "Dorlavio emotes: prop '{}' unusable: {}", id, e.toString());
                // Fields set before the throw are kept, but a null model alone marks the prop
                // unusable.
                prop.model = null; // memoized: this id costs nothing again
            }
        }
        props.put(id, prop);
        return prop.model == null ? null : prop;
    }

    private static final class Prop {
        GeometryModel model;
        GeometryRenderer renderer;
        Identifier texture;
    }

    /** An emitter with a remaining lifetime in ticks. */
    private static final class TimedEmitter {
        final ParticleEmitter emitter;
        int remaining;

        TimedEmitter(ParticleEmitter emitter, int remaining) {
            this.emitter = emitter;
            this.remaining = remaining;
        }
    }

    /**
     * The emitter's attachment at a bone: each sample reads the current rig matrices and
     * keeps the last placed position.
     */
    private final class BoneAnchor implements EmitterAnchor {

        private final int bone;
        private final float offsetX;
        private final float offsetY;
        private final float offsetZ;
        private double x;
        private double y;
        private double z;

        BoneAnchor(int bone, float offsetX, float offsetY, float offsetZ) {
            this.bone = bone;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
        }

        @Override
        public void sample(EmitterTransform out) {
            if (placed) {
                // The bone's pivot plus the offset, in rig units, carried into world space.
                matrices.transform(bone, Rig.PIVOT[bone][0] + offsetX,
                        Rig.PIVOT[bone][1] + offsetY, Rig.PIVOT[bone][2] + offsetZ, scratch3);
                EmoteWorldFrame.rigToWorld(scratch3[0], scratch3[1], scratch3[2],
                        bodyYaw, worldX, worldY, worldZ, scratchWorld);
                x = scratchWorld[0];
                y = scratchWorld[1];
                z = scratchWorld[2];
            }
            // else: keep the pinned position.
            if (out != null) {
                out.setPosition(x, y, z);
                // The emitter faces the body: a yaw of 90 degrees gives a rotation of -90 about y.
                out.setRotationDegrees(0.0, -bodyYaw, 0.0);
            }
        }
    }
}
