package dev.dorlavio.client.cosmetics.data;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.AvatarAware;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.api.cosmetics.CosmeticsApi;
import dev.dorlavio.client.api.cosmetics.GeometryCosmetic;
import dev.dorlavio.client.api.cosmetics.PoseSnapshot;
import dev.dorlavio.client.api.cosmetics.TickingCosmetic;
import dev.dorlavio.client.avatar.AvatarContext;
import dev.dorlavio.client.avatar.AvatarContexts;
import dev.dorlavio.client.avatar.AvatarQuery;
import dev.dorlavio.client.bedrock.animation.AnimationController;
import dev.dorlavio.client.bedrock.animation.AnimationLibrary;
import dev.dorlavio.client.bedrock.animation.AnimationPlayer;
import dev.dorlavio.client.bedrock.animation.AnimationStateMachine;
import dev.dorlavio.client.bedrock.geometry.GeometryBone;
import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.bedrock.geometry.GeometryRenderer;
import dev.dorlavio.client.bedrock.geometry.RawGeometry;
import dev.dorlavio.client.bedrock.particle.EmitterAnchor;
import dev.dorlavio.client.bedrock.particle.EmitterTransform;
import dev.dorlavio.client.bedrock.particle.ParticleEffect;
import dev.dorlavio.client.bedrock.particle.ParticleEffects;
import dev.dorlavio.client.bedrock.particle.ParticleEmitter;
import dev.dorlavio.client.bedrock.particle.ParticleRenderer;
import dev.dorlavio.client.bedrock.particle.ParticleSystem;
import dev.dorlavio.client.bedrock.physics.AvatarPhysicsDrive;
import dev.dorlavio.client.bedrock.physics.BonePhysics;
import dev.dorlavio.client.bedrock.physics.LocomotionFreeDrive;
import dev.dorlavio.client.bedrock.physics.PhysicsDrive;
import dev.dorlavio.client.cosmetics.AvatarPoseCarrier;
import dev.dorlavio.client.cosmetics.CameraAccess;
import dev.dorlavio.client.cosmetics.ContentGuard;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.data.companion.CompanionBrain;
import dev.dorlavio.client.cosmetics.data.companion.GroundSampler;
import dev.dorlavio.client.cosmetics.data.companion.LevelGroundSampler;
import dev.dorlavio.client.molang.MolangExpr;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A parsed, renderable data cosmetic — geometry, textures, animations,
 * and an optional animation state machine. It binds to a player's live Molang
 * scope via its {@link AvatarContext} and steps the animation player on context ticks.
 *
 * <p>Fault containment: a broken cosmetic must not crash the game. Per-frame and
 * per-tick work here is guarded so a defective pack degrades to "not rendered"
 * rather than throwing out of the mixin.
 */
public final class DataCosmetic implements GeometryCosmetic, TickingCosmetic, AvatarAware {

    /** Cap on how many animation ticks a frame can fast-forward (off-screen guard). */
    private static final int MAX_CATCH_UP = 4;

    private final CosmeticDescriptor descriptor;
    /** The parsed geometry; each wearer builds its own model from it (so no two players animate the same bones). */
    private final RawGeometry geometry;
    private final String source;
    private final AnimationLibrary animations;
    private final AnimationStateMachine stateMachine;
    /** The top-level {@code init} expression, or null. */
    private final MolangExpr init;

    /** Every animated texture frame, in order. */
    private final Identifier[] frames;
    /** Emissive glow masks, either one for all frames or one per frame; null when there are none. */
    private final Identifier[] emissive;
    /** Game ticks each texture holds; 1 when the descriptor has no texture meta. */
    private final int ticksPerTexture;

    /**
     * Per-wearer state, keyed by {@link CosmeticsManager#animId} of the render state id (a
     * preview collapses onto your own entity id, which the tick looks up). This cosmetic is
     * shared by every player, so each wearer gets its own geometry model (a renderer binds it)
     * and its own animation player.
     */
    private final Map<Integer, Wearer> wearers = new ConcurrentHashMap<>();
    /** Ticks since the last sweep for wearers who stopped rendering. */
    private int sinceSweep;
    /** The sweep generation. A wearer at the current generation was touched this round. */
    private int sweepStamp;
    /**
     * Set when building a wearer, rendering or ticking throws. Disables the cosmetic so
     * the same failure is not paid for again.
     */
    private boolean broken;
    private static final int SWEEP_TICKS = 200;

    DataCosmetic(CosmeticDescriptor descriptor, RawGeometry geometry, String source, AnimationLibrary animations,
            AnimationStateMachine stateMachine, MolangExpr init, Identifier[] frames, Identifier[] emissive) {
        this.descriptor = descriptor;
        this.geometry = geometry;
        this.source = source;
        this.animations = animations;
        this.stateMachine = stateMachine;
        this.init = init;
        this.frames = frames;
        // An empty emissive array is treated as no emissive, so the render path only has to check
        // for null.
        this.emissive = (emissive == null || emissive.length == 0) ? null : emissive;
        CosmeticDescriptor.TextureMeta meta = descriptor.textureMeta();
        // Without texture meta each frame lasts one tick.
        this.ticksPerTexture = meta == null
                ? 1
                : TextureFrames.ticksPerTexture(frames.length, meta.frametime(), meta.interpolate());
    }

    /** The authored descriptor (slot, attach bone, materials). */
    public CosmeticDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public String id() {
        return descriptor.id();
    }

    @Override
    public CosmeticSlot slot() {
        return descriptor.slot();
    }

    @Override
    public AvatarContext avatarFor(int stateId) {
        // A preview animates its own throwaway avatar; everything else binds the entity's.
        return CosmeticsApi.isPreviewId(stateId) ? AvatarContexts.previewOrNull()
                : AvatarContexts.find(CosmeticsManager.animId(stateId));
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
            AvatarRenderState state, PlayerModel parentModel) {
        if (broken) return;
        // Fault containment: a broken cosmetic must degrade to "not rendered", never
        // throw out of a render mixin. Report once, then stay quiet.
        try {
            submitGuarded(poseStack, collector, packedLight, state);
        } catch (Throwable t) {
            // Errors that ContentGuard classes as fatal still propagate; only the rest disable the
            // cosmetic.
            if (ContentGuard.fatal(t)) throw t;
            // Once set, broken is never cleared in this class, so render, tick and further builds
            // all stay off for every wearer.
            broken = true;
            ContentGuard.report("data cosmetic " + id() + " (" + source + ", render)", t);
        }
    }

    private void submitGuarded(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
            AvatarRenderState state) {
        AvatarContext ctx = avatarFor(state.id);
        if (ctx == null) return;
        // A pack decides whether an emote may hide it.
        if (!descriptor.showDuringEmote() && ctx.query(AvatarQuery.IS_EMOTING) != 0.0) return;
        // A wearer is built from the geometry and bound to this entity's own scope and
        // animation player.
        Wearer wearer = wearerFor(CosmeticsManager.animId(state.id), ctx);
        if (wearer == null) return;

        float partialTick = CosmeticsApi.partialTick();
        // Stream the live state into the scope before any expression in this frame is evaluated.
        ctx.beginFrame(partialTick);
        // Keyframe time advances on context ticks.
        catchUp(wearer, ctx, state.id);
        // Pose this wearer's own bones for this frame.
        wearer.player.apply(partialTick);

        // Limb bones follow the vanilla avatar's posed parts from the parent pose snapshot.
        float[] snap = state instanceof AvatarPoseCarrier pc && pc.dorlavio$parentPoseValid()
                ? pc.dorlavio$parentPose() : null;
        // Limbs are bound after the animation pose is applied, and the snapshot pose is added to
        // it, not written over it.
        bindLimbs(wearer, snap);
        if (wearer.physics != null) wearer.physics.apply(partialTick);

        poseStack.pushPose();
        try {
            placeRoot(poseStack, state, wearer, snap, partialTick);

            // Texture animation is tick-driven like keyframes, so it cannot double-step.
            int frame = TextureFrames.frameIndex(ctx.tickCount(), ticksPerTexture, frames.length);
            // With bones grouped by material, one pass per material; otherwise one cutout pass.
            // The emissive glow mask follows as its own pass.
            if (wearer.renderer.groupCount() > 1) {
                wearer.renderer.prepare();
                int tint = tint(state.id);
                for (BoneMaterial mat : BoneMaterial.values()) {
                    wearer.renderer.submitGroup(poseStack, collector, mat.ordinal(),
                            mat.translucent ? RenderTypes.entityTranslucent(frames[frame])
                                    : RenderTypes.entityCutout(frames[frame]),
                            mat.fullBright ? 15728880 : packedLight,
                            OverlayTexture.NO_OVERLAY, tint);
                }
            } else {
                wearer.renderer.submit(poseStack, collector, RenderTypes.entityCutout(frames[frame]),
                        packedLight, OverlayTexture.NO_OVERLAY, tint(state.id));
            }
            if (emissive != null) {
                // A single mask is shared by all frames; otherwise the mask index follows the
                // texture frame, so a per-frame array must be at least as long as frames.
                Identifier mask = emissive[emissive.length == 1 ? 0 : frame];
                // The emissive pass gets a tint of -1, which is opaque white in ARGB, so the
                // player tint does not colour the glow.
                wearer.renderer.submitEmissive(poseStack, collector, RenderTypes.eyes(mask), -1);
            }
            // Particle anchors follow this wearer's pose — captured here, while the model is posed.
            updateAnchors(wearer, poseStack);
        } finally {
            poseStack.popPose();
        }
        // Particles are drawn after the pop because they are positioned in world space relative to
        // the camera, not under the cosmetic's pose.
        submitParticles(wearer, collector, packedLight, partialTick);
    }

    /**
     * Refreshes each particle anchor from its bone pivot or locator under this wearer's
     * pose, turned from camera-relative into world space.
     */
    private void updateAnchors(Wearer wearer, PoseStack poseStack) {
        if (wearer.runs.isEmpty()) return;
        Camera camera = CameraAccess.camera();
        if (camera == null || !camera.isInitialized()) return;
        Vec3 eye = camera.position();
        Vector3f point = wearer.anchorScratch;
        for (int i = 0; i < wearer.runs.size(); i++) {
            ParticleRun run = wearer.runs.get(i);
            if (run.bone == null) continue;
            boolean found = true;
            if (run.locator != null) {
                found = run.bone.locatorPosition(run.locator, point);
            } else {
                // A bone anchor rides the bone's pivot.
                run.bone.pivotPosition(point);
            }
            // A missing locator leaves the anchor where it was; if it was never placed, the run
            // can never play.
            if (!found) continue; // locator not found: the anchor keeps its last placement
            // Model units (1/16 block) to blocks, through this wearer's pose, then offset by
            // the camera's world position.
            point.mul(1 / 16f);
            poseStack.last().pose().transformPosition(point);
            // The transformed point is camera-relative, so adding the camera position gives world
            // coordinates.
            run.anchor.set(eye.x + point.x, eye.y + point.y, eye.z + point.z);
        }
    }

    /** Draws this wearer's particles into the world frame, billboarded against the camera. */
    private void submitParticles(Wearer wearer, SubmitNodeCollector collector, int packedLight, float partialTick) {
        if (wearer.particles.particleCount() == 0) return;
        Camera camera = CameraAccess.camera();
        if (camera == null || !camera.isInitialized()) return;
        if (wearer.particleRenderer == null) {
            wearer.particleRenderer = new ParticleRenderer();
            wearer.particleStack = new PoseStack();
        }

        // Billboard axes: right and up, rotated by the camera.
        Quaternionf rot = camera.rotation();
        Vector3f right = new Vector3f(-1f, 0f, 0f).rotate(rot);
        Vector3f up = new Vector3f(0f, 1f, 0f).rotate(rot);
        Vec3 eye = camera.position();
        wearer.particleRenderer.setCamera(right.x, right.y, right.z, up.x, up.y, up.z,
                eye.x, eye.y, eye.z);
        wearer.particleRenderer.setOrigin(eye.x, eye.y, eye.z);

        for (int i = 0; i < wearer.particles.emitterCount(); i++) {
            ParticleEmitter emitter = wearer.particles.emitter(i);
            ParticleEffect effect = emitter.effect();
            wearer.particleRenderer.submit(emitter, wearer.particleStack, collector,
                    ParticleRenderer.renderType(effect, ParticleRenderer.textureId(effect)),
                    partialTick, packedLight);
        }
    }

    /**
     * Adds the parent avatar's posed limbs from the snapshot onto the matching limb bones,
     * except the bone the cosmetic attaches to.
     */
    private void bindLimbs(Wearer wearer, float[] snap) {
        if (snap == null || wearer.limbBones.isEmpty()) return;
        for (Map.Entry<AttachPoint, GeometryBone> e : wearer.limbBones.entrySet()) {
            // The attach bone is skipped because placeRoot already moves the whole root onto that
            // limb; binding it too would apply the limb pose twice.
            if (e.getKey() == descriptor.attachedBone()) continue; // the attach bone is placed by placeRoot
            LimbBinding.addFromSnapshot(e.getValue().pose(), e.getKey(), snap);
        }
    }

    /**
     * Moves the cosmetic's root onto its attach bone in the parent's posed transform,
     * offset by that bone's pivot. A cosmetic attached to nothing is placed as a companion.
     */
    private void placeRoot(PoseStack poseStack, AvatarRenderState state, Wearer wearer,
            float[] snap, float partialTick) {
        AttachPoint attach = descriptor.attachedBone();
        if (attach == AttachPoint.NONE) {
            placeCompanion(poseStack, state, wearer, partialTick);
            return;
        }
        // Without a valid parent snapshot the root stays at the entity origin rather than being
        // placed on a stale pose.
        if (snap == null) return;
        // Part 0 is applied first, then the attach part under it, matching how the snapshot nests
        // parts.
        PoseSnapshot.translateAndRotate(snap, 0, poseStack);
        PoseSnapshot.translateAndRotate(snap, attach.part, poseStack);
        // Pivots are in model units, so dividing by 16 converts them to blocks; a pivot of 8
        // becomes 0.5 blocks.
        poseStack.translate(-attach.pivotX / 16f, -attach.pivotY / 16f, -attach.pivotZ / 16f);
    }

    /**
     * Places a companion at the offset its brain computes; a shoulder-mounted companion is
     * first moved onto its attach bone in the avatar's posed transform.
     */
    private void placeCompanion(PoseStack poseStack, AvatarRenderState state, Wearer wearer, float partialTick) {
        if (wearer.brain == null) return;
        // With a pose carrier the offset uses the render state's position and body yaw;
        // otherwise the brain computes it alone.
        double[] o = wearer.scratch;
        if (state instanceof AvatarPoseCarrier) {
            // Only a render state that is a pose carrier supplies its position and body yaw to the
            // brain.
            wearer.brain.modelOffset(partialTick, state.x, state.y, state.z, state.bodyRot, o);
        } else {
            wearer.brain.modelOffset(partialTick, o);
        }
        if (wearer.brain.spec().isShoulderMounted()) {
            // Riding a shoulder: follow the avatar's pose at the ride bone.
            float[] snap = state instanceof AvatarPoseCarrier pc
                            && pc.dorlavio$parentPoseValid()
                    ? pc.dorlavio$parentPose() : null;
            if (snap != null) {
                AttachPoint attach = wearer.brain.spec().attachedBone();
                PoseSnapshot.translateAndRotate(snap, 0, poseStack);
                PoseSnapshot.translateAndRotate(snap, attach.part, poseStack);
                poseStack.translate(-attach.pivotX / 16f, -attach.pivotY / 16f, -attach.pivotZ / 16f);
            }
        }
        // The brain's offset is applied last, so for a shoulder-mounted companion it is relative
        // to the ride bone rather than the entity origin.
        poseStack.translate((float) o[0], (float) o[1], (float) o[2]);
    }

    /** ARGB tint for a wearer: a per-player option (domain {@link #id()}) acting as a
     *  colour, or opaque white when the cosmetic declares none. */
    private int tint(int stateId) {
        CosmeticOption tint = descriptor.tintOption();
        if (tint == null) return 0xFFFFFFFF;
        // The option is parsed to a number and only its low 24 bits are kept as RGB; alpha is
        // always forced to opaque.
        int rgb = (int) tint.parse(CosmeticsManager.optionForState(stateId, id(), tint.name()));
        return 0xFF000000 | (rgb & 0x00FFFFFF);
    }

    @Override
    public void tick(AbstractClientPlayer player, ClientLevel level) {
        if (broken) return;
        try {
            tickGuarded(player, level);
        } catch (Throwable t) {
            if (ContentGuard.fatal(t)) throw t;
            broken = true;
            ContentGuard.report("data cosmetic " + id() + " (" + source + ", tick)", t);
        }
    }

    private void tickGuarded(AbstractClientPlayer player, ClientLevel level) {
        // Periodically sweep stale wearers. Only a companion's brain advances here; everything
        // else steps its animation clock inside submit().
        if (++sinceSweep >= SWEEP_TICKS) {
            sinceSweep = 0;
            sweep();
        }
        CosmeticDescriptor desc = descriptor;
        if (desc.companion() == null) return;
        // Only wearers already built by a render are ticked; a companion never seen on screen does
        // not move.
        Wearer wearer = wearers.get(player.getId());
        if (wearer == null || wearer.brain == null) return;
        // Re-seat the ground sampler when this wearer moved to another level.
        if (wearer.level != level) {
            wearer.level = level;
            wearer.brain.setGround(desc.companion().walksOnGround()
                    ? new LevelGroundSampler(level) : GroundSampler.NONE);
        }
        AvatarContext ctx = avatarFor(player.getId());
        wearer.brain.tick(player.getX(), player.getY(), player.getZ(), player.yBodyRot,
                ctx == null ? null : ctx.scope());
    }

    /** Drops the wearers that were not rendered since the previous sweep. */
    private void sweep() {
        int current = sweepStamp;
        // A wearer rendered during this round carries the current stamp; everything else goes.
        wearers.entrySet().removeIf(e -> e.getValue().seenStamp != current);
        // Advancing the generation means every surviving wearer must be rendered again before the
        // next sweep, 200 ticks later, or it is removed.
        sweepStamp = current + 1;
    }

    /** Releases every wearer's state (companion brain, particles) and the wearers themselves. */
    public void forget() {
        for (Wearer wearer : wearers.values()) {
            if (wearer.brain != null) wearer.brain.forget();
            wearer.particles.clear();
            wearer.runs.clear();
        }
        wearers.clear();
    }

    /**
     * One player's own animated rendering of this cosmetic — its geometry model, renderer and
     * animation player, created together so they always share the same bones. Cached per
     * id in {@link #wearers}; removed by a sweep or when the cosmetic is forgotten.
     */
    private static final class Wearer {
        final GeometryModel model;
        final GeometryRenderer renderer;
        final AnimationPlayer player;
        final BonePhysics physics;
        /** Samples the avatar for physics and particle events; null when neither needs it. */
        final AvatarPhysicsDrive drive;
        /** The physics body's locomotion-free view of {@link #drive} — built once, here. */
        final PhysicsDrive physicsDrive;
        /** The vanilla-bound limb bones, resolved once when the wearer is built. */
        final EnumMap<AttachPoint, GeometryBone> limbBones =
                new EnumMap<>(AttachPoint.class);
        final CompanionBrain brain;
        /** This wearer's own particle emitters. */
        final ParticleSystem particles =
                new ParticleSystem();
        /** The authored emitters, resolved once against the model to their bone or locator. */
        final List<ParticleRun> runs = new ArrayList<>();
        /** Scratch the locator or pivot is read into before it becomes world space. */
        final Vector3f anchorScratch = new Vector3f();
        /** Created on first use, only for a wearer with particles. */
        ParticleRenderer particleRenderer;
        PoseStack particleStack;
        /** Reused companion model offset. */
        final double[] scratch = new double[3];
        /** Last player-context tick folded in, for catch-up. */
        long lastCtxTick = Long.MIN_VALUE;
        /** The sweep generation in which this wearer was last rendered. */
        int seenStamp;
        /** The level the ground sampler was seated on; re-seated when the wearer moves levels. */
        ClientLevel level;

        Wearer(GeometryModel model, AnimationPlayer player, BonePhysics physics,
               AvatarPhysicsDrive drive,
               CompanionBrain brain) {
            this.model = model;
            this.renderer = new GeometryRenderer(model);
            this.player = player;
            this.physics = physics;
            this.drive = drive;
            // The physics view is derived from the same drive once here, so both share a single
            // sample per step.
            this.physicsDrive = LocomotionFreeDrive.of(drive);
            this.brain = brain;
            for (GeometryBone bone : model.bones()) {
                AttachPoint limb = AttachPoint.byBone(bone.name());
                // Only bones whose names map to an AttachPoint are kept; the rest of the model is
                // not bound to vanilla limbs.
                if (limb != null) limbBones.put(limb, bone);
            }
        }
    }

    /**
     * The wearer for an id, building it on first sight. Building is guarded: on failure
     * the whole cosmetic is disabled and this returns null.
     */
    private Wearer wearerFor(int stateId, AvatarContext ctx) {
        Wearer wearer = wearers.get(stateId);
        if (wearer == null) {
            wearer = build(ctx);
            if (wearer == null) return null;
            // A failed build returns null without caching, and build has already set broken, so
            // later frames stop at the broken check rather than retrying.
            wearers.put(stateId, wearer);
        }
        // Mark it: still on screen, so the sweep leaves it where it sits.
        wearer.seenStamp = sweepStamp;
        return wearer;
    }

    /** Builds one guarded wearer, or null and a permanently-{@link #broken} cosmetic on failure. */
    private Wearer build(AvatarContext ctx) {
        try {
            GeometryModel model = GeometryModel.of(geometry);
            AnimationPlayer player = new AnimationPlayer(model, ctx.scope());
            // A state machine, when the cosmetic declares one, drives the animation; otherwise
            // every animation plays.
            if (stateMachine != null) player.addController(stateMachine);
            else animations.all().forEach(player::play);
            // The init expression runs once per wearer at build time, against that wearer's own
            // scope.
            if (init != null) init.eval(ctx.scope());
            BonePhysics physics = BonePhysics.bind(descriptor.physics(), model, ctx.scope());
            // The body drive feeds both the physics and event-gated particles — build it
            // whenever emitters consume events too, not only when physics does.
            CompanionBrain brain =
                    descriptor.companion() == null ? null
                            : new CompanionBrain(
                                    descriptor.companion(), id());
            CosmeticParticles fx = descriptor.particles();
            // The drive is built whenever either consumer needs it, because event triggers read
            // drive.event and would always be false with a null drive.
            boolean wantsDrive = physics != null || (fx != null && fx.usesEvents());
            Wearer wearer = new Wearer(model, player, physics,
                    wantsDrive ? new AvatarPhysicsDrive(ctx) : null,
                    brain);
            // Route each material's bones into its own render pass.
            if (!descriptor.materials().isEmpty()) {
                // Each bone's material ordinal becomes its render group; the renderer is told
                // there are as many groups as BoneMaterial constants.
                BoneMaterial[] mats = BoneMaterial.resolve(model, descriptor.materials());
                int[] groups = new int[mats.length];
                for (int i = 0; i < mats.length; i++) groups[i] = mats[i].ordinal();
                wearer.renderer.setBoneGroups(groups, BoneMaterial.values().length);
            }
            bindParticles(wearer, model, ctx);
            // Particles follow this wearer's own context; a companion or any particle run needs it.
            if (brain != null || !wearer.runs.isEmpty()) wearer.particles.setParent(ctx);
            if (brain != null) {
                brain.bindParticles(wearer.particles, out -> out.setPosition(
                        brain.follow().x(), brain.follow().y(), brain.follow().z()));
            }
            if (!player.unresolvedBones().isEmpty()) {
                DorlavioClient.LOGGER.warn(
                        "Dorlavio data cosmetic {}: animation names bones the geometry does not have: {}",
                        id(), player.unresolvedBones());
            }
            return wearer;
        } catch (Throwable t) {
            // A fatal throwable escapes before broken is set, so the cosmetic stays enabled for
            // that case.
            if (ContentGuard.fatal(t)) throw t;
            broken = true;
            DorlavioClient.LOGGER.error("Dorlavio data cosmetic {} disabled ({}): {}",
                    id(), source, t.toString());
            return null;
        }
    }

    /**
     * Applies declared options to this player's context and advances the wearer to the
     * context's clock, at most {@link #MAX_CATCH_UP} ticks per frame.
     */
    private void catchUp(Wearer wearer, AvatarContext ctx, int stateId) {
        // Per-player options bound into declared scope vars.
        applyOptions(ctx, stateId);
        // Give the companion the clock and publish its state into the scope before stepping.
        if (wearer.brain != null) {
            wearer.brain.setClock(ctx.tickCount());
            wearer.brain.publishTo(ctx.scope());
        }
        long now = ctx.tickCount();
        // On a wearer's first frame the last tick is set to one before now, so it steps exactly
        // once instead of computing a huge gap from Long.MIN_VALUE.
        if (wearer.lastCtxTick == Long.MIN_VALUE) wearer.lastCtxTick = now - 1;
        long due = now - wearer.lastCtxTick;
        // When the context clock has not advanced since the last frame (several frames inside one
        // tick), nothing steps; this is what keeps animation tick-driven rather than frame-driven.
        if (due > 0) {
            // The gap is clamped to MAX_CATCH_UP, so a wearer that was off screen for 100 ticks
            // steps only 4 times on its return; the rest of the gap is dropped when lastCtxTick
            // jumps to now.
            int steps = (int) Math.min(MAX_CATCH_UP, due);
            for (int i = 0; i < steps; i++) {
                // Order within a step matters: animations first, then the avatar sample, then
                // physics on that sample, then particle triggers that read the sampled events and
                // controller state.
                wearer.player.tick();
                // Sample the avatar once per step, after the animations, for physics and events.
                if (wearer.drive != null) wearer.drive.sample();
                // State-driven physics follows the controller's current state.
                if (wearer.physics != null) {
                    // The state is read after the animation tick, so physics sees the controller
                    // state of this step rather than the previous one.
                    if (wearer.physics.usesStates()) wearer.physics.setState(currentStateName(wearer));
                    wearer.physics.tick(wearer.physicsDrive);
                }
                tickParticles(wearer);
                wearer.particles.tick();
            }
            // Set to now, not lastCtxTick + steps, so ticks skipped by the cap are never replayed
            // on later frames.
            wearer.lastCtxTick = now;
        }
    }

    /** The world position of a particle run's anchor; reports nothing until first placed. */
    private static final class CachedAnchor implements EmitterAnchor {
        private double x, y, z;
        private boolean placed;

        void set(double px, double py, double pz) {
            x = px;
            y = py;
            z = pz;
            placed = true;
        }

        boolean placed() {
            return placed;
        }

        @Override
        public void sample(EmitterTransform out) {
            if (!placed || out == null) return;
            out.setPosition(x, y, z);
        }
    }

    /** One authored emitter, bound to its anchor for this wearer. */
    private static final class ParticleRun {
        final CosmeticParticles.Emit emit;
        /** The bone this emitter anchors to — its pivot, or the bone holding its locator. */
        final GeometryBone bone;
        /** The locator this emitter anchors to, or null for a bone anchor. */
        final String locator;
        final CachedAnchor anchor = new CachedAnchor();
        ParticleEmitter emitter;
        int cooldown;
        boolean was;

        ParticleRun(CosmeticParticles.Emit emit,
                    GeometryBone bone, String locator) {
            this.emit = emit;
            this.bone = bone;
            this.locator = locator;
        }
    }

    /**
     * Resolves each authored emitter to a bone, or to the bone holding a locator of that
     * name; emitters that name neither are dropped with a warning.
     */
    private void bindParticles(Wearer wearer, GeometryModel model, AvatarContext ctx) {
        CosmeticParticles fx = descriptor.particles();
        if (fx == null || fx.isEmpty()) return;
        for (var emit : fx.entries()) {
            GeometryBone bone = model.find(emit.bone());
            String locator = null;
            if (bone == null) {
                // Not a bone — maybe a locator, which anchors under its bone.
                for (GeometryBone candidate : model.bones()) {
                    // When no bone has that name, the first bone in model order holding a locator
                    // of that name is used.
                    if (candidate.locators().containsKey(emit.bone())) {
                        bone = candidate;
                        locator = emit.bone();
                        break;
                    }
                }
            }
            if (bone == null) {
                DorlavioClient.LOGGER.warn("Dorlavio data cosmetic {}: particles.{} hangs on \"{}\", "
                        + "which is neither a bone nor a locator — dropped", id(), emit.name(), emit.bone());
                continue;
            }
            wearer.runs.add(new ParticleRun(emit, bone, locator));
        }
    }

    /**
     * Plays and stops the authored emitters for this tick. Steady effects follow their
     * trigger; other effects fire a burst, spaced by {@code cooldownTicks}.
     */
    private void tickParticles(Wearer wearer) {
        for (int i = 0; i < wearer.runs.size(); i++) {
            ParticleRun run = wearer.runs.get(i);
            // Only an anchor that has been placed may play.
            boolean want = run.anchor.placed() && triggered(run, wearer);
            if (run.emit.rate() == CosmeticParticles.Rate.STEADY) {
                if (want && run.emitter == null) {
                    var effect = ParticleEffects
                            .loadQuietly(run.emit.effect());
                    // A steady emitter that fails to load stays null, so loading is retried on
                    // each tick while the trigger is held.
                    if (effect != null) run.emitter = wearer.particles.play(effect, run.anchor);
                } else if (!want && run.emitter != null) {
                    run.emitter.kill();
                    run.emitter = null;
                }
            } else {
                if (run.cooldown > 0) run.cooldown--;
                // A held trigger fires only on its rising edge unless a cooldown makes it repeat.
                boolean edge = run.emit.cooldownTicks() > 0 || !run.was;
                if (want && edge && run.cooldown == 0) {
                    var effect = ParticleEffects
                            .loadQuietly(run.emit.effect());
                    if (effect != null) wearer.particles.play(effect, run.anchor);
                    // A cooldown of 0 leaves the run free to fire again, but only on the next
                    // rising edge.
                    run.cooldown = run.emit.cooldownTicks();
                }
            }
            // The previous trigger value is recorded for every run, steady ones too, though only
            // bursts read it.
            run.was = want;
        }
    }

    /** Whether an emitter's trigger is live: an event, a controller state, or a Molang condition. */
    private boolean triggered(ParticleRun run, Wearer wearer) {
        var emit = run.emit;
        // An event trigger takes priority over state and when; without a drive it can never fire.
        if (emit.on() != null) return wearer.drive != null && wearer.drive.event(emit.on()) > 0.0;
        if (emit.state() != null) return emit.state().equals(currentStateName(wearer));
        var when = emit.when();
        return when != null && when.eval(wearer.player.scope()) != 0.0;
    }

    /** The first controller's current state — what a {@code state} trigger names. */
    private static String currentStateName(Wearer wearer) {
        List<AnimationController> controllers = wearer.player.controllers();
        // Only the first controller is consulted; with no controllers the state is null, so a
        // state trigger never matches.
        return controllers.isEmpty() ? null : controllers.get(0).currentStateName();
    }

    /** Re-applies the stored options to the avatar for this state id, if it has one. */
    public void refreshOptions(int stateId) {
        AvatarContext ctx = avatarFor(stateId);
        if (ctx != null) applyOptions(ctx, stateId);
    }

    /**
     * Writes each declared option's scope values under its scope names, and again under
     * those names prefixed with the cosmetic id and an underscore.
     */
    public void applyOptions(AvatarContext ctx, int stateId) {
        for (CosmeticOption opt : descriptor.options().values()) {
            String stored = CosmeticsManager.optionForState(stateId, id(), opt.name());
            String[] aliases = opt.scopeNames();
            double[] scopes = opt.scopeValues(stored);
            // This assumes scopeValues returns at least as many values as there are scope names.
            for (int i = 0; i < aliases.length; i++) {
                ctx.setOption(aliases[i], scopes[i]);
                // Each value is written twice, under its plain name and under the id-prefixed
                // name, so two cosmetics sharing an alias can still be told apart.
                ctx.setOption(id() + "_" + aliases[i], scopes[i]);
            }
        }
    }
}
