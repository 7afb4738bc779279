package dev.dorlavio.client.emotes;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.PoseSnapshot;
import dev.dorlavio.client.cosmetics.AvatarPoseCarrier;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.emotes.anim.EmoteClip;
import dev.dorlavio.client.emotes.engine.EmoteAvatar;
import dev.dorlavio.client.store.Entitlements;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;

public final class EmoteEngine {
	/** Blend in / out ticks. */
	static final float BLEND_IN = 3f;
	static final float BLEND_OUT = 5f;
	/** Ticks a one-shot preview rests before replaying. */
	private static final float PREVIEW_REST = 14f;

	/** Own-option namespace and key holding the wheel layout. */
	private static final String OPTIONS_ID = "emotes";
	private static final String WHEEL_KEY = "wheel";
	public static final int WHEEL_SLOTS = 8;

	private static final Map<Integer, Emote> PREVIEWS = new ConcurrentHashMap<>();
	/** Scratch pose filled by sample(). */
	private static final EmotePose POSE = new EmotePose();

	private static final float GRACE_TICKS = 2f;
	/** Squared horizontal movement since the last tick that counts as the player moving. */
	private static final double MOVE_CANCEL_SQ = 0.0025;

	private static Emote active;
	private static float startAge;
	private static float stopAge = Float.NaN;
	private static boolean cameraFlipped;
	private static double baselineX;
	private static double baselineZ;

	/** The v2 runtime — one avatar per client-side subject being animated. */
	private static final Map<Integer, EmoteAvatar> V2 = new ConcurrentHashMap<>();
	/** Scratch: the avatars fed this tick, so everything else can be pruned. */
	private static final Set<Integer> WANTED = new HashSet<>();
	/** Scratch buffer for capturing a model's base pose. */
	private static final float[] BASE = new float[63];

	private EmoteEngine() {}

	/** The v2 runtime for a subject's avatar state, or null if it has never started one. */
	public static EmoteAvatar v2Avatar(int stateId) {
		return V2.get(stateId);
	}

	/** True when the v2 runtime is mid-playback on this subject — its pose, not the classic one, drives it. */
	public static boolean ownsV2(net.minecraft.client.renderer.entity.state.AvatarRenderState state) {
		EmoteAvatar avatar = V2.get(state.id);
		return avatar != null && avatar.playing();
	}

	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(EmoteEngine::tick);
		RemoteEmotes.init();
		EmfEmoteCompat.init();
	}

	/** Whether an emote is driving this player, local or remote. */
	public static boolean drivesPlayer(Player player) {
		Minecraft mc = Minecraft.getInstance();
		if (active != null && mc.player != null && player == mc.player) return true;
		return RemoteEmotes.forState(player.getId()) != null;
	}

	/** Ticks since the emote on this player started, or 0 when none is playing. */
	public static double emoteTicks(Player player) {
		Minecraft mc = Minecraft.getInstance();
		if (active != null && mc.player != null && player == mc.player) return Math.max(0f, player.tickCount - startAge);
		RemoteEmotes.Active remote = RemoteEmotes.forState(player.getId());
		return remote == null || Float.isNaN(remote.startAge) ? 0 : Math.max(0f, player.tickCount - remote.startAge);
	}

	public static Emote active() {
		return active;
	}

	public static void play(Emote emote) {
		Minecraft mc = Minecraft.getInstance();
		if (emote == null || mc.player == null) return;
		if (mc.player.isUsingItem() || mc.player.isPassenger() || mc.player.isFallFlying()
				|| mc.player.isSleeping() || mc.player.isVisuallySwimming() || mc.player.isUnderWater()
				|| mc.player.fallDistance > 1.5f) {
			DorlavioClient.LOGGER.info("Dorlavio emote: {} not started (player is busy)", emote.id());
			return;
		}
		releaseControls(mc, emote.autoWalk());
		dev.dorlavio.client.analytics.SessionSummary.emote();
		EmoteData.ensure(emote.id()); // fetch the v2 clip alongside the classic geometry
		active = emote;
		startAge = mc.player.tickCount;
		stopAge = Float.NaN;
		baselineX = mc.player.getX();
		baselineZ = mc.player.getZ();
		if (emote.autoWalk()) {
			// Stale forward clicks are drained before the key is held. Otherwise tickLocal would
			// read them as a player press and stop the auto-walk at once.
			while (mc.options.keyUp.consumeClick()) {
				// drain stale presses before holding it
			}
			mc.options.keyUp.setDown(true);
		}
		// Flip to third person for the duration; finish() restores first person.
		if (mc.options.getCameraType() == CameraType.FIRST_PERSON) {
			// The camera flips only from first person, and the flag records that this code did it.
			// finish undoes the change only while the camera is still in third-person back.
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			cameraFlipped = true;
		}
		// Rich-presence: show what we're performing.
		dev.dorlavio.client.presence.DorlavioPresence.publishEmote(emote.id());
		DorlavioClient.LOGGER.info("Dorlavio emote: playing {}", emote.id());
	}

	/** Starts the blend-out; the emote finishes BLEND_OUT ticks later. */
	public static void stop() {
		Minecraft mc = Minecraft.getInstance();
		// Nothing happens when no emote is active, when the blend-out is already running, or when
		// there is no player. A repeated stop therefore never pushes the finish time further out.
		if (active == null || !Float.isNaN(stopAge) || mc.player == null) return;
		stopAge = mc.player.tickCount;
		// Auto-walk emotes let go of forward as soon as the blend-out starts, not when it
		// finishes.
		if (active.autoWalk()) mc.options.keyUp.setDown(false);
		dev.dorlavio.client.presence.DorlavioPresence.publishEmote(null);
	}

	private static void finish(Minecraft mc) {
		active = null;
		stopAge = Float.NaN;
		// Give the camera back — only if we took it. A manual flip during the emote keeps the player's choice.
		if (cameraFlipped) {
			cameraFlipped = false;
			if (mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK) mc.options.setCameraType(CameraType.FIRST_PERSON);
		}
	}

	private static void tick(Minecraft mc) {
		tickLocal(mc);
		tickV2(mc);
	}

	// ---- the v2 ticker -------------------------------------------------------------------------------

	/**
	 * The v2 runtime follows the same subjects the classic one does: the local emote, remote emotes
	 * and wheel previews. Avatars that stop being wanted are stopped, then allowed to settle and dropped.
	 */
	private static void tickV2(Minecraft mc) {
		WANTED.clear();

		if (mc.level == null) {
			// With no world, only preview avatars survive. Every avatar tied to an entity is
			// dropped at once rather than blended out, because its entity ids mean nothing in the
			// next world.
			V2.keySet().removeIf(id -> !CosmeticsManager.isPreviewId(id));
		}

		// This client's full-body emote.
		LocalPlayer local = mc.player;
		if (local != null && active != null) {
			EmoteClip clip = EmoteData.clip(active.id());
			if (clip != null) {
				int age = (int) Math.max(0, local.tickCount - startAge);
				EmoteAvatar avatar = syncV2(local.getId(), clip, age, !Float.isNaN(stopAge));
				avatar.place(local.getX(), local.getY(), local.getZ(), local.yBodyRot);
				WANTED.add(local.getId());
			}
		}

		// Remote subjects animating in this world.
		for (RemoteEmotes.Active remote : RemoteEmotes.active()) {
			int id = remote.entityId;
			EmoteClip clip = EmoteData.clip(remote.emote.id());
			if (clip == null || mc.level == null || !(mc.level.getEntity(id) instanceof AbstractClientPlayer player)) continue;
			int age = Float.isNaN(remote.startAge) ? 0 : (int) Math.max(0, player.tickCount - remote.startAge);
			EmoteAvatar avatar = syncV2(id, clip, age, !Float.isNaN(remote.stopAge));
			avatar.place(player.getX(), player.getY(), player.getZ(), player.yBodyRot);
			WANTED.add(id);
		}

		// Wheel previews — unplaced, restarted after the clip plus a rest.
		for (Map.Entry<Integer, Emote> entry : PREVIEWS.entrySet()) {
			Emote emote = entry.getValue();
			EmoteClip clip = emote == null ? null : EmoteData.clip(emote.id());
			if (clip == null) continue;
			EmoteAvatar avatar = syncV2(entry.getKey(), clip, 0, false);
			avatar.unplace();
			if (avatar.atEnd() && avatar.ticks() >= clip.length() + PREVIEW_REST) avatar.start(clip, 0);
			WANTED.add(entry.getKey());
		}

		// Housekeeping: anything playing nobody's emote winds down, then is forgotten.
		var it = V2.entrySet().iterator();
		while (it.hasNext()) {
			var entry = it.next();
			EmoteAvatar avatar = entry.getValue();
			boolean wanted = WANTED.contains(entry.getKey());
			if (!wanted && avatar.playing() && !avatar.stopping()) avatar.stop();
			avatar.tick();
			if (!wanted && avatar.finished()) it.remove();
		}
	}

	/** The avatar for a subject, started on `clip` at the right point — restarting only when the emote changes. */
	private static EmoteAvatar syncV2(int stateId, EmoteClip clip, int age, boolean stopping) {
		// Avatars are keyed by subject id, so a local player, a remote player and a preview
		// sentinel each get their own. A stopping subject never starts again, even once its
		// blend-out has let go of the clip. Otherwise a new clip always restarts, and the same
		// clip restarts only when its earlier playback has stopped or ended, never mid-play.
		EmoteAvatar avatar = V2.computeIfAbsent(stateId, EmoteAvatar::new);
		if (stopping) {
			if (avatar.playing() && !avatar.stopping()) avatar.stop();
		} else if (avatar.clip() != clip || avatar.stopping() || !avatar.playing()) {
			// A new clip, or a restart after a preview's end or a stop that has resolved.
			avatar.start(clip, age);
		}
		return avatar;
	}

	private static void tickLocal(Minecraft mc) {
		if (active == null) return;
		LocalPlayer player = mc.player;
		// The world is gone, so finish cannot be used and its camera restore is skipped. The flip
		// flag is cleared, so no later finish reverts a camera type the player chose.
		if (player == null || mc.level == null) {
			// Gone with the world: don't leave forward input latched.
			if (active.autoWalk()) mc.options.keyUp.setDown(false);
			active = null;
			stopAge = Float.NaN;
			cameraFlipped = false;
			dev.dorlavio.client.presence.DorlavioPresence.publishEmote(null);
			return;
		}

		float now = player.tickCount;
		if (!Float.isNaN(stopAge)) {
			// Once stopping, the classic ticker waits until more than BLEND_OUT (5) ticks have
			// passed, then clears state. No cancel checks run during that wait.
			if (now - stopAge > BLEND_OUT) finish(mc);
			return;
		}

		// For the first GRACE_TICKS (2) ticks, keys pressed before play are released and their
		// clicks drained. The baseline is also re-taken each tick, so leftover momentum never
		// counts as the player moving and cancels the emote.
		boolean inGrace = now - startAge <= GRACE_TICKS;
		boolean movedByPlayer;
		if (inGrace) {
			// During the grace window held keys are released and stale clicks drained; movement isn't counted.
			releaseControls(mc, active.autoWalk());
			drainMoveClicks(mc, !active.autoWalk());
			baselineX = player.getX();
			baselineZ = player.getZ();
			movedByPlayer = false;
		} else {
			movedByPlayer = drainMoveClicks(mc, !active.autoWalk());
			if (!active.autoWalk()) {
				double dx = player.getX() - baselineX;
				double dz = player.getZ() - baselineZ;
				// Only horizontal drift is measured against the previous tick's position. A
				// threshold of 0.0025 squared equals 0.05 blocks, so drift above that cancels.
				// Auto-walk emotes skip the check because they move the player on purpose.
				movedByPlayer |= dx * dx + dz * dz > MOVE_CANCEL_SQ;
			}
			baselineX = player.getX();
			baselineZ = player.getZ();
		}

		boolean actionCancel = movedByPlayer
				|| SwingAccess.isSwinging(player)
				|| player.isUsingItem()
				|| player.hurtTime > 0
				|| player.isPassenger()
				|| player.isFallFlying()
				|| player.isSleeping()
				|| player.isVisuallySwimming()
				|| player.isUnderWater()
				|| player.fallDistance > 1.5f;
		// A one-shot ends on its own once durationTicks have passed since startAge. Looping emotes
		// end only by cancelling.
		boolean exhausted = !active.loops() && (now - startAge) >= active.durationTicks();
		if (actionCancel || exhausted) {
			stop();
		} else if (active.autoWalk()) {
			// Keep walking forward without sprinting.
			if (mc.options.keyUp.consumeClick()) {
				// A forward press by the player ends an auto-walk emote.
				stop();
				return;
			}
			mc.options.keyUp.setDown(true);
			mc.options.keySprint.setDown(false);
			// Sprint is forced off every tick so the held forward key gives walking speed only.
			// Releasing keySprint alone would not end sprinting that has already started.
			if (player.isSprinting()) player.setSprinting(false);
		}
	}

	/** Release every movement binding; forward stays held for auto-walk emotes. */
	private static void releaseControls(Minecraft mc, boolean autoWalk) {
		if (!autoWalk) mc.options.keyUp.setDown(false);
		mc.options.keyDown.setDown(false);
		mc.options.keyLeft.setDown(false);
		mc.options.keyRight.setDown(false);
		mc.options.keyJump.setDown(false);
		mc.options.keyShift.setDown(false);
		mc.options.keySprint.setDown(false);
	}

	/** Consume pending movement clicks; returns whether any were pending. */
	private static boolean drainMoveClicks(Minecraft mc, boolean includeForward) {
		boolean real = false;
		if (includeForward) while (mc.options.keyUp.consumeClick()) real = true;
		while (mc.options.keyDown.consumeClick()) real = true;
		while (mc.options.keyLeft.consumeClick()) real = true;
		while (mc.options.keyRight.consumeClick()) real = true;
		while (mc.options.keyJump.consumeClick()) real = true;
		while (mc.options.keyShift.consumeClick()) real = true;
		return real;
	}

	/** The emote a wheel miniature shows for a sentinel id, fetched if needed; null clears. */
	public static void setPreview(int sentinelId, Emote emote) {
		// Any id whose clip is absent falls through to the classic preview path, or nothing, until
		// EmoteData has fetched it.
		if (emote == null) {
			PREVIEWS.remove(sentinelId);
		} else {
			PREVIEWS.put(sentinelId, emote);
		}
		if (emote != null) EmoteData.ensure(emote.id());
	}

	public static void clearPreviews() {
		PREVIEWS.clear();
		// Preview avatars are dropped outright here, with no blend-out.
		V2.keySet().removeIf(CosmeticsManager::isPreviewId);
	}

	// ---- pose mixing (render thread) ---------------------------------------------------------------

	private static final EmotePose CACHED = new EmotePose();
	private static int cachedId = Integer.MIN_VALUE;
	private static float cachedAge = Float.NaN;
	private static float cachedWeight;

	/**
	 * Fill `out` with this subject's emote pose, cached per (subject, frame) so repeated calls in one
	 * frame evaluate it once. Returns 0 when no emote affects the subject.
	 */
	public static float sample(net.minecraft.client.renderer.entity.state.AvatarRenderState state, EmotePose out) {
		// The cache is keyed on subject id and ageInTicks, so every layer of one subject in one
		// frame reuses a single evaluation. A zero weight is cached too, so an unaffected subject
		// is checked only once per frame.
		if (state.id == cachedId && state.ageInTicks == cachedAge) {
			if (cachedWeight > 0f) out.copyFrom(CACHED);
			return cachedWeight;
		}
		float w = sampleUncached(state, out);
		cachedId = state.id;
		cachedAge = state.ageInTicks;
		cachedWeight = w;
		if (w > 0f) CACHED.copyFrom(out);
		return w;
	}

	private static float sampleUncached(net.minecraft.client.renderer.entity.state.AvatarRenderState state, EmotePose out) {
		// While a v2 avatar plays this subject, the classic pose stays out.
		EmoteAvatar v2 = V2.get(state.id);
		// A playing v2 avatar takes precedence, so the classic pose reports weight 0. apply and
		// assertLayerPose then rely on ownsV2 instead.
		if (v2 != null && v2.playing()) return 0f;

		Emote e;
		float t, w;
		if (CosmeticsManager.isPreviewId(state.id)) {
			e = PREVIEWS.get(state.id);
			if (e == null) return 0f;
			// Looping emotes run continuously; one-shots rest PREVIEW_REST ticks between plays.
			t = e.loops() ? state.ageInTicks : state.ageInTicks % (e.durationTicks() + PREVIEW_REST);
			w = 1f;
		} else {
			Minecraft mc = Minecraft.getInstance();
			if (active != null && mc.player != null && state.id == mc.player.getId()) {
				e = active;
				t = state.ageInTicks - startAge;
				w = EmoteMath.smooth(t / BLEND_IN);
				// The weight eases in over BLEND_IN (3) ticks from the start. After a stop it is
				// multiplied by a fade over BLEND_OUT ticks, so it reaches zero by stopAge + 5.
				if (!Float.isNaN(stopAge)) w *= 1f - EmoteMath.smooth((state.ageInTicks - stopAge) / BLEND_OUT);
			} else {
				RemoteEmotes.Active remote = RemoteEmotes.forState(state.id);
				if (remote == null || Float.isNaN(remote.startAge)) return 0f;
				e = remote.emote;
				t = state.ageInTicks - remote.startAge;
				w = EmoteMath.smooth(t / BLEND_IN);
				if (!Float.isNaN(remote.stopAge)) w *= 1f - EmoteMath.smooth((state.ageInTicks - remote.stopAge) / BLEND_OUT);
			}
			// Near-zero weights count as no emote. This keeps pose evaluation and the lerps out of
			// the path once the fade has finished.
			if (w <= 0.001f) return 0f;
		}

		out.reset(state.skin != null && state.skin.model() == PlayerModelType.SLIM);
		e.pose(out, t);
		return w;
	}

	// ---- pose application (render thread) ----------------------------------------------------------

	/** Models whose parts were hidden by an emote; their parts are made visible again on the next apply. */
	private static final java.util.Set<HumanoidModel<?>> HID_LIMBS =
			java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	/** Models registered as drawing the skin itself; weak, so a recreated layer's model can be collected. */
	private static final java.util.Set<HumanoidModel<?>> SKIN_MODELS =
			java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

	/** Logged once, when armour or cape first rides the emote root. */
	private static boolean armorRootLive;

	/**
	 * Moves capes and non-skin player models (such as armour) onto the emote's parent pose: capes take
	 * the root and body, the others the root only. Capes get an extra forward tilt when EMF supplies a
	 * biped pose. No-op without a valid parent pose.
	 */
	public static void armorRidesBodyRoot(HumanoidModel<?> model, AvatarRenderState state) {
		boolean cape = model instanceof net.minecraft.client.model.player.PlayerCapeModel;
		// Only capes, and models whose class is exactly PlayerModel and that are not registered as
		// skin models, are moved here. Subclasses and skin models return untouched.
		if (!cape && (model.getClass() != net.minecraft.client.model.player.PlayerModel.class
				|| SKIN_MODELS.contains(model))) return;
		AvatarPoseCarrier carrier = (AvatarPoseCarrier) state;
		if (!carrier.dorlavio$parentPoseValid()) return;
		if (cape) {
			PoseSnapshot.applyRootAndBody(carrier.dorlavio$parentPose(), model);
			// Tilt the cape forward by movement speed when EMF authors the biped pose.
			if (EmfEmoteCompat.hasBipedPose(state)) {
				float speed = Math.min(state.speedValue, 1f);
				// Example: at speedValue 0.5 the cape tilts 3 + 20 × 0.5 = 13 degrees forward.
				// Speed is capped at 1, so the tilt never exceeds 23 degrees.
				model.body.xRot += (float) Math.toRadians(3f + 20f * speed);
			}
		} else {
			PoseSnapshot.applyRoot(carrier.dorlavio$parentPose(), model);
		}
		if (!armorRootLive) {
			armorRootLive = true;
			DorlavioClient.LOGGER.info("Dorlavio armor: riding the body root (mechanism live)");
		}
	}

	public static void registerSkinModel(HumanoidModel<?> model) {
		SKIN_MODELS.add(model);
	}

	/** Applies the emote pose for a layer and, while an emote affects the subject, lets EMF recapture its biped pose. */
	public static void assertLayerPose(HumanoidModel<?> model, AvatarRenderState state) {
		apply(model, state);
		if (ownsV2(state) || sample(state, POSE) > 0.001f) EmfEmoteCompat.recaptureBipedPose(model, state);
	}

	/** For skin models under a playing v2 avatar, captures the model's current pose as the avatar's base, then applies the emote. */
	public static void applyBase(HumanoidModel<?> model, AvatarRenderState state) {
		EmoteAvatar v2 = V2.get(state.id);
		if (v2 != null && v2.playing() && SKIN_MODELS.contains(model)) {
			// BASE is a shared scratch array and is valid only until the next capture. Capture
			// happens before apply, so the base is the model's pose without the emote.
			PoseSnapshot.capture(model, BASE);
			v2.captureBase(BASE);
		}
		apply(model, state);
	}

	public static void apply(HumanoidModel<?> model, AvatarRenderState state) {
		// Restore parts hidden last frame first, so a switch away from a bending emote is clean.
		if (!HID_LIMBS.isEmpty() && HID_LIMBS.remove(model)) {
			model.head.visible = true;
			model.body.visible = true;
			model.rightArm.visible = true;
			model.leftArm.visible = true;
			model.rightLeg.visible = true;
			model.leftLeg.visible = true;
		}

		// v2 first: for a curve-authored emote it is the whole answer.
		EmoteAvatar v2 = V2.get(state.id);
		if (v2 != null && v2.playing()) {
			applyV2(v2, model);
			return;
		}

		EmotePose p = POSE; // scratch pose, filled by sample()
		float w = sample(state, p);
		if (w <= 0.001f) return;

		// A non-finite pose leaves the model untouched this frame and is reported once per subject.
		if (!p.finite()) {
			warnBrokenPose(state);
			return;
		}

		set(model.head, w, p.headX, p.headY, p.headZ, p.headPX, p.headPY + p.dropY, p.headPZ);
		set(model.body, w, p.bodyX, p.bodyY, p.bodyZ, p.bodyPX, p.bodyPY + p.dropY, p.bodyPZ);
		set(model.rightArm, w, p.rArmX, p.rArmY, p.rArmZ, p.rArmPX, p.rArmPY + p.dropY, p.rArmPZ);
		set(model.leftArm, w, p.lArmX, p.lArmY, p.lArmZ, p.lArmPX, p.lArmPY + p.dropY, p.lArmPZ);
		set(model.rightLeg, w, p.rLegX, p.rLegY, p.rLegZ, p.rLegPX, p.rLegPY + p.dropY, p.rLegPZ);
		set(model.leftLeg, w, p.lLegX, p.lLegY, p.lLegZ, p.lLegPX, p.lLegPY + p.dropY, p.lLegPZ);

		// A bending emote hides the skin model's rigid limbs; the next apply restores them.
		if (p.hasBends() && w > 0.02f && SKIN_MODELS.contains(model)) {
			model.rightArm.visible = false;
			model.leftArm.visible = false;
			model.rightLeg.visible = false;
			model.leftLeg.visible = false;
			HID_LIMBS.add(model);
		}
	}

	/** Subjects already warned about a broken pose — so it can't spam the log per frame. */
	private static final java.util.Set<Integer> POSE_WARNED = java.util.concurrent.ConcurrentHashMap.newKeySet();

	private static void warnBrokenPose(AvatarRenderState state) {
		// Warnings are capped at 64 distinct subjects. Each subject is warned at most once, even
		// across frames.
		if (POSE_WARNED.size() >= 64 || !POSE_WARNED.add(state.id)) return;
		DorlavioClient.LOGGER.warn("Dorlavio emotes: pose for avatar {} is not finite — the vanilla body is left"
				+ " alone for this frame", state.id);
	}

	/** The v2 apply. The avatar carries a complete vanilla pose, evaluated from its curves. */
	private static void applyV2(EmoteAvatar avatar, HumanoidModel<?> model) {
		avatar.evaluate(dev.dorlavio.client.api.cosmetics.CosmeticsApi.partialTick());
		// A non-finite v2 pose leaves the model untouched for this frame.
		if (!avatar.poseFinite()) return;

		dev.dorlavio.client.api.cosmetics.PoseSnapshot.apply(avatar.vanillaPose(), model);

		// Skin models hide their vanilla parts while v2 plays; the next apply restores them.
		if (SKIN_MODELS.contains(model)) {
			model.head.visible = false;
			model.body.visible = false;
			model.rightArm.visible = false;
			model.leftArm.visible = false;
			model.rightLeg.visible = false;
			model.leftLeg.visible = false;
			HID_LIMBS.add(model); // so the next apply restores exactly these
		}
	}

	private static void set(ModelPart part, float w, float rx, float ry, float rz, float px, float py, float pz) {
		// Weight 1 sets the part to the emote value. Weight 0 keeps the vanilla value, and weights
		// in between mix the two linearly.
		part.xRot = Mth.lerp(w, part.xRot, rx);
		part.yRot = Mth.lerp(w, part.yRot, ry);
		part.zRot = Mth.lerp(w, part.zRot, rz);
		part.x = Mth.lerp(w, part.x, px);
		part.y = Mth.lerp(w, part.y, py);
		part.z = Mth.lerp(w, part.z, pz);
	}

	// ---- wheel layout ---------------------------------------------------------------------------------

	/** Cached resolve of the wheel option, keyed on the option value and the owned set's identity. */
	private static String wheelCsvCache;
	private static java.util.Set<String> wheelOwnedCache;
	private static java.util.List<Emote> wheelCache;

	/** The wheel: the chosen `emotes:wheel` ids when set, else the default seed — unlocked, available, deduped, max 8. */
	public static java.util.List<Emote> wheel() {
		String csv = CosmeticsManager.ownOption(OPTIONS_ID, WHEEL_KEY);
		java.util.Set<String> owned = Entitlements.owned();
		java.util.List<Emote> cached = wheelCache;
		// The cache compares the owned set by identity, so it rebuilds only when
		// Entitlements.owned() returns a different set object or the option text changes.
		if (cached != null && java.util.Objects.equals(csv, wheelCsvCache) && owned == wheelOwnedCache) return cached;
		java.util.List<Emote> out = new java.util.ArrayList<>(WHEEL_SLOTS);
		// A null option means the player never chose a layout. An empty string is a chosen empty
		// wheel, and the split yields no valid ids for it.
		if (csv == null) {
			// Seed: the default picks lead, then other unlocked emotes fill the remaining slots.
			for (String id : EmoteCatalog.DEFAULT_WHEEL) {
				Emote e = EmoteCatalog.byId(id);
				if (e != null && Entitlements.unlocked(e.id()) && EmoteCatalog.available(e.id())) out.add(e);
			}
			for (Emote e : EmoteCatalog.all()) {
				if (out.size() >= WHEEL_SLOTS) break;
				if (Entitlements.unlocked(e.id()) && EmoteCatalog.available(e.id()) && !out.contains(e)) out.add(e);
			}
		} else {
			for (String id : csv.split(",")) {
				Emote e = EmoteCatalog.byId(id.trim());
				// Saved ids that are unknown, locked, unavailable or duplicated are skipped.
				// Anything past WHEEL_SLOTS (8) is dropped.
				if (e != null && Entitlements.unlocked(e.id()) && EmoteCatalog.available(e.id()) && !out.contains(e) && out.size() < WHEEL_SLOTS) out.add(e);
			}
		}
		java.util.List<Emote> frozen = java.util.Collections.unmodifiableList(out);
		wheelCsvCache = csv;
		wheelOwnedCache = owned;
		wheelCache = frozen;
		return frozen;
	}

	public static boolean onWheel(Emote emote) {
		return wheel().contains(emote);
	}

	/** Toggle an emote on the wheel; new additions evict the last slot when full. */
	public static void toggleWheel(Emote emote) {
		boolean redeemable = Entitlements.unlocked(emote.id()) && EmoteCatalog.available(emote.id());
		// Locked or unavailable emotes can still be removed if they are on the wheel, but can
		// never be added.
		if (!redeemable && !onWheel(emote)) return;
		List<Emote> current = new java.util.ArrayList<>(wheel());
		if (!current.remove(emote)) {
			// On a full wheel, adding drops the last slot so the new emote takes its place at the
			// end.
			if (current.size() >= WHEEL_SLOTS) current.remove(current.size() - 1);
			current.add(emote);
		}
		StringBuilder csv = new StringBuilder();
		for (Emote e : current) {
			if (!csv.isEmpty()) csv.append(',');
			csv.append(e.id());
		}
		// Writing the option changes its value, and that change makes the next wheel() rebuild its
		// cache.
		CosmeticsManager.setOwnOption(OPTIONS_ID, WHEEL_KEY, csv.toString());
	}
}
