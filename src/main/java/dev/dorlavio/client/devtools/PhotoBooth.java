package dev.dorlavio.client.devtools;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.api.cosmetics.Particles;
import dev.dorlavio.client.cosmetics.CosmeticsCatalog;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.Loadout;
import dev.dorlavio.client.emotes.Emote;
import dev.dorlavio.client.emotes.EmoteEngine;
import dev.dorlavio.client.emotes.EmotecraftLoader;
import dev.dorlavio.client.features.FeaturesConfig;
import dev.dorlavio.client.features.modules.FreecamModule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Shoots every cosmetic and emote from inside the game, then quits on its own.
 *
 * <p>Armed by {@code -Ddorlavio.photobooth=<dir>}; does nothing otherwise.
 *
 * <p>Each item is rendered twice with the same framing inside a black studio
 * box: a plate with the player parked below the frame, and a hero shot with
 * the item worn (or the emote playing). {@link PhotoMatte} composes the final
 * image from the pair. Optionally a frame loop is shot after each still.
 */
public final class PhotoBooth {

	private static final String WORLD = "dorlavio-photobooth";

	/** Ticks on the title screen before the world is opened. */
	private static final int MENU_SETTLE_TICKS = 60;

	/** Where the model stands, inside the studio box. */
	private static final double MARK_X = 0.5;
	private static final double MARK_Y = 200.0;
	private static final double MARK_Z = 0.5;
	private static final float MARK_YAW = 0.0f;

	/** How far below the mark the player is parked for the reference plate. */
	private static final double PLATE_DROP = 40.0;

	private static final int FOV = 30;
	private static final double FRAME_HEIGHT = 2.8;
	private static final double AIM_Y = 1.02;
	private static final double CAM_LIFT = 0.7;

	/**
	 * Default camera azimuths: BACK items are shot from {@link #AZ_BACK},
	 * everything else from {@link #AZ_FRONT}, unless {@link #AZIMUTH_BY_ID}
	 * overrides.
	 */
	private static final double AZ_FRONT = 42.0;
	private static final double AZ_BACK = 138.0;

	/** Per-item azimuth overrides. */
	private static final Map<String, Double> AZIMUTH_BY_ID = Map.of(
			"fox_tail", AZ_BACK,
			"firefly_jar", -AZ_FRONT,
			"beat_box", -AZ_FRONT,
			"shoulder_snail", -AZ_FRONT,
			"luna_moth", -AZ_FRONT,
			"lantern_fish", -AZ_FRONT,
			"ghost_wisp", AZ_BACK);
	/** Items shot while the model flashes hurt (IDLE action only). */
	private static final Set<String> HURT_BEAT = Set.of("orbit_crown");
	/**
	 * Tick of the first hurt flash; the second comes
	 * {@link #HURT_LATE_BEFORE} ticks before the shutter.
	 */
	private static final int HURT_EARLY = 30;
	private static final int HURT_LATE_BEFORE = 8;

	/** Glide items that keep hovering instead of dropping once the shutter is braced. */
	private static final Set<String> NO_BRACE = Set.of("hover_pack");

	/** Cosmetics shot in the night studio, unless {@code -Ddorlavio.photobooth.night} overrides the list. */
	private static final Set<String> NIGHT_STUDIO =
			Set.of("ghost_wisp", "firefly_jar", "luna_moth", "elder_antlers",
					"lantern_fish", "comet_halo");

	/** Extra settle ticks for night-studio items. */
	private static final int NIGHT_SETTLE = 320;

	/** Light level of the four studio lamps at night. */
	private static final int NIGHT_LAMP = 12;

	/** Size of each loop frame. */
	private static final int LOOP_W = 450, LOOP_H = 600;
	/** Cosmetic loops: 20 frames, one per tick. */
	private static final int LOOP_COSMETIC_FRAMES = 20;
	/**
	 * Emote loops: one frame every {@link #LOOP_EMOTE_STEP} ticks, at most
	 * {@link #LOOP_EMOTE_MAX_FRAMES}; non-looping emotes get
	 * {@link #LOOP_GESTURE_TAIL} extra ticks.
	 */
	private static final int LOOP_EMOTE_STEP = 1;
	private static final int LOOP_EMOTE_MAX_FRAMES = 160;
	private static final int LOOP_GESTURE_TAIL = 8;

	/** Size of the final still. */
	private static final int OUT_W = 900, OUT_H = 1200;

	/** Window size the shots are taken at. */
	private static final int SHOOT_W = 2500, SHOOT_H = 2400;

	/** Ticks held after the particle appears before firing. */
	private static final int BRACE_TICKS = 6;

	/** Ticks waited past the settle for a particle before shooting anyway. */
	private static final int SPAWN_WAIT = 120;

	private static Path outDir;
	private static String only;

	private enum Stage { OFF, BOOT, SETUP, WARMUP, ITEM, PLATE, PLATE_WAIT, ACTION, HERO_WAIT, LOOP, LOOP_WAIT,
		EXITING, IDLE }

	/**
	 * What the model does while its item is shot. Actions with
	 * {@code shutterOnSpawn} fire only after a fresh particle spawn.
	 */
	private enum Action {
		/** Gliding, dropping once braced — BACK items. */
		AIR_GLIDE(70, true),
		/** Running — FEET items. */
		SPRINT(70, false),
		/** Walking — WAIST items. */
		WALK(70, false),
		/** Standing still — HEAD and COMPANION items. */
		IDLE(80, false),
		/** Standing still while an emote plays. */
		EMOTE(20, false);

		final int settleTicks;
		final boolean shutterOnSpawn;

		Action(int settleTicks, boolean shutterOnSpawn) {
			this.settleTicks = settleTicks;
			this.shutterOnSpawn = shutterOnSpawn;
		}
	}

	private static Stage stage = Stage.OFF;
	private static int stageTick;
	private static int menuTicks;
	private static boolean worldRequested;

	private static List<String> queue = List.of();
	private static int index;

	private static Action action = Action.IDLE;
	private static long lastSpawns;
	/** Whether a frame loop is shot after each still. */
	private static boolean loops;

	/** Whether the studio is currently lit for night. */
	private static boolean nightMode;

	// ---- emotes ----
	private static final Map<String, Emote> EMOTES = new LinkedHashMap<>();
	/** emote id -> "dance" or "gesture", written to loop.json. */
	private static final Map<String, String> EMOTE_KIND = new HashMap<>();
	private static Emote currentEmote;

	private static int settle;
	private static int loopFrames;
	private static int loopStep;
	private static int loopCaptured;
	private static final AtomicInteger loopDone = new AtomicInteger();
	private static PhotoMatte.Shot heroShot;
	private static final int MAX_RETAKES = 2;
	/** Retakes stop widening the camera distance beyond this multiplier. */
	private static final double MAX_DIST_SCALE = 1.5;
	/** A matte covering less than this fraction of the frame is treated as empty and retaken. */
	private static final double EMPTY_FRAME = 0.05;
	/** Camera distance multiplier, grown by retakes from {@link PhotoMatte.Shot#rescale()}. */
	private static double distScale = 1.0;
	private static int retake;

	private static int braceAt = -1;

	private static Path platePath;
	private static Path heroPath;

	private static Loadout loadoutBefore;
	private static boolean freecamBefore;
	private static boolean hideGuiBefore;
	private static int fovBefore;
	private static double fovEffectBefore;
	private static CameraType cameraBefore;
	private static boolean pauseOnLostFocusBefore;
	private static double screenEffectBefore;
	private static double darknessEffectBefore;
	private static boolean bobViewBefore;
	private static boolean vignetteBefore;
	private static boolean entityShadowsBefore;
	private static CloudStatus cloudStatusBefore;
	private static ParticleStatus particlesBefore;
	private static int renderDistanceBefore;
	private static double gammaBefore;

	private PhotoBooth() {}

	public static void init() {
		String out = System.getProperty("dorlavio.photobooth");
		if (out == null || out.isBlank()) return;
		outDir = Path.of(out);
		only = System.getProperty("dorlavio.photobooth.only"); // comma-separated ids
		loops = System.getProperty("dorlavio.photobooth.loop", "").matches("1|true|yes");
		// Comma-separated ids to photograph in the night studio instead of NIGHT_STUDIO.
		String night = System.getProperty("dorlavio.photobooth.night");
		if (night != null && !night.isBlank()) {
			// Setting this replaces the night list completely; it is not added to NIGHT_STUDIO.
			nightIds = new LinkedHashSet<>(List.of(night.split("\\s*,\\s*")));
		}
		{
			String e = System.getProperty("dorlavio.photobooth.emotes");
			if (e != null && !e.isBlank()) loadEmotes(Path.of(e));
		}
		stage = Stage.BOOT;
		DorlavioClient.LOGGER.info("Dorlavio photobooth: armed, out={} only={} loops={} emotes={} night={}",
				outDir, only == null ? "<all>" : only, loops, EMOTES.size(), nightIds);
		ClientTickEvents.END_CLIENT_TICK.register(PhotoBooth::tick);
	}

	private static Set<String> nightIds = NIGHT_STUDIO;

	private static void tick(Minecraft mc) {
		switch (stage) {
			case OFF, IDLE -> { return; }
			case EXITING -> { exitTick(mc); return; }
			default -> { }
		}
		// With no world loaded yet, the title-screen countdown in bootTick runs instead of the
		// stages.
		if (mc.player == null || mc.level == null) {
			bootTick(mc);
			return;
		}
		stageTick++;

		switch (stage) {
			case BOOT -> { stage = Stage.SETUP; stageTick = 0; }
			case SETUP -> setup(mc);
			case WARMUP -> warmup(mc);
			case ITEM -> startItem(mc);
			case PLATE -> plate(mc);
			case PLATE_WAIT -> {
				// The player is kept below the frame until the plate file has been written, so the
				// next stage does not start early.
				park(mc.player, MARK_Y - PLATE_DROP, false);
				if (plateReady) { stage = Stage.ACTION; stageTick = 0; }
			}
			case ACTION -> actionTick(mc);
			case HERO_WAIT -> {
				// Motion is held, and an AIR_GLIDE item drops, while the hero frame is still being
				// written.
				drive(mc, true);
				if (heroReady) finishItem(mc);
			}
			case LOOP -> loopTick(mc);
			case LOOP_WAIT -> {
				drive(mc, false);
				// Completion is counted on the encoder threads; the matte step waits until every
				// frame is on disk.
				if (loopDone.get() >= loopFrames) finishLoop(mc);
			}
			default -> { }
		}
	}

	/**
	 * Reads the emote index plus one document per emote. An emote whose
	 * document is missing is logged and skipped.
	 */
	private static void loadEmotes(Path dir) {
		try {
			Gson gson = new Gson();
			// The index is looked for inside dir first, then next to it.
			Path indexFile = Files.exists(dir.resolve("emotes-index.json"))
					? dir.resolve("emotes-index.json")
					: dir.resolveSibling("emotes-index.json");
			JsonObject index = gson.fromJson(Files.readString(indexFile), JsonObject.class);
			for (JsonElement el : index.getAsJsonArray("emotes")) {
				JsonObject e = el.getAsJsonObject();
				String id = e.get("id").getAsString();
				Path doc = dir.resolve(id + ".json");
				if (!Files.exists(doc)) {
					DorlavioClient.LOGGER.warn("Dorlavio photobooth: emote {} has no document in {}", id, dir);
					continue;
				}
				float speed = e.has("speed") ? e.get("speed").getAsFloat() : 1f;
				var parsed = EmotecraftLoader.parse(Files.readString(doc), speed);
				boolean gesture = "gesture".equals(e.get("category").getAsString());
				boolean loops = e.get("loops").getAsBoolean();
				// A positive duration from the index wins; otherwise the document's end.
				float ticks = e.has("durationTicks") && e.get("durationTicks").getAsFloat() > 0
						? e.get("durationTicks").getAsFloat() : parsed.endTicks();
				EMOTES.put(id, new Emote(id, e.get("name").getAsString(),
						gesture ? Emote.Category.GESTURE : Emote.Category.DANCE,
						loops, ticks, e.has("autoWalk") && e.get("autoWalk").getAsBoolean(),
						parsed.choreography()));
				EMOTE_KIND.put(id, gesture ? "gesture" : "dance");
			}
			DorlavioClient.LOGGER.info("Dorlavio photobooth: {} emote(s) from {}", EMOTES.size(), dir);
		} catch (Exception ex) {
			DorlavioClient.LOGGER.error("Dorlavio photobooth: reading emotes from {} failed", dir, ex);
		}
	}

	private static void bootTick(Minecraft mc) {
		if (worldRequested) return;
		// The world is requested once, after MENU_SETTLE_TICKS ticks on the title screen.
		if (++menuTicks < MENU_SETTLE_TICKS) return;
		worldRequested = true;
		pauseOnLostFocusBefore = mc.options.pauseOnLostFocus;
		mc.options.pauseOnLostFocus = false;
		boolean exists = new File(mc.gameDirectory, "saves/" + WORLD + "/level.dat").exists();
		DorlavioClient.LOGGER.info("Dorlavio photobooth: {} world '{}'", exists ? "opening" : "creating", WORLD);
		if (exists) {
			mc.createWorldOpenFlows().openWorld(WORLD, () -> { });
			return;
		}
		var settings = new LevelSettings(
				WORLD, GameType.CREATIVE,
				new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false),
				true, WorldDataConfiguration.DEFAULT);
		// The seed is fixed so a newly created world is always the same.
		var options = new WorldOptions(4242L, false, false);
		mc.createWorldOpenFlows().createFreshLevel(WORLD, settings, options,
				registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
						.getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
				new TitleScreen());
	}

	// ---- the take -------------------------------------------------------------

	private static void setup(Minecraft mc) {
		// Steps are spread over ticks: the window resize, and the commands that need a live
		// connection, run a few ticks after the settings change.
		if (stageTick == 1) {
			Options opts = mc.options;
			loadoutBefore = CosmeticsManager.ownLoadout();
			freecamBefore = FeaturesConfig.get().enabled("freecam");
			hideGuiBefore = mc.gui.hud.isHidden();
			fovBefore = opts.fov().get();
			fovEffectBefore = opts.fovEffectScale().get();
			cameraBefore = opts.getCameraType();
			screenEffectBefore = opts.screenEffectScale().get();
			darknessEffectBefore = opts.darknessEffectScale().get();
			bobViewBefore = opts.bobView().get();
			vignetteBefore = opts.vignette().get();
			entityShadowsBefore = opts.entityShadows().get();
			cloudStatusBefore = opts.cloudStatus().get();
			particlesBefore = opts.particles().get();
			renderDistanceBefore = opts.renderDistance().get();
			gammaBefore = opts.gamma().get();

			mc.getTutorial().setStep(TutorialSteps.NONE);
			opts.pauseOnLostFocus = false;
			if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
			opts.fov().set(FOV);
			opts.fovEffectScale().set(0.0);
			opts.screenEffectScale().set(0.0);
			opts.darknessEffectScale().set(0.0);
			opts.bobView().set(false);
			opts.vignette().set(false);
			opts.entityShadows().set(false);
			opts.cloudStatus().set(CloudStatus.OFF);
			opts.particles().set(ParticleStatus.ALL);
			opts.renderDistance().set(8);
			opts.gamma().set(1.0);
			opts.setCameraType(CameraType.THIRD_PERSON_BACK);

			FeaturesConfig.get().setEnabled("freecam", true);

			queue = buildQueue();
			DorlavioClient.LOGGER.info("Dorlavio photobooth: queue {} item(s) {}", queue.size(), queue);
		} else if (stageTick == 3) {
			mc.getWindow().setWindowed(SHOOT_W, SHOOT_H);
		} else if (stageTick == 8) {
			ClientPacketListener conn = mc.player.connection;
			conn.sendCommand("gamerule advance_time false");
			conn.sendCommand("gamerule advance_weather false");
			conn.sendCommand("gamerule spawn_mobs false");
			conn.sendCommand("gamerule random_tick_speed 0");
			conn.sendCommand("gamerule fall_damage false");
			conn.sendCommand("weather clear");
			conn.sendCommand("time set 6000");
			conn.sendCommand("gamemode creative");
			conn.sendCommand("clear @s");
			buildStudio(conn);
			conn.sendCommand("tp @s 0.5 200.0 0.5 0 0");
			mc.player.getAbilities().mayfly = true;
			mc.player.getAbilities().flying = true;
		} else if (stageTick >= 30) {
			// Logs the scene's clock and sky state before shooting starts.
			DorlavioClient.LOGGER.info("Dorlavio photobooth: scene clock {} skyDarken {} raining {} rainLevel {}",
					mc.level.getOverworldClockTime() % 24000, mc.level.getSkyDarken(),
					mc.level.isRaining(), mc.level.getRainLevel(1.0f));
			stage = Stage.WARMUP;
			stageTick = 0;
		}
		// From tick 8 the player is held on the mark every tick, so the teleport and flight are
		// not undone.
		if (mc.player != null && stageTick >= 8) park(mc.player, MARK_Y, false);
	}

	/** Hollows out a black concrete box around the mark. */
	private static void buildStudio(ClientPacketListener conn) {
		int x = (int) Math.floor(MARK_X);
		int y = (int) MARK_Y;
		int z = (int) Math.floor(MARK_Z);
		// Shell from -12 to +12 around the mark; the hollow spans y-10 to y+11, so the top layer
		// is open while walls and floor stay 1 block thick.
		conn.sendCommand("fill " + (x - 12) + " " + (y - 11) + " " + (z - 12) + " "
				+ (x + 12) + " " + (y + 11) + " " + (z + 12) + " minecraft:black_concrete");
		conn.sendCommand("fill " + (x - 11) + " " + (y - 10) + " " + (z - 11) + " "
				+ (x + 11) + " " + (y + 11) + " " + (z + 11) + " minecraft:air");
	}

	private static void warmup(Minecraft mc) {
		park(mc.player, MARK_Y, false);
		if (stageTick < 20) return;
		parkCamera(mc, AZ_FRONT, 1);
		stage = Stage.ITEM;
		stageTick = 0;
	}

	/**
	 * Places the camera at azimuth {@code azimuthDeg} around the mark, far
	 * enough that {@code scale x}{@link #FRAME_HEIGHT} blocks of world height
	 * fill the 3:4 crop of the framebuffer.
	 *
	 * <p>The distance is derived from the framebuffer size, because the crop
	 * is taken from it.
	 */
	private static void parkCamera(Minecraft mc, double azimuthDeg, double scale) {
		int fbW = mc.getWindow().getWidth();
		int fbH = mc.getWindow().getHeight();
		// The crop is 3:4 (width 0.75 of height); cropShare is the fraction of the frame height
		// that crop keeps. At 2500x2400 the ratio 1.04 / 0.75 exceeds 1, so cropShare is 1 and the
		// full height is used.
		double cropShare = Math.min(1.0, (fbW / (double)fbH) / 0.75);
		double fullExtent = FRAME_HEIGHT / cropShare;
		// Distance at which fullExtent blocks fill the vertical FOV. With FOV 30, scale 1 and
		// cropShare 1: 2.8 / (2 * tan 15°) ≈ 5.22 blocks.
		double dist = scale * fullExtent / (2.0 * Math.tan(Math.toRadians(FOV) / 2.0));
		double az = Math.toRadians(azimuthDeg);
		// Azimuth 0 puts the camera on +Z, in front of a model facing yaw 0; positive angles swing
		// it toward -X.
		double dirX = -Math.sin(az);
		double dirZ = Math.cos(az);
		double camX = MARK_X + dirX * dist;
		double camZ = MARK_Z + dirZ * dist;
		// The camera sits CAM_LIFT above the aim point, so it looks slightly down at the model.
		double camY = MARK_Y + AIM_Y + CAM_LIFT;

		double toX = MARK_X - camX;
		double toY = (MARK_Y + AIM_Y) - camY;
		double toZ = MARK_Z - camZ;
		// Yaw and pitch follow the game's convention: yaw from atan2(-x, z), pitch positive when
		// looking down.
		float yaw = (float) Math.toDegrees(Math.atan2(-toX, toZ));
		float pitch = (float) Math.toDegrees(-Math.atan2(toY, Math.hypot(toX, toZ)));

		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		FreecamModule.devPark(camX, camY, camZ, yaw, pitch);
		DorlavioClient.LOGGER.info("Dorlavio photobooth: framebuffer {}x{}, camera az {} dist {} (x{}) yaw {} pitch {} (frame {} blocks)",
				fbW, fbH, String.format(Locale.ROOT, "%.0f", azimuthDeg),
				String.format(Locale.ROOT, "%.2f", dist), String.format(Locale.ROOT, "%.2f", scale),
				String.format(Locale.ROOT, "%.1f", yaw), String.format(Locale.ROOT, "%.1f", pitch),
				String.format(Locale.ROOT, "%.2f", FRAME_HEIGHT * scale));
	}

	private static List<String> buildQueue() {
		Set<String> wanted = only == null ? null : new LinkedHashSet<>(List.of(only.split("\\s*,\\s*")));
		// Order: day cosmetics, then emotes, then night-studio cosmetics.
		List<String> day = new ArrayList<>();
		List<String> night = new ArrayList<>();
		for (Cosmetic c : CosmeticsCatalog.all()) {
			if (CosmeticsCatalog.isStub(c)) continue;
			// remove() consumes matched ids, so whatever is left in wanted at the end is unknown.
			if (wanted != null && !wanted.remove(c.id())) continue;
			(nightIds.contains(c.id()) ? night : day).add(c.id());
		}
		List<String> emotes = new ArrayList<>();
		for (String id : EMOTES.keySet()) {
			if (wanted != null && !wanted.remove(id)) continue;
			emotes.add(id);
		}
		if (wanted != null && !wanted.isEmpty())
			DorlavioClient.LOGGER.error("Dorlavio photobooth: unknown id(s) in .only: {}", wanted);
		// Emotes are kept apart from the night cosmetics, so the studio switches to night at most
		// once per run.
		List<String> ids = new ArrayList<>(day);
		ids.addAll(emotes);
		ids.addAll(night);
		return ids;
	}

	private static void startItem(Minecraft mc) {
		if (index >= queue.size()) { allDone(mc); return; }
		String id = queue.get(index);
		Cosmetic cosmetic = CosmeticsCatalog.byId(id);
		currentEmote = EMOTES.get(id);
		if (cosmetic == null && currentEmote == null) {
			DorlavioClient.LOGGER.error("Dorlavio photobooth: unknown cosmetic '{}'", id);
			index++;
			return;
		}
		if (cosmetic != null && CosmeticsCatalog.isStub(cosmetic)) {
			DorlavioClient.LOGGER.error("Dorlavio photobooth: '{}' has no code on this client (stub) — skipped", id);
			index++;
			return;
		}

		Action previous = action;
		action = currentEmote != null ? Action.EMOTE : actionFor(cosmetic.slot());
		settle = currentEmote != null ? emoteSettle(currentEmote) : action.settleTicks;

		// Emotes are always shot in the day studio.
		boolean wantNight = cosmetic != null && nightIds.contains(id);
		if (wantNight != nightMode) setNight(mc, wantNight);
		if (wantNight) settle += NIGHT_SETTLE;
		braceAt = -1;
		lastSpawns = Particles.spawnCount();

		boolean needsFloor = action == Action.SPRINT || action == Action.WALK;
		// The floor block is changed only when the action switches between floor and no floor.
		boolean hasFloor = previous == Action.SPRINT || previous == Action.WALK;
		if (needsFloor != hasFloor) {
			// A floor block under the mark only for the walking and running actions.
			mc.player.connection.sendCommand("setblock " + (int) Math.floor(MARK_X) + " "
					+ ((int) MARK_Y - 1) + " " + (int) Math.floor(MARK_Z) + " "
					+ (needsFloor ? "minecraft:black_concrete" : "minecraft:air"));
		}

		EnumMap<CosmeticSlot, String> one = new EnumMap<>(CosmeticSlot.class);
		if (cosmetic != null) one.put(cosmetic.slot(), id);
		// Only the current item is worn; an emote gets an empty loadout.
		CosmeticsManager.setEquipped(new Loadout(one));

		parkCamera(mc, cosmetic == null ? AZ_FRONT : azimuthFor(cosmetic), distScale);
		plateReady = false;
		heroReady = false;
		platePath = outDir.resolve("raw").resolve(id + "-b.png");
		heroPath = outDir.resolve("raw").resolve(id + "-a.png");

		DorlavioClient.LOGGER.info("Dorlavio photobooth: shooting {} ({} / {}{})", id,
				cosmetic == null ? "emote" : cosmetic.slot(), action, nightMode ? ", night" : "");
		stage = Stage.PLATE;
		stageTick = 0;
	}

	/**
	 * Settle time for an emote: 40% of its duration, clamped to 8-60 ticks,
	 * counted from the tick the emote starts.
	 */
	private static int emoteSettle(Emote em) {
		// Example: a 100-tick emote gives 40, a 10-tick one is raised to 8, a 300-tick one is
		// capped at 60; EMOTE's 20 is then added.
		int crest = (int) Math.max(8, Math.min(60, em.durationTicks() * 0.4f));
		return crest + Action.EMOTE.settleTicks;
	}

	/**
	 * Switches the studio between night (midnight, four light blocks of level
	 * {@link #NIGHT_LAMP} placed diagonally above the mark) and day (noon, no
	 * lamps).
	 */
	private static void setNight(Minecraft mc, boolean on) {
		nightMode = on;
		ClientPacketListener conn = mc.player.connection;
		int x = (int) Math.floor(MARK_X);
		int y = (int) MARK_Y;
		int z = (int) Math.floor(MARK_Z);
		conn.sendCommand("time set " + (on ? 18000 : 6000));
		String block = on ? "minecraft:light[level=" + NIGHT_LAMP + "]" : "minecraft:air";
		for (int[] d : new int[][]{{4, 3, 4}, {-4, 3, 4}, {4, 3, -4}, {-4, 3, -4}}) {
			conn.sendCommand("setblock " + (x + d[0]) + " " + (y + d[1]) + " " + (z + d[2]) + " " + block);
		}
		DorlavioClient.LOGGER.info("Dorlavio photobooth: night studio {}",
				on ? "ON (midnight, four lamps)" : "off (noon)");
	}

	private static double azimuthFor(Cosmetic c) {
		Double override = AZIMUTH_BY_ID.get(c.id());
		if (override != null) return override;
		return c.slot() == CosmeticSlot.BACK ? AZ_BACK : AZ_FRONT;
	}

	private static Action actionFor(CosmeticSlot slot) {
		return switch (slot) {
			case BACK -> Action.AIR_GLIDE;
			case FEET -> Action.SPRINT;
			case WAIST -> Action.WALK;
			case HEAD, COMPANION -> Action.IDLE;
		};
	}

	/**
	 * Shot 1: the plate. The player is parked below the frame, so only the
	 * empty studio is captured; live particles are cleared just before.
	 */
	private static void plate(Minecraft mc) {
		park(mc.player, MARK_Y - PLATE_DROP, false);
		// Night plates wait longer; particles are cleared 8 and then 4 ticks before the shutter so
		// none remain in the empty studio.
		int shutter = nightMode ? 40 : 20;
		if (stageTick == shutter - 8) {
			mc.particleEngine.clearParticles();
		} else if (stageTick == shutter - 4) {
			mc.particleEngine.clearParticles();
		} else if (stageTick == shutter) {
			// The flag is set from an encoder thread, which is why plateReady is volatile.
			capture(mc, platePath, () -> plateReady = true);
			stage = Stage.PLATE_WAIT;
			stageTick = 0;
		}
	}

	private static void actionTick(Minecraft mc) {
		drive(mc, false);
		hurtBeat(mc);

		// The emote starts after EMOTE.settleTicks; emoteSettle adds the same amount, so its crest
		// is counted from this tick.
		if (currentEmote != null && stageTick == Action.EMOTE.settleTicks) {
			EmoteEngine.play(currentEmote);
		}

		long spawns = Particles.spawnCount();
		boolean fresh = spawns > lastSpawns;
		// The count is refreshed every tick, so "fresh" means a spawn since the previous tick.
		lastSpawns = spawns;

		// Spawn-gated actions wait past the settle for a fresh particle, or
		// give up after SPAWN_WAIT ticks, then brace before firing.
		if (action.shutterOnSpawn && braceAt < 0) {
			// A spawn only counts once settle has passed, so particles from the approach are
			// ignored.
			if (stageTick >= settle && fresh) braceAt = stageTick;
			else if (stageTick >= settle + SPAWN_WAIT) {
				braceAt = stageTick;
				DorlavioClient.LOGGER.warn("Dorlavio photobooth: {} shed no particle in {} ticks — shooting anyway",
						queue.get(index), SPAWN_WAIT);
			}
			return;
		}

		// Spawn-gated actions fire BRACE_TICKS after the brace tick; all others fire at the settle
		// tick.
		int shutter = action.shutterOnSpawn ? braceAt + BRACE_TICKS : settle;
		if (stageTick >= shutter) {
			capture(mc, heroPath, () -> heroReady = true);
			stage = Stage.HERO_WAIT;
			stageTick = 0;
		}
	}

	/**
	 * Flashes the hurt animation on IDLE items listed in {@link #HURT_BEAT}:
	 * once at {@link #HURT_EARLY} and once {@link #HURT_LATE_BEFORE} ticks
	 * before the shutter.
	 */
	private static void hurtBeat(Minecraft mc) {
		if (action != Action.IDLE || !HURT_BEAT.contains(queue.get(index))) return;
		// The late flash is timed against settle, which is the shutter only for actions that are
		// not spawn-gated; IDLE is one of those.
		if (stageTick == HURT_EARLY || stageTick == settle - HURT_LATE_BEFORE) {
			mc.player.hurtTime = 1;
		}
	}

	/** Holds the player on the mark and keeps up the motion of the current action. */
	private static void drive(Minecraft mc, boolean holding) {
		LocalPlayer p = mc.player;
		park(p, MARK_Y, true);
		switch (action) {
			case AIR_GLIDE -> {
				// Items in NO_BRACE keep hovering even once the shutter is braced.
				boolean braced = (holding || braceAt >= 0) && !NO_BRACE.contains(queue.get(index));
				p.setDeltaMovement(0, braced ? -0.8 : 0.0, 0);
				p.setSprinting(true);
			}
			case SPRINT, WALK -> {
				// Key-held locomotion, so the player actually walks or runs.
				mc.options.keyUp.setDown(true);
				p.setSprinting(action == Action.SPRINT);
			}
			case IDLE, EMOTE -> {
				p.setDeltaMovement(0, 0, 0);
				p.setSprinting(false);
			}
		}
	}

	private static void park(LocalPlayer p, double y, boolean keepMotion) {
		p.setPos(MARK_X, y, MARK_Z);
		p.setYRot(MARK_YAW);
		p.setXRot(0);
		p.setYBodyRot(MARK_YAW);
		p.setYHeadRot(MARK_YAW);
		p.setShiftKeyDown(false);
		p.fallDistance = 0;
		if (!keepMotion) {
			p.setDeltaMovement(0, 0, 0);
			p.setSprinting(false);
		}
		// Old position = new position, so rendering does not interpolate the snap.
		p.setOldPosAndRot();
	}

	// ---- captures -------------------------------------------------------------

	/** Writes the captured PNGs off the render thread. */
	private static final ExecutorService ENCODERS = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "dorlavio-photobooth-encode");
		t.setDaemon(true);
		return t;
	});

	/** Grabs the current frame, writes it to {@code dest} on an encoder thread, then runs {@code done}. */
	private static void capture(Minecraft mc, Path dest, Runnable done) {
		RenderTarget target = mc.gameRenderer.mainRenderTarget();
		Screenshot.takeScreenshot(target, image -> ENCODERS.execute(() -> {
			// The image is closed by try-with-resources, after the write or after a failure.
			try (NativeImage owned = image) {
				Files.createDirectories(dest.getParent());
				image.writeToFile(dest);
			} catch (Exception e) {
				DorlavioClient.LOGGER.error("Dorlavio photobooth: writing {} failed", dest, e);
			}
			// done runs even after a failed write, so the waiting stage always moves on; the matte
			// step then handles the missing file.
			done.run();
		}));
	}

	private static volatile boolean plateReady;
	private static volatile boolean heroReady;

	private static void finishItem(Minecraft mc) {
		mc.options.keyUp.setDown(false);
		String id = queue.get(index);
		try {
			PhotoMatte.Shot shot = PhotoMatte.compose(heroPath, platePath, outDir.resolve(id + ".png"), OUT_W, OUT_H);
			DorlavioClient.LOGGER.info("Dorlavio photobooth: matte {} {}", id, shot.summary());
			// Checked before the rescale test, so an empty take is retaken at the same distance.
			if (shot.coverage() < EMPTY_FRAME && retake < MAX_RETAKES) {
				// Checked before the rescale test, so an empty take is retaken at the same distance.
				retake++;
				DorlavioClient.LOGGER.warn("Dorlavio photobooth: {} came out EMPTY ({}%) — retaking", id,
						String.format(Locale.ROOT, "%.1f", 100 * shot.coverage()));
				// index is left unchanged, so startItem shoots the same id again, plate included.
				stage = Stage.ITEM;
				stageTick = 0;
				return;
			}
			if (shot.rescale() > 1.0) {
				// A retake that would push the distance past MAX_DIST_SCALE, or that would exceed
				// MAX_RETAKES, is kept and flagged instead.
				if (retake >= MAX_RETAKES || distScale * shot.rescale() > MAX_DIST_SCALE) {
					DorlavioClient.LOGGER.warn("Dorlavio photobooth: {} STILL does not fit (retakes {}, distance x{}) — keeping it, LOOK AT IT",
							id, retake, String.format(Locale.ROOT, "%.2f", distScale));
				} else {
					retake++;
					// Retakes multiply: rescales of 1.2 then 1.1 give 1.32, which is still under
					// the 1.5 cap.
					distScale *= shot.rescale();
					DorlavioClient.LOGGER.info("Dorlavio photobooth: {} does not fit — retake {} at {}x distance",
							id, retake, String.format(Locale.ROOT, "%.2f", distScale));
					stage = Stage.ITEM;
					stageTick = 0;
					return;
				}
			}
			DorlavioClient.LOGGER.info("Dorlavio photobooth: done {}", id);
			if (loops) {
				startLoop(mc, shot);
				return;
			}
		} catch (Exception e) {
			DorlavioClient.LOGGER.error("Dorlavio photobooth: matte {} FAILED", id, e);
		}
		// Reached after a success without loops, or after a matte failure; retake and distScale
		// are reset there.
		nextItem();
	}

	private static void nextItem() {
		if (currentEmote != null && EmoteEngine.active() != null) EmoteEngine.stop();
		index++;
		retake = 0;
		distScale = 1.0;
		stage = Stage.ITEM;
		stageTick = 0;
	}

	// ---- the loop -------------------------------------------------------------

	private static void startLoop(Minecraft mc, PhotoMatte.Shot shot) {
		heroShot = shot;
		loopCaptured = 0;
		loopDone.set(0);
		if (currentEmote != null) {
			// The emote restarts, so the frames cover it from its first tick.
			loopStep = LOOP_EMOTE_STEP;
			float ticks = currentEmote.loops() ? currentEmote.durationTicks() : currentEmote.durationTicks() + LOOP_GESTURE_TAIL;
			// Example: a 40-tick gesture with step 1 gives 48 frames; always between 4 and 160.
			loopFrames = Math.max(4, Math.min(LOOP_EMOTE_MAX_FRAMES, (int) Math.ceil(ticks / (float) loopStep)));
			EmoteEngine.play(currentEmote);
		} else {
			loopStep = 1;
			loopFrames = LOOP_COSMETIC_FRAMES;
			// Resetting the brace makes an AIR_GLIDE item hover again for its loop instead of
			// dropping.
			braceAt = -1;
		}
		DorlavioClient.LOGGER.info("Dorlavio photobooth: loop {} — {} frames every {} tick(s)",
				queue.get(index), loopFrames, loopStep);
		stage = Stage.LOOP;
		stageTick = 0;
	}

	private static void loopTick(Minecraft mc) {
		drive(mc, false);
		// One capture is started per loopStep ticks, until loopFrames have been started.
		if (stageTick % loopStep == 0 && loopCaptured < loopFrames) {
			int n = loopCaptured++;
			Path raw = outDir.resolve("raw").resolve(queue.get(index) + "-l" + n + ".png");
			capture(mc, raw, loopDone::incrementAndGet);
		}
		if (loopCaptured >= loopFrames) {
			stage = Stage.LOOP_WAIT;
			stageTick = 0;
		}
	}

	private static void finishLoop(Minecraft mc) {
		mc.options.keyUp.setDown(false);
		String id = queue.get(index);
		try {
			Path dir = outDir.resolve("loops").resolve(id);
			Files.createDirectories(dir);
			double minCoverage = 1;
			for (int n = 0; n < loopFrames; n++) {
				Path raw = outDir.resolve("raw").resolve(id + "-l" + n + ".png");
				PhotoMatte.Shot f = PhotoMatte.compose(raw, platePath,
						dir.resolve(String.format(Locale.ROOT, "%02d.png", n)), LOOP_W, LOOP_H,
						heroShot.x0());
				minCoverage = Math.min(minCoverage, f.coverage());
				// Each raw frame is deleted once composed; the plate is kept and reused.
				Files.deleteIfExists(raw);
			}
			// The game ticks 20 times a second, so step 1 gives 20 fps.
			int fps = 20 / loopStep;
			String kind = currentEmote != null ? EMOTE_KIND.getOrDefault(id, "dance") : "cosmetic";
			Files.writeString(dir.resolve("loop.json"),
					String.format(Locale.ROOT,
							"{\"id\":\"%s\",\"kind\":\"%s\",\"fps\":%d,\"frames\":%d,\"width\":%d,\"height\":%d,\"night\":%s}\n",
							id, kind, fps, loopFrames, LOOP_W, LOOP_H, nightMode));
			DorlavioClient.LOGGER.info("Dorlavio photobooth: loop {} written — {} frames @ {} fps, min coverage {}%",
					id, loopFrames, fps, String.format(Locale.ROOT, "%.1f", 100 * minCoverage));
		} catch (Exception e) {
			DorlavioClient.LOGGER.error("Dorlavio photobooth: loop {} FAILED", id, e);
		}
		nextItem();
	}

	private static void allDone(Minecraft mc) {
		DorlavioClient.LOGGER.info("Dorlavio photobooth: ALL DONE");
		if (nightMode) setNight(mc, false);
		if (EmoteEngine.active() != null) EmoteEngine.stop();
		restore(mc);
		stage = Stage.EXITING;
		stageTick = 0;
		mc.disconnectWithSavingScreen();
	}

	private static void restore(Minecraft mc) {
		FreecamModule.devRelease();
		Options opts = mc.options;
		if (mc.gui.hud.isHidden() != hideGuiBefore) mc.gui.hud.toggle();
		opts.fov().set(fovBefore);
		opts.fovEffectScale().set(fovEffectBefore);
		opts.screenEffectScale().set(screenEffectBefore);
		opts.darknessEffectScale().set(darknessEffectBefore);
		opts.bobView().set(bobViewBefore);
		opts.vignette().set(vignetteBefore);
		opts.entityShadows().set(entityShadowsBefore);
		if (cloudStatusBefore != null) opts.cloudStatus().set(cloudStatusBefore);
		if (particlesBefore != null) opts.particles().set(particlesBefore);
		opts.renderDistance().set(renderDistanceBefore);
		opts.gamma().set(gammaBefore);
		if (cameraBefore != null) opts.setCameraType(cameraBefore);
		opts.pauseOnLostFocus = pauseOnLostFocusBefore;
		FeaturesConfig.get().setEnabled("freecam", freecamBefore);
		if (loadoutBefore != null) CosmeticsManager.setEquipped(loadoutBefore);
		opts.save();
	}

	private static void exitTick(Minecraft mc) {
		stageTick++;
		// Waits at least 40 ticks after the world has closed before stopping the game.
		if (mc.level == null && stageTick > 40) {
			DorlavioClient.LOGGER.info("Dorlavio photobooth: quitting");
			stage = Stage.IDLE;
			mc.stop();
			return;
		}
		// Stops anyway after 400 ticks if the world has not closed.
		if (stageTick > 400) {
			DorlavioClient.LOGGER.warn("Dorlavio photobooth: world would not close — quitting anyway");
			stage = Stage.IDLE;
			mc.stop();
		}
	}

}
