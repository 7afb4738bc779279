/*
 * Runs an unattended export that is off unless a system property names an output directory. A tick
 * listener steps through a stage machine: it waits out the menu, opens or creates a flat creative
 * world, and pins the local player at a mark high in the air. Then, for each queued cosmetic, it
 * equips that cosmetic alone, lets it settle while driving a movement chosen by slot, and records
 * a fixed number of frames. Each frame renders the cosmetics layer into a Recorder wrapped around
 * a collector that draws nothing; the Recorder copies model part transforms, custom geometry, draw
 * poses relative to the layer, body pose and live particles into a Clip. A finished clip becomes
 * one JSON file under models/. When the queue is empty, the camera, loadout and daytime are
 * restored and the client quits. All state is static, and each captureNow pairs with a frameDone
 * in its finally block so the clip's frame count always advances.
 */
package dev.dorlavio.client.devtools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.cosmetics.CosmeticsCatalog;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.Loadout;
import dev.dorlavio.client.cosmetics.DorlavioCosmeticsLayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.joml.Matrix4f;

/**
 * Exports the cosmetic models in their native shape.
 *
 * <p>The capture point is {@link dev.dorlavio.client.cosmetics.DorlavioCosmeticsLayer#submit}: the
 * layer is rendered into a recorder that keeps every model and custom-geometry draw, with
 * textures and render types.</p>
 *
 * <p>Dormant unless the {@code dorlavio.export} property is set. When armed, it stages the
 * character in a dedicated world, records a clip per cosmetic, and writes one JSON per item.</p>
 */
public final class ModelExport {

    /** Read once: the tick listener is registered iff this is set. */
    public static final boolean ARMED = armed();

    /**
     * Serves both as the save folder name checked for level.dat and as the level name when the
     * world is created.
     */
    private static final String WORLD = "dorlavio-export";
    /**
     * Counted only on ticks without a player or level, so at 20 ticks per second the world is
     * requested about three seconds after the menu appears.
     */
    private static final int MENU_SETTLE_TICKS = 60;

    // Where the character is held while recording, high above the flat world.
    private static final double MARK_X = 0.5;
    /**
     * The walking floor is placed one block lower at y 199, and the night lamps three blocks
     * higher at y 203.
     */
    private static final double MARK_Y = 200.0;
    private static final double MARK_Z = 0.5;
    /**
     * Used for view, body and head yaw in park, and cast to int for the teleport command, so it
     * should stay a whole number.
     */
    private static final float MARK_YAW = 0;

    /**
     * Set in init from the export property; every clip is written to its models subfolder.
     */
    private static Path outDir;
    /**
     * Comma-separated id filter read in init; null means every non-stub cosmetic is queued.
     */
    private static String only;
    /**
     * Also sizes every Clip's and DrawRec's per-frame arrays, so it must be fixed before the first
     * item starts.
     */
    private static int wantFrames = 120;

    // -- night studio ------------------------------------------------------------------------
    // Night items are recorded at midnight, lit by four light blocks around the mark.
    private static final String TORCH = "minecraft:light[level=12]";
    /** Cosmetics recorded in the night studio. */
    private static final java.util.Set<String> NIGHT_STUDIO = java.util.Set.of(
            "ghost_wisp", "firefly_jar", "luna_moth", "elder_antlers",
            "lantern_fish", "comet_halo");
    /** Cosmetics whose recording gets a hurt flash {@link #HURT_AT} ticks in. */
    private static final java.util.Set<String> HURT_BEAT = java.util.Set.of("orbit_crown");
    /**
     * Compared with stageTick during RECORD, which is already 1 on the first captured frame, so
     * the flash is set just before frame index 39 is captured.
     */
    private static final int HURT_AT = 40;
    private static final java.util.Set<String> NO_BRACE = java.util.Set.of("hover_pack");
    private static final int NIGHT_LAMP = 12;  // light level of the studio lamps
    /**
     * Added to the action's own settle time, so a night IDLE item settles 80 + 320 = 400 ticks.
     */
    private static final int NIGHT_SETTLE = 320;  // extra settle ticks for night items
    /**
     * Starts false, which matches the noon set in setup, so the first night item turns the studio
     * on and allDone turns it off.
     */
    private static boolean nightMode;

    // -- state -------------------------------------------------------------------------------

    private enum Stage { OFF, BOOT, SETUP, WARMUP, ITEM, SETTLE, RECORD, EXITING, IDLE }

    /** How the character moves while a clip records; each carries its settle time in ticks. */
    private enum Action {
        /**
         * Settle ticks are the first part of SETTLE; startItem adds NIGHT_SETTLE for night items.
         */
        AIR_GLIDE(70), SPRINT(70), WALK(70), IDLE(80);
        final int settleTicks;
        Action(int settleTicks) { this.settleTicks = settleTicks; }
    }
    private static final int DEFAULT_FRAMES = 120;

    /**
     * OFF keeps tick inert when unarmed; init moves it to BOOT, and allDone eventually leads to
     * EXITING and then IDLE.
     */
    private static Stage stage = Stage.OFF;
    /**
     * Ticks spent in the current stage; every stage change resets it to 0, and tick increments it
     * before dispatching.
     */
    private static int stageTick;
    /**
     * Grows only while no world is loaded; see bootTick.
     */
    private static int menuTicks;
    /**
     * Once true, bootTick never requests the world again, even if it keeps being called.
     */
    private static boolean worldRequested;
    /**
     * Filled by setup on its first tick; index walks it and is also advanced past skipped ids.
     */
    private static java.util.List<String> queue = java.util.List.of();
    private static int index;
    /**
     * Starts as IDLE, which startItem reads as "no floor placed yet".
     */
    private static Action action = Action.IDLE;
    /**
     * Number of SETTLE ticks for the current item, derived in startItem.
     */
    private static int settle;
    /**
     * Captured in setup before anything is changed and restored by allDone.
     */
    private static Loadout loadoutBefore;
    private static net.minecraft.client.CameraType cameraBefore;
    /**
     * The clip being recorded; null between finishItem and the next startItem.
     */
    private static Clip clip;
    /** The recorder of the frame being captured, if any. */
    private static Recorder liveRecorder;
    /**
     * Built lazily on the first capture from the player's renderer and then reused for every later
     * frame.
     */
    private static DorlavioCosmeticsLayer layer;

    private ModelExport() {}

    /**
     * A missing or blank property keeps the exporter off; the result is read once into ARMED.
     */
    private static boolean armed() {
        String out = System.getProperty("dorlavio.export");
        return out != null && !out.isBlank();
    }

    /** Reads the export properties and registers the tick listener, if armed. */
    public static void init() {
        if (!ARMED) return;
        outDir = Path.of(System.getProperty("dorlavio.export"));
        only = System.getProperty("dorlavio.export.only");
        String frames = System.getProperty("dorlavio.export.frames");
        // Only all-digit values are accepted, so a sign or other text keeps the default; accepted
        // values are raised to at least 2, e.g. "1" gives 2.
        if (frames != null && frames.matches("\\d+")) wantFrames = Math.max(2, Integer.parseInt(frames));
        // BOOT is skipped straight to SETUP on the first in-world tick; before that, tick calls
        // bootTick.
        stage = Stage.BOOT;
        DorlavioClient.LOGGER.info("Dorlavio export: armed, out={} only={} frames={}",
                outDir, only != null ? only : "<all>", wantFrames);
        // Registered only when armed, so an unarmed client never runs tick at all.
        ClientTickEvents.END_CLIENT_TICK.register(ModelExport::tick);
    }

    /** Renders the cosmetics layer for the local player into a recorder: one captured frame. */
    private static void captureNow(Minecraft mc) {
        // Builds a fresh render state at partial tick 1 for the local player and poses the player
        // model from it, so the layer sees the current frame's body.
        try {
            var renderer = (net.minecraft.client.renderer.entity.player.AvatarRenderer)
                    (Object) mc.getEntityRenderDispatcher().getRenderer(mc.player);
            var state = (net.minecraft.client.renderer.entity.state.AvatarRenderState)
                    renderer.createRenderState(mc.player, 1.0F);
            var model = (net.minecraft.client.model.player.PlayerModel) (Object) renderer.getModel();
            model.setupAnim(state);
            int light = renderer.getPackedLightCoords(mc.player, 1.0F);
            // The layer is constructed against the player's renderer as its parent, once, the
            // first time a frame is captured.
            if (layer == null) layer = new DorlavioCosmeticsLayer(
                    (net.minecraft.client.renderer.entity.RenderLayerParent) renderer);
            // A new PoseStack starts at identity, so the Recorder's inverse is identity and draw
            // poses are stored as submitted.
            var poseStack = new com.mojang.blaze3d.vertex.PoseStack();
            // Wraps INERT, so nothing from this render reaches the screen; the Recorder takes its
            // frame index from clip.frames when constructed.
            var r = new Recorder(INERT, clip, poseStack.last().pose(), state);
            // Stored so frameDone, which is public and also runs in finally here, can find and end
            // this frame.
            liveRecorder = r;
            layer.submit(poseStack, r, light, state, state.yRot, state.xRot);
        } catch (Throwable t) {
            // Any failure is logged and the frame is still ended below, so recording never stalls
            // on one bad frame.
            DorlavioClient.LOGGER.error("Dorlavio export: capture failed", t);
        } finally {
            // Whatever happened, this frame is over.
            frameDone();
        }
    }

    /** Collector that discards everything; the recorder forwards to it during capture. */
    private static final net.minecraft.client.renderer.SubmitNodeCollector INERT = new Inert();

    /** Particle record: x y z size r g b a roll sprite id. */
    static final int PARTICLE_STRIDE = 11;
    /** Part record: translation, rotation, scale (3+3+3) + visibility flags. */
    static final int PART_STRIDE = 10;
    /** Body record per frame: 7 parts x 9 floats. */
    static final int BODY_STRIDE = 63;

    /** Hook for wrapping the world's collector; returns it unchanged. */
    public static net.minecraft.client.renderer.SubmitNodeCollector maybeWrap(
            net.minecraft.client.renderer.SubmitNodeCollector collector,
            com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.entity.state.AvatarRenderState state,
            net.minecraft.client.model.player.PlayerModel parent,
            int packedLight) {
        return collector;
    }

    /** Ends the live recorder's frame, if one is capturing. */
    public static void frameDone() {
        // Clearing liveRecorder before finish means a second frameDone call, or a throw inside
        // finish, cannot end the same frame twice.
        var r = liveRecorder;
        if (r == null) return;
        liveRecorder = null;
        try {
            // finish is what advances clip.frames; without it the RECORD stage would never reach
            // wantFrames.
            r.finish();
        } catch (Throwable t) {
            DorlavioClient.LOGGER.error("Dorlavio export: frame capture failed", t);
        }
    }

    /**
     * Runs at the end of every client tick once armed; each stage handler either stays put or sets
     * the next stage and resets stageTick.
     */
    private static void tick(Minecraft mc) {
        switch (stage) {
            case OFF, IDLE -> { return; }
            // EXITING runs even with no world loaded, since it waits for the world to close.
            case EXITING -> exitTick(mc);
            default -> {
                // Without a player or level, bootTick runs and stageTick does not advance, so
                // stage timings count only in-world ticks.
                if (mc.player == null || mc.level == null) { bootTick(mc); return; }
                stageTick++;
                switch (stage) {
                    // A single pass-through tick, so setup first runs with stageTick 1 on the next
                    // tick.
                    case BOOT -> { stage = Stage.SETUP; stageTick = 0; }
                    case SETUP -> setup(mc);
                    // Holds the player still at the mark for 20 ticks, one second, before the
                    // first item.
                    case WARMUP -> { park(mc.player, false); if (stageTick >= 20) { stage = Stage.ITEM; stageTick = 0; } }
                    // startItem either moves to SETTLE, stays in ITEM after skipping an id, or
                    // ends the run.
                    case ITEM -> startItem(mc);
                    case SETTLE -> {
                        drive(mc);
                        // For example, a WALK item leaves SETTLE on its 70th tick.
                        if (stageTick >= settle) {
                            // Start the recording without particles left over from the settle.
                            mc.particleEngine.clearParticles();
                            // begin resets the frame count, so capture starts at frame index 0.
                            clip.begin(mc);
                            DorlavioClient.LOGGER.info("Dorlavio export: recording {} ({} frames)", clip.id, wantFrames);
                            stage = Stage.RECORD;
                            stageTick = 0;
                        }
                    }
                    case RECORD -> {
                        drive(mc);
                        // Setting hurtTime to 1 on that one tick gives a single-tick hurt state
                        // for the listed ids.
                        if (stageTick == HURT_AT && HURT_BEAT.contains(clip.id)) mc.player.hurtTime = 1;
                        // One frame per client tick, which is why the JSON declares 20 fps.
                        captureNow(mc);
                        // clip.frames was just advanced by frameDone inside captureNow.
                        if (clip.frames >= wantFrames) finishItem(mc);
                    }
                    default -> { }
                }
            }
        }
    }

    /** Opens the export world, or creates it, once the menu has settled. */
    private static void bootTick(Minecraft mc) {
        // Only one world request per run; later calls return at once.
        if (worldRequested) return;
        // Pre-increment, so the request happens on the 60th call.
        if (++menuTicks < MENU_SETTLE_TICKS) return;

        worldRequested = true;
        // Keeps the game running when the window is not focused.
        mc.options.pauseOnLostFocus = false;
        // The presence of level.dat in the save folder decides between opening and creating.
        boolean exists = new File(mc.gameDirectory, "saves/" + WORLD + "/level.dat").exists();
        DorlavioClient.LOGGER.info("Dorlavio export: {} world '{}'", exists ? "opening" : "creating", WORLD);

        if (exists) {
            // Opens the existing save with a no-op callback.
            mc.createWorldOpenFlows().openWorld(WORLD, () -> {});
        } else {
            // Creative and peaceful in a flat preset.
            LevelSettings settings = new LevelSettings(
                    WORLD,
                    GameType.CREATIVE,
                    new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false),
                    true,
                    WorldDataConfiguration.DEFAULT);
            // A fixed seed, so a freshly created export world comes out the same each time.
            WorldOptions options = new WorldOptions(4242L, false, false);
            mc.createWorldOpenFlows().createFreshLevel(WORLD, settings, options,
                    access -> access.lookupOrThrow(Registries.WORLD_PRESET)
                            .getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                    new TitleScreen());
        }
    }

    /**
     * Runs from stageTick 1 to 30: tick 1 saves state and sets options, tick 8 sends commands, and
     * tick 30 hands over to WARMUP.
     */
    private static void setup(Minecraft mc) {
        if (stageTick == 1) {
            // Saved before the loadout is overwritten by the first item, so allDone can put it
            // back.
            loadoutBefore = CosmeticsManager.ownLoadout();
            cameraBefore = mc.options.getCameraType();

            mc.getTutorial().setStep(net.minecraft.client.tutorial.TutorialSteps.NONE);
            mc.options.pauseOnLostFocus = false;
            // Particle status ALL, so particles spawned by cosmetics exist for captureParticles to
            // read.
            mc.options.particles().set(net.minecraft.server.level.ParticleStatus.ALL);
            mc.options.renderDistance().set(6);
            mc.options.inactivityFpsLimit().set(net.minecraft.client.InactivityFpsLimit.MINIMIZED);
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            // Built here, after the world is loaded, from the catalog and the only filter.
            queue = buildQueue();
            DorlavioClient.LOGGER.info("Dorlavio export: queue {} item(s) {}", queue.size(), queue);
        }
        // Commands are sent once, on tick 8, through the player's connection and rely on the world
        // accepting commands.
        if (stageTick == 8) {
            // Freeze time and weather, then move the player to the mark in creative flight.
            var c = mc.player.connection;
            // Time, weather, mob spawning, random ticks and fall damage are frozen, so conditions
            // stay the same across clips.
            c.sendCommand("gamerule advance_time false");
            c.sendCommand("gamerule advance_weather false");
            c.sendCommand("gamerule spawn_mobs false");
            c.sendCommand("gamerule random_tick_speed 0");
            c.sendCommand("gamerule fall_damage false");

            c.sendCommand("weather clear");
            // Time 6000 is the day value that setNight also uses when switching the studio off.
            c.sendCommand("time set 6000");
            c.sendCommand("gamemode creative");
            // Empties the player's inventory.
            c.sendCommand("clear @s");
            // Yaw is sent as an int and pitch as 0, matching what park sets each tick.
            c.sendCommand("tp @s " + MARK_X + " " + MARK_Y + " " + MARK_Z + " " + (int) MARK_YAW + " 0");
            // Creative flight keeps the player hanging at y 200 between park calls.
            mc.player.getAbilities().mayfly = true;
            mc.player.getAbilities().flying = true;
        } else if (stageTick >= 30) {
            stage = Stage.WARMUP; stageTick = 0;
        }
        // From tick 8 on, the player is pinned to the mark every tick.
        if (mc.player != null && stageTick >= 8) park(mc.player, false);
    }

    /**
     * Non-stub cosmetics, filtered by the comma-separated {@code dorlavio.export.only} list if set;
     * day items first, night items last.
     */
    private static java.util.List<String> buildQueue() {
        // Splitting on commas with any surrounding whitespace turns "ghost_wisp, orbit_crown" into
        // two ids; the set drops repeats and keeps the typed order for the error log.
        java.util.Set<String> wanted = only == null ? null
                : new java.util.LinkedHashSet<>(java.util.List.of(only.split("\\s*,\\s*")));
        java.util.List<String> day = new java.util.ArrayList<>(), night = new java.util.ArrayList<>();
        for (var c : CosmeticsCatalog.all()) {
            // Stub cosmetics are never queued, whether or not they are named in the filter.
            if (CosmeticsCatalog.isStub(c)) continue;
            // Removing matched ids leaves only the unknown ones in wanted; queue order follows the
            // catalog, not the filter.
            if (wanted != null && !wanted.remove(c.id())) continue;
            (NIGHT_STUDIO.contains(c.id()) ? night : day).add(c.id());
        }
        // Unknown ids are logged as an error, and the run continues with the ids that matched.
        if (wanted != null && !wanted.isEmpty())
            DorlavioClient.LOGGER.error("Dorlavio export: unknown id(s) in .only: {}", wanted);
        // Night items last, so the studio switches only once.
        var ids = new java.util.ArrayList<>(day);
        ids.addAll(night);
        return ids;
    }

    private static void startItem(Minecraft mc) {
        // The queue is exhausted once index reaches its size, including on an empty queue.
        if (index >= queue.size()) { allDone(mc); return; }

        String id = queue.get(index);
        Cosmetic cosmetic = CosmeticsCatalog.byId(id);
        // A missing or stub entry advances index and stays in ITEM, so the next id is tried on the
        // next tick.
        if (cosmetic == null || CosmeticsCatalog.isStub(cosmetic)) {
            // No geometry on this client; nothing to capture.
            DorlavioClient.LOGGER.error("Dorlavio export: '{}' has no code on this client — skipped", id);
            index++; return;
        }
        // The previous action tells whether a floor block is currently in place.
        Action previous = action;
        action = actionFor(cosmetic.slot());
        settle = action.settleTicks;
        // Switch the studio only when it changes.
        boolean wantNight = NIGHT_STUDIO.contains(id);
        // Night items come last in the queue, so in a normal run this switches the studio on once,
        // and allDone switches it off.
        if (wantNight != nightMode) setNight(mc, wantNight);
        if (wantNight) settle += NIGHT_SETTLE;
        // Walking actions need a block under the mark; place or clear it when that changes.
        boolean needsFloor = action == Action.SPRINT || action == Action.WALK;
        boolean hasFloor = previous == Action.SPRINT || previous == Action.WALK;
        if (needsFloor != hasFloor) {
            // floor(0.5) is 0, so the block goes at 0 199 0, directly under the feet at y 200.
            int fx = (int) Math.floor(MARK_X), fz = (int) Math.floor(MARK_Z);
            mc.player.connection.sendCommand(
                    "setblock " + fx + " 199 " + fz + " " + (needsFloor ? "minecraft:black_concrete" : "minecraft:air"));
        }
        // Equip only the cosmetic being recorded.
        java.util.EnumMap<CosmeticSlot, String> one = new java.util.EnumMap<>(CosmeticSlot.class);
        one.put(cosmetic.slot(), id);
        CosmeticsManager.setEquipped(new Loadout(one));

        // The action name is stored lowercase, e.g. "air_glide"; each Clip gets fresh arrays sized
        // to wantFrames.
        clip = new Clip(id, cosmetic.slot().key, action.name().toLowerCase(java.util.Locale.ROOT), wantNight, wantFrames);
        DorlavioClient.LOGGER.info("Dorlavio export: {} ({} / {}{}) — settling {} ticks",
                id, cosmetic.slot(), action, wantNight ? ", night" : "", settle);
        // SETTLE drives the action each tick and starts recording after settle ticks.
        stage = Stage.SETTLE;
        stageTick = 0;
    }

    /**
     * Switches the night studio: midnight with four lamps around the mark, or back to noon with
     * the lamps cleared.
     */
    private static void setNight(Minecraft mc, boolean on) {
        // Records the new mode first, so startItem and allDone see the switch as done even though
        // the commands run on the server.
        nightMode = on;
        var conn = mc.player.connection;
        // With the mark at 0.5, 200, 0.5 this gives block coordinates 0, 200, 0.
        int x = (int) Math.floor(MARK_X), y = (int) MARK_Y, z = (int) Math.floor(MARK_Z);
        // 18000 is the night value and 6000 the day value also used in setup.
        conn.sendCommand("time set " + (on ? 18000 : 6000));
        String block = on ? TORCH : "minecraft:air";
        // Four lamps at the corners (±4, +3, ±4) around the mark; switching off replaces the same
        // four blocks with air.
        for (int[] d : new int[][] {{4, 3, 4}, {-4, 3, 4}, {4, 3, -4}, {-4, 3, -4}})
            conn.sendCommand("setblock " + (x + d[0]) + " " + (y + d[1]) + " " + (z + d[2]) + " " + block);
        DorlavioClient.LOGGER.info("Dorlavio export: night studio {}", on ? "ON" : "off");
    }

    /** The movement each slot is recorded with. */
    private static Action actionFor(CosmeticSlot slot) {
        // A switch expression with no default, so a new slot constant fails to compile until it is
        // given an action here.
        return switch (slot) {
            case BACK -> Action.AIR_GLIDE;
            case FEET -> Action.SPRINT;
            case WAIST -> Action.WALK;
            case HEAD, COMPANION -> Action.IDLE;
        };
    }

    /**
     * Runs every SETTLE and RECORD tick: park keeps motion but snaps position and rotation back to
     * the mark, so the player animates in place.
     */
    private static void drive(Minecraft mc) {
        var player = mc.player;
        park(player, true);
        switch (action) {
            // Gliding zeroes motion but keeps the sprint flag set.
            case AIR_GLIDE -> { player.setDeltaMovement(0, 0, 0); player.setSprinting(true); }
            // Holds the forward key for both walking actions, sprinting only for SPRINT;
            // finishItem releases it.
            case SPRINT, WALK -> { mc.options.keyUp.setDown(true); player.setSprinting(action == Action.SPRINT); }
            case IDLE -> { player.setDeltaMovement(0, 0, 0); player.setSprinting(false); }
        }
    }

    /** Pins the player to the mark, facing straight ahead; without keepMotion it also stops it. */
    private static void park(LocalPlayer player, boolean keepMotion) {
        // Resets position, view, body and head rotation to the mark on every call.
        player.setPos(MARK_X, MARK_Y, MARK_Z);
        player.setYRot(MARK_YAW);
        player.setXRot(0);
        player.setYBodyRot(MARK_YAW);
        player.setYHeadRot(MARK_YAW);
        player.setShiftKeyDown(false);
        // Cleared each call so the held player never builds up a fall.
        player.fallDistance = 0;
        // WARMUP and setup pass false to stop all motion; drive passes true so movement set by the
        // action survives.
        if (!keepMotion) {
            player.setDeltaMovement(0, 0, 0);
            player.setSprinting(false);
        }
        // Copying the current position and rotation into the previous-tick values leaves
        // interpolation no movement between ticks.
        player.setOldPosAndRot();
    }

    /**
     * Writes the finished clip, then advances to the next item whether or not the write succeeded.
     */
    private static void finishItem(Minecraft mc) {
        // Releases the forward key held by drive, so walking does not carry into the next item.
        mc.options.keyUp.setDown(false);
        // The clip is detached first, so any capture after this point finds no clip of this item.
        Clip done = clip;
        clip = null;
        try {
            // The models folder is created on demand under the export directory, and the file is
            // named after the cosmetic id.
            Path dir = outDir.resolve("models");
            Files.createDirectories(dir);
            Path file = dir.resolve(done.id + ".json");
            String json = done.toJson().toString();
            Files.writeString(file, json);
            // Parts are the summed geometry sizes of all draws, and the size is the JSON character
            // count divided by 1024.
            DorlavioClient.LOGGER.info("Dorlavio export: wrote {} — {} frames, {} draw(s), {} part(s), {} particle samples, {} KB",
                    file.getFileName(), done.frames, done.draws.size(),
                    done.draws.values().stream().mapToInt(d -> d.geometry == null ? 0 : d.geometry.size()).sum(),
                    done.particleSamples, json.length() / 1024);
        } catch (Exception e) {
            // A failed write is logged, and the run still moves on to the next id.
            DorlavioClient.LOGGER.error("Dorlavio export: writing {} FAILED", done.id, e);
        }
        // index++ and ITEM let startItem pick up the next id on the next tick.
        index++;
        stage = Stage.ITEM;
        stageTick = 0;
    }

    /** Restores the night studio, camera and loadout, then leaves the world. */
    private static void allDone(Minecraft mc) {
        // index equals the queue length here, so skipped ids are counted too.
        DorlavioClient.LOGGER.info("Dorlavio export: ALL DONE ({} clips)", index);
        // Night items come last, so the studio is usually still on at this point.
        if (nightMode) setNight(mc, false);
        // Both restores are skipped if setup never reached its first tick.
        if (cameraBefore != null) mc.options.setCameraType(cameraBefore);
        if (loadoutBefore != null) CosmeticsManager.setEquipped(loadoutBefore);
        mc.options.save();
        stage = Stage.EXITING;
        stageTick = 0;
        // EXITING then waits for the world to unload before quitting.
        mc.disconnectWithSavingScreen();
    }

    /**
     * Quits once no level remains and more than 40 ticks have passed, or after 400 ticks (20
     * seconds) regardless; IDLE then makes tick do nothing.
     */
    private static void exitTick(Minecraft mc) {
        stageTick++;
        if (mc.level == null && stageTick > 40) {
            DorlavioClient.LOGGER.info("Dorlavio export: quitting");
            stage = Stage.IDLE; mc.stop(); return;
        }
        if (stageTick > 400) {
            DorlavioClient.LOGGER.warn("Dorlavio export: world would not close — quitting anyway");
            stage = Stage.IDLE; mc.stop();
        }
    }

    // -- data ------------------------------------------------------------------------------------

    /** One recorded cosmetic: per-frame times, body pose, draws and particles. */
    static final class Clip {
        /**
         * The id, slot key and action name are written as is into the JSON header.
         */
        final String id, slot, action;
        final boolean night;
        /**
         * Equals wantFrames at creation; frames beyond it are ignored by the Recorder.
         */
        final int capacity;
        /**
         * Advanced only by Recorder.finish, to the just-finished frame index + 1.
         */
        int frames;

        /** Age in ticks relative to the first recorded frame. */
        final float[] times;

        /** Per frame, the parent pose of 7 body parts, 9 floats each. */
        final float[] body;   // frames x 7 parts x 9

        /** Keyed by draw key, in first-seen order. */
        final Map<String, DrawRec> draws = new LinkedHashMap<>();

        /** Per frame: particle records, PARTICLE_STRIDE floats each. */
        final List<float[]> particleFrames = new ArrayList<>();
        /**
         * Sprite names in first-seen order; particle records refer to them by index.
         */
        final List<String> sprites = new ArrayList<>();
        /**
         * Texture identifier to export file name, filled as new draws appear.
         */
        final Map<String, String> textures = new LinkedHashMap<>();
        int particleSamples;
        /**
         * NaN until the first frame is captured; e.g. ages 1000 and 1001 give times 0 and 1.
         */
        float firstAge = Float.NaN;
        // Counts custom draws within the current frame; part of their key.
        int customInFrame;

        Clip(String id, String slot, String action, boolean night, int capacity) {
            this.id = id; this.slot = slot; this.action = action; this.night = night;
            this.capacity = capacity;
            times = new float[capacity];
            body = new float[capacity * BODY_STRIDE];
        }

        /**
         * The per-frame arrays are not cleared, since each item gets a new Clip.
         */
        void begin(Minecraft mc) {
            frames = 0;
        }

        /** Stable ids for particle instances across frames. */
        private final Map<Particle, Integer> particleIds = new IdentityHashMap<>();
        /**
         * Ids start at 0 and follow the order in which particles are first seen.
         */
        private int nextParticleId;

        /**
         * Keyed by object identity, so the same particle keeps one id across frames even if it
         * moves.
         */
        int particleId(Particle p) {
            return particleIds.computeIfAbsent(p, k -> nextParticleId++);
        }

        /** Index of a sprite name in the clip's sprite table, adding it if new. */
        int spriteIndex(String name) {
            // Linear lookup; the index is later stored as a float in the particle record.
            int i = sprites.indexOf(name);
            if (i < 0) { sprites.add(name); i = sprites.size() - 1; }
            return i;
        }

        /**
         * Builds the clip's JSON from the first frames entries of each array; anything recorded
         * past that count is left out.
         */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("schema", 1);
            o.addProperty("kind", "cosmetic");
            o.addProperty("id", id);
            o.addProperty("slot", slot);
            o.addProperty("action", action);
            o.addProperty("night", night);
            // One frame is captured per client tick, hence 20.
            o.addProperty("fps", 20);
            o.addProperty("frames", frames);
            JsonArray t = new JsonArray();
            for (int f = 0; f < frames; f++) t.add(ModelJson.round(times[f]));
            o.add("times", t);

            JsonObject tex = new JsonObject();
            for (var e : textures.entrySet()) tex.addProperty(e.getKey(), e.getValue());
            o.add("textures", tex);

            // Part positions are converted from pixels to blocks; rotations and scales are copied.
            float[] bodyBlocks = new float[frames * BODY_STRIDE];
            for (int f = 0; f < frames; f++) {
                for (int p = 0; p < 7; p++) {
                    int at = f * BODY_STRIDE + p * 9;
                    bodyBlocks[at] = body[at] / 16f; bodyBlocks[at + 1] = body[at + 1] / 16f;
                    bodyBlocks[at + 2] = body[at + 2] / 16f;
                    System.arraycopy(body, at + 3, bodyBlocks, at + 3, 6);
                }
            }
            var bodyObj = new JsonObject();
            var names = new JsonArray();
            for (String n : ModelJson.BODY_PARTS) names.add(n);
            bodyObj.add("parts", names);
            bodyObj.add("track", ModelJson.track(bodyBlocks, frames, BODY_STRIDE));
            o.add("body", bodyObj);

            JsonArray drawArr = new JsonArray();
            for (DrawRec d : draws.values()) drawArr.add(d.toJson(frames));
            o.add("draws", drawArr);

            JsonObject particles = new JsonObject();
            JsonArray spriteArr = new JsonArray();
            for (String s : sprites) spriteArr.add(s);
            particles.add("sprites", spriteArr);
            particles.addProperty("stride", PARTICLE_STRIDE);
            JsonArray pf = new JsonArray();
            for (int f = 0; f < frames; f++) {
                // A frame with no particle list gets an empty record; finish normally adds one
                // list per frame.
                float[] data = f < particleFrames.size() ? particleFrames.get(f) : new float[0];
                pf.add(ModelJson.floats32(data));
            }
            particles.add("frames", pf);
            o.add("particles", particles);
            return o;
        }
    }

    /** One draw tracked across the clip: a model with its part track, or custom geometry. */
    static final class DrawRec {
        /**
         * kind is "model" or "custom" and decides which geometry fields are filled and exported.
         */
        final String key, kind, renderType, texture;
        /**
         * Per-frame arrays are sized to this, so the frame index must stay below it.
         */
        final int capacity;  // the clip's frame capacity

        // -- model draws: geometry once, pose per frame -------------------------------------
        List<ModelJson.PartNode> nodes;
        /**
         * Maps each walked node to its geometry entry, or to a negative value for nodes with no
         * geometry, which submitModel skips.
         */
        int[] geomIndex;
        JsonArray geometry;
        int nParts;
        /**
         * Row f starts at f * nParts * PART_STRIDE; each part takes 9 transform floats and one
         * flag float.
         */
        float[] partTrack; // frames x nParts x 10

        // -- custom draws: positions per frame, one index list ------------------------------
        int[] customIndices;
        /**
         * Index list and uvs of the first captured frame; later frames with the same topology
         * store positions only.
         */
        float[] customUvs;
        /**
         * Padded with nulls, so an index with no plain positions is null.
         */
        final List<float[]> customFrames = new ArrayList<>();
        /** Frames whose indices or uvs differ from the first captured frame, kept whole. */
        final Map<Integer, Dedupe> customExplicit = new LinkedHashMap<>();
        /**
         * Indices into the position list, 2 uvs and 3 positions per distinct vertex.
         */
        record Dedupe(int[] indices, float[] uvs, float[] positions) {}

        /** Merges vertices with identical position and uv into one indexed mesh. */
        static Dedupe dedupe(float[] verts) {
            // Expects 8 floats per vertex as QuadSink lays them out, and ignores the normal
            // floats.
            int n = verts.length / 8;
            int[] indices = new int[n];
            var seen = new HashMap<Long, Integer>();
            var uvs = new ArrayList<Float>();
            var pos = new ArrayList<Float>();
            for (int i = 0; i < n; i++) {
                int o = i * 8;
                // Keyed on the exact float bits of position and uv.
                long key = 31L * (31L * (31L * (31L * Float.floatToIntBits(verts[o])
                        + Float.floatToIntBits(verts[o + 1])) + Float.floatToIntBits(verts[o + 2]))
                        + Float.floatToIntBits(verts[o + 3])) + Float.floatToIntBits(verts[o + 4]);
                // For example, vertices A, B, C, A give indices 0, 1, 2, 0 and three positions.
                Integer idx = seen.get(key);
                if (idx == null) {
                    // A new vertex's index is the count of distinct positions seen so far.
                    idx = pos.size() / 3;
                    seen.put(key, idx);
                    pos.add(verts[o]); pos.add(verts[o + 1]); pos.add(verts[o + 2]);
                    uvs.add(verts[o + 3]); uvs.add(verts[o + 4]);
                }
                indices[i] = idx;
            }
            float[] u = new float[uvs.size()];
            for (int i = 0; i < u.length; i++) u[i] = uvs.get(i);
            float[] p = new float[pos.size()];
            for (int i = 0; i < p.length; i++) p[i] = pos.get(i);
            return new Dedupe(indices, u, p);
        }

        /**
         * Stores one frame's custom geometry, either as positions against the shared topology or
         * as a full explicit entry.
         */
        void putCustomFrame(int frame, float[] verts) {
            Dedupe d = dedupe(verts);
            while (customFrames.size() <= frame) customFrames.add(null);
            // The first frame ever stored sets the reference topology.
            if (customIndices == null) { customIndices = d.indices(); customUvs = d.uvs(); }
            if (java.util.Arrays.equals(customIndices, d.indices())
                    && java.util.Arrays.equals(customUvs, d.uvs())) {
                customFrames.set(frame, d.positions());
            } else {
                // A frame with different topology keeps its whole mesh here, and its slot in
                // customFrames stays null.
                customExplicit.put(frame, d);
            }
        }

        // -- per frame: where the draw sits relative to the body, under which light ---------
        final boolean[] present;
        /**
         * Packed light per frame, stamped from the submit call.
         */
        final int[] light;
        final int[] color;
        /**
         * 16 floats per frame starting at frame * 16; JOML writes them column-major.
         */
        final float[] pose;     // relative to the layer's pose, column-major

        DrawRec(String key, String kind, String renderType, String texture, int capacity) {
            this.key = key; this.kind = kind; this.renderType = renderType; this.texture = texture;
            this.capacity = capacity;
            present = new boolean[capacity];
            light = new int[capacity];
            color = new int[capacity];
            pose = new float[capacity * 16];
        }

        /**
         * Geometry is built once per draw, from the first model seen under this key.
         */
        void ensureGeometry(Model<?> model) {
            if (geometry != null) return;
            nodes = ModelJson.walk(model.root());
            geomIndex = ModelJson.geometryIndex(nodes);
            geometry = ModelJson.geometry(nodes);
            // nParts counts geometry entries, not walked nodes, so the part track has one row per
            // geometry entry.
            nParts = geometry.size();
            partTrack = new float[capacity * nParts * PART_STRIDE];
        }

        /**
         * Writes the draw's per-frame data; light, color, pose and part track collapse or fill
         * forward from the first present frame.
         */
        JsonObject toJson(int frames) {
            JsonObject o = new JsonObject();
            o.addProperty("key", key);
            o.addProperty("kind", kind);
            o.addProperty("renderType", renderType);
            o.addProperty("texture", texture);
            // One presence bit per exported frame.
            o.addProperty("present", ModelJson.bits(java.util.Arrays.copyOf(present, frames)));
            o.add("light", intsOrConst(light, frames));
            o.add("color", intsOrConst(color, frames));

            // The pose counts as constant if every present frame is within 1e-4 of the first
            // present one, element by element.
            boolean constPose = true;
            int first = firstPresent(frames);
            for (int f = first + 1; f < frames && constPose; f++)
                if (present[f]) for (int k = 0; k < 16; k++)
                    if (Math.abs(pose[f * 16 + k] - pose[first * 16 + k]) > 1e-4f) { constPose = false; break; }
            if (constPose) {
                float[] one = new float[16];
                System.arraycopy(pose, Math.max(0, first) * 16, one, 0, 16);
                // A single matrix under "pose"; a changing pose goes under "poses" instead.
                o.add("pose", ModelJson.floats(one));
            } else {
                // Frames without the draw hold the last pose.
                float[] all = new float[frames * 16];
                float[] last = new float[16];
                System.arraycopy(pose, Math.max(0, first) * 16, last, 0, 16);
                for (int f = 0; f < frames; f++) {
                    if (present[f]) System.arraycopy(pose, f * 16, last, 0, 16);
                    System.arraycopy(last, 0, all, f * 16, 16);
                }
                o.addProperty("poses", ModelJson.floats32(all));
            }

            if ("model".equals(kind)) {
                o.add("parts", geometry);
                // The part track fills forward the same way, starting from the first present
                // frame's row.
                float[] filled = new float[frames * nParts * PART_STRIDE];
                float[] last = new float[nParts * PART_STRIDE];
                int firstRow = Math.max(0, first) * nParts * PART_STRIDE;
                System.arraycopy(partTrack, firstRow, last, 0, last.length);
                for (int f = 0; f < frames; f++) {
                    if (present[f]) System.arraycopy(partTrack, f * nParts * PART_STRIDE, last, 0, last.length);
                    System.arraycopy(last, 0, filled, f * nParts * PART_STRIDE, last.length);
                }
                o.add("track", ModelJson.track(filled, frames, nParts * PART_STRIDE));
            } else {
                JsonArray idx = new JsonArray();
                // Empty lists are written when no custom frame was ever stored.
                for (int i : customIndices != null ? customIndices : new int[0]) idx.add(i);
                o.add("indices", idx);
                o.add("uvs", ModelJson.floats(customUvs != null ? customUvs : new float[0]));
                JsonArray cf = new JsonArray();
                for (int f = 0; f < frames; f++) {
                    float[] data = f < customFrames.size() ? customFrames.get(f) : null;
                    // An empty string marks frames without plain positions: draws that are absent
                    // or that have explicit geometry.
                    cf.add(data == null ? "" : ModelJson.int16(data));
                }
                o.add("positions", cf);
                JsonObject explicit = new JsonObject();
                for (var e : customExplicit.entrySet()) {
                    JsonObject x = new JsonObject();
                    JsonArray xi = new JsonArray();
                    for (int i : e.getValue().indices()) xi.add(i);
                    x.add("indices", xi);
                    x.add("uvs", ModelJson.floats(e.getValue().uvs()));
                    x.addProperty("positions", ModelJson.int16(e.getValue().positions()));
                    // Explicit frames are keyed by their frame index as a string.
                    explicit.add(String.valueOf(e.getKey()), x);
                }
                o.add("explicit", explicit);
            }
            return o;
        }

        /**
         * Returns 0 when no frame is present, so an absent draw exports frame 0's stored values.
         */
        private int firstPresent(int frames) {
            for (int f = 0; f < frames; f++) if (present[f]) return f;
            return 0;
        }

        /**
         * One value if it is constant over the present frames; otherwise one per frame, with
         * frames lacking the draw holding the last value.
         */
        private JsonArray intsOrConst(int[] values, int frames) {
            // For example, light 0xF000F0 on every present frame exports the single value
            // 15728880.
            JsonArray a = new JsonArray();
            int first = firstPresent(frames);
            boolean same = true;
            // Absent frames are ignored in the comparison, so they cannot break constancy.
            for (int f = 0; f < frames && same; f++) same = !present[f] || values[f] == values[first];
            if (same) { a.add(values[first]); return a; }
            int last = values[first];
            for (int i = 0; i < frames; i++) {
                if (present[i]) last = values[i];
                a.add(last);
            }
            return a;
        }
    }

    // -- the recorder ----------------------------------------------------------------------

    /**
     * A {@link net.minecraft.client.renderer.SubmitNodeCollector} that forwards everything to the
     * inner collector and records model and custom-geometry draws into the clip.
     */
    static final class Recorder implements net.minecraft.client.renderer.SubmitNodeCollector {
        /**
         * The root collector, which order() children share; ordered is where this recorder's own
         * draws are forwarded.
         */
        private final net.minecraft.client.renderer.SubmitNodeCollector inner;
        private final net.minecraft.client.renderer.OrderedSubmitNodeCollector ordered;
        private final Clip clip;
        /**
         * Inverse of the layer's pose, so stamped poses come out relative to the layer.
         */
        private final Matrix4f layerInverse;
        private final net.minecraft.client.renderer.entity.state.AvatarRenderState state;
        /**
         * Fixed at construction from clip.frames; every draw in this render lands in that frame.
         */
        private final int frame;

        Recorder(net.minecraft.client.renderer.SubmitNodeCollector inner, Clip clip,
                 Matrix4f layerPose,
                 net.minecraft.client.renderer.entity.state.AvatarRenderState state) {
            this.inner = inner;
            this.ordered = inner;
            this.clip = clip;
            this.layerInverse = new Matrix4f(layerPose).invert();
            this.state = state;
            // Reading the frame here means the Recorder must be built after the previous frame's
            // finish.
            this.frame = clip.frames;
            // Custom draw numbering restarts with each frame.
            clip.customInFrame = 0;
            // Beyond capacity the frame records no time, and the draw methods skip their per-frame
            // data.
            if (frame < clip.capacity) {
                if (Float.isNaN(clip.firstAge)) clip.firstAge = state.ageInTicks;
                clip.times[frame] = state.ageInTicks - clip.firstAge;
            }
        }

        /**
         * A child for order(): same clip, frame and inverse, but it does not reset customInFrame,
         * so custom keys keep counting across orders in one frame.
         */
        private Recorder(Recorder parent, net.minecraft.client.renderer.OrderedSubmitNodeCollector ordered) {
            this.inner = parent.inner;
            this.ordered = ordered;
            this.clip = parent.clip;
            this.layerInverse = parent.layerInverse;
            this.state = parent.state;
            this.frame = parent.frame;
        }

        /** Stores the frame's body pose and particles and advances the clip. */
        void finish() {
            // Past capacity nothing is stored and frames stops growing.
            if (frame >= clip.capacity) return;
            // The render state is cast to a pose carrier; if the cast fails, the exception reaches
            // frameDone, which logs it.
            var carrier = (dev.dorlavio.client.cosmetics.AvatarPoseCarrier) state;
            if (carrier.dorlavio$parentPoseValid()) {
                // Copies all 63 floats of the body pose into this frame's slot.
                System.arraycopy(carrier.dorlavio$parentPose(), 0, clip.body,
                        frame * BODY_STRIDE, BODY_STRIDE);
            } else {
                // Without a valid snapshot, the frame's body slot keeps its zeros.
                DorlavioClient.LOGGER.warn("Dorlavio export: frame {} of {} has no body snapshot", frame, clip.id);
            }
            // One particle list per finished frame, so the lists line up with frame indices.
            clip.particleFrames.add(captureParticles());
            clip.frames = frame + 1;
        }

        /** Live quad particles of this mod's classes, relative to the player's feet. */
        private float[] captureParticles() {
            // Reads private particle fields by reflection and writes one PARTICLE_STRIDE record
            // per live quad particle.
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return new float[0];
            // Positions are made relative to the feet; with the player parked, that is the mark.
            net.minecraft.world.phys.Vec3 feet = mc.player.position();
            var out = new ArrayList<Float>();
            try {
                @SuppressWarnings("unchecked")
                var groups = (Map<Object, net.minecraft.client.particle.ParticleGroup<?>>)
                        ENGINE_PARTICLES.get(mc.particleEngine);
                for (var group : groups.values()) {
                    @SuppressWarnings("unchecked")
                    var queue = (java.util.Queue<Particle>) GROUP_PARTICLES.get(group);
                    for (Particle p : queue) {
                        if (!(p instanceof net.minecraft.client.particle.SingleQuadParticle quad)) continue;
                        // Only alive particles whose class name begins with this mod's package are
                        // recorded.
                        if (!p.isAlive() || !p.getClass().getName().startsWith("dev.dorlavio.")) continue;
                        var sprite = (net.minecraft.client.renderer.texture.TextureAtlasSprite) SPRITE.get(quad);
                        // "?" stands in for a particle that has no sprite.
                        String name = sprite == null ? "?" : sprite.contents().name().toString();
                        out.add((float) (P_X.getDouble(p) - feet.x));
                        out.add((float) (P_Y.getDouble(p) - feet.y));
                        out.add((float) (P_Z.getDouble(p) - feet.z));
                        // Size is read at partial tick 1, matching the render state built in
                        // captureNow.
                        out.add(quad.getQuadSize(1));
                        out.add(P_R.getFloat(p));
                        out.add(P_G.getFloat(p));
                        out.add(P_B.getFloat(p));
                        out.add(P_A.getFloat(p));
                        out.add(P_ROLL.getFloat(quad));
                        out.add((float) clip.spriteIndex(name));
                        out.add((float) clip.particleId(p));
                    }
                }
            } catch (ReflectiveOperationException e) {
                // A reflection failure is logged, and the records gathered so far are still
                // returned.
                DorlavioClient.LOGGER.error("Dorlavio export: particle capture failed", e);
            }
            float[] data = new float[out.size()];
            for (int i = 0; i < data.length; i++) data[i] = out.get(i);
            // Counts whole records for the final log line.
            clip.particleSamples += data.length / PARTICLE_STRIDE;
            return data;
        }

        /**
         * Resolved once by name when the class loads; the reads above depend on these names
         * matching the platform's fields.
         */
        private static final java.lang.reflect.Field ENGINE_PARTICLES =
                ModelJson.field(net.minecraft.client.particle.ParticleEngine.class, "particles");
        private static final java.lang.reflect.Field GROUP_PARTICLES =
                ModelJson.field(net.minecraft.client.particle.ParticleGroup.class, "particles");
        private static final java.lang.reflect.Field SPRITE =
                ModelJson.field(net.minecraft.client.particle.SingleQuadParticle.class, "sprite");
        private static final java.lang.reflect.Field P_X = ModelJson.field(Particle.class, "x");
        private static final java.lang.reflect.Field P_Y = ModelJson.field(Particle.class, "y");
        private static final java.lang.reflect.Field P_Z = ModelJson.field(Particle.class, "z");
        private static final java.lang.reflect.Field P_R =
                ModelJson.field(net.minecraft.client.particle.SingleQuadParticle.class, "rCol");
        private static final java.lang.reflect.Field P_G =
                ModelJson.field(net.minecraft.client.particle.SingleQuadParticle.class, "gCol");
        private static final java.lang.reflect.Field P_B =
                ModelJson.field(net.minecraft.client.particle.SingleQuadParticle.class, "bCol");
        private static final java.lang.reflect.Field P_A =
                ModelJson.field(net.minecraft.client.particle.SingleQuadParticle.class, "alpha");
        private static final java.lang.reflect.Field P_ROLL =
                ModelJson.field(net.minecraft.client.particle.SingleQuadParticle.class, "roll");

        /** The clip's record for a draw key, created on first use. */
        private DrawRec draw(String key, String kind, net.minecraft.client.renderer.rendertype.RenderType renderType) {
            // computeIfAbsent means the texture lookup and the new record happen only the first
            // time a key appears; later frames reuse the record.
            return clip.draws.computeIfAbsent(key, k -> {
                net.minecraft.resources.Identifier tex = textureOf(renderType);
                String texName = tex == null ? null : tex.toString();
                // Each texture is recorded once, mapped to its export file name.
                if (texName != null) clip.textures.put(texName, textureFile(texName));
                return new DrawRec(k, kind, renderTypeName(renderType), texName, clip.capacity);
            });
        }

        // Private in RenderType; read by name, same as textureOf does.
        private static String renderTypeName(net.minecraft.client.renderer.rendertype.RenderType type) {
            // Falls back to the type's toString when the field is null or cannot be read.
            try {
                Object name = RT_NAME.get(type);
                return name == null ? type.toString() : name.toString();
            } catch (IllegalAccessException e) {
                return type.toString();
            }
        }

        private static final java.lang.reflect.Field RT_NAME =
                ModelJson.field(net.minecraft.client.renderer.rendertype.RenderType.class, "name");

        /**
         * With the identity layer pose that captureNow uses, the relative pose equals the pose
         * stack's current matrix.
         */
        private void stampPose(DrawRec d, com.mojang.blaze3d.vertex.PoseStack poseStack, int light, int color) {
            // Past capacity the draw is still registered, but nothing is written for the frame.
            if (frame >= clip.capacity) return;
            d.present[frame] = true;
            d.light[frame] = light;
            d.color[frame] = color;
            // Pose relative to the layer's pose.
            var rel = new Matrix4f(layerInverse).mul(poseStack.last().pose());
            rel.get(d.pose, frame * 16);
        }

        /**
         * Forwards first and then records, so a capture failure never blocks the draw; every
         * failure is caught and logged.
         */
        @Override
        public <S> void submitModel(
                net.minecraft.client.model.Model<? super S> model, S modelState,
                com.mojang.blaze3d.vertex.PoseStack poseStack,
                net.minecraft.client.renderer.rendertype.RenderType renderType,
                int light, int overlay, int color,
                net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, int outline,
                net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay crumbling) {
            ordered.submitModel(model, modelState, poseStack, renderType, light, overlay, color, sprite, outline, crumbling);
            try {
                // Keyed by model identity and render type.
                String key = "m" + Integer.toHexString(System.identityHashCode(model)) + ":" + renderType;
                DrawRec d = draw(key, "model", renderType);
                d.ensureGeometry(model);
                stampPose(d, poseStack, light, color);
                // Past capacity the pose is skipped, and so is the part track.
                if (frame >= clip.capacity) return;
                // Posing the model with this submission's state makes the parts hold this frame's
                // transforms before they are read.
                model.setupAnim(modelState);
                // Start of this frame's row, with geometry entry gi at base + gi * PART_STRIDE.
                int base = frame * d.nParts * PART_STRIDE;
                float[] trs = new float[9];
                for (int i = 0; i < d.nodes.size(); i++) {
                    int gi = d.geomIndex[i];
                    if (gi < 0) continue;
                    ModelPart part = d.nodes.get(i).part();
                    ModelJson.trs(part, trs, 0);
                    int at = base + gi * PART_STRIDE;
                    System.arraycopy(trs, 0, d.partTrack, at, 9);
                    // Flags: 1 = visible, 2 = skipDraw.
                    d.partTrack[at + 9] = (part.visible ? 1 : 0) + (part.skipDraw ? 2 : 0);
                }
            } catch (Throwable t) {
                DorlavioClient.LOGGER.error("Dorlavio export: model draw capture failed", t);
            }
        }

        /**
         * Forwards, then records the geometry as well as the pose under which it was drawn.
         */
        @Override
        public void submitCustomGeometry(
                com.mojang.blaze3d.vertex.PoseStack poseStack,
                net.minecraft.client.renderer.rendertype.RenderType renderType,
                net.minecraft.client.renderer.SubmitNodeCollector.CustomGeometryRenderer renderer) {
            ordered.submitCustomGeometry(poseStack, renderType, renderer);
            try {
                // Keyed by draw order within the frame.
                String key = "c" + (clip.customInFrame++) + ":" + renderType;
                DrawRec d = draw(key, "custom", renderType);
                // Custom draws get full-bright 0xF000F0 and color -1 by default.
                stampPose(d, poseStack, 0xF000F0, -1);
                if (frame >= clip.capacity) return;
                QuadSink sink = new QuadSink();
                // Renders into the sink under an identity pose, so vertices stay in the geometry's
                // own space and placement comes from the stamped pose.
                renderer.render(new com.mojang.blaze3d.vertex.PoseStack().last(), sink);
                d.putCustomFrame(frame, sink.toArray());
                // Prefer the light the geometry itself submitted.
                if (sink.light != 0) d.light[frame] = sink.light;
            } catch (Throwable t) {
                DorlavioClient.LOGGER.error("Dorlavio export: custom draw capture failed", t);
            }
        }

        @Override
        public net.minecraft.client.renderer.OrderedSubmitNodeCollector order(int order) {
            // Wraps the inner collector's ordered child, so draws submitted through order() are
            // also captured.
            return new Recorder(this, inner.order(order));
        }

        // Everything else passes through untouched.
        @Override public void submitShadow(com.mojang.blaze3d.vertex.PoseStack p, float f, java.util.List<net.minecraft.client.renderer.entity.state.EntityRenderState.ShadowPiece> pieces) { inner.submitShadow(p, f, pieces); }
        @Override public void submitNameTag(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.world.phys.Vec3 v, int i, net.minecraft.network.chat.Component c, boolean b, int j, net.minecraft.client.renderer.state.level.CameraRenderState cam) { inner.submitNameTag(p, v, i, c, b, j, cam); }
        @Override public void submitText(com.mojang.blaze3d.vertex.PoseStack p, float a, float b, net.minecraft.util.FormattedCharSequence s, boolean bo, net.minecraft.client.gui.Font.DisplayMode m, int i, int j, int k, int l) { inner.submitText(p, a, b, s, bo, m, i, j, k, l); }
        @Override public void submitFlame(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.client.renderer.entity.state.EntityRenderState s, org.joml.Quaternionf q) { inner.submitFlame(p, s, q); }
        @Override public void submitLeash(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.client.renderer.entity.state.EntityRenderState.LeashState s) { inner.submitLeash(p, s); }
        @Override public void submitMovingBlock(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.client.renderer.block.MovingBlockRenderState s, int i) { inner.submitMovingBlock(p, s, i); }
        @Override public void submitBlockModel(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.client.renderer.rendertype.RenderType t, java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts, int[] tint, int a, int b, int c) { inner.submitBlockModel(p, t, parts, tint, a, b, c); }
        @Override public void submitBreakingBlockModel(com.mojang.blaze3d.vertex.PoseStack p, java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts, int i) { inner.submitBreakingBlockModel(p, parts, i); }
        @Override public void submitShapeOutline(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.world.phys.shapes.VoxelShape shape, net.minecraft.client.renderer.rendertype.RenderType t, int i, float f, boolean b) { inner.submitShapeOutline(p, shape, t, i, f, b); }
        @Override public void submitItem(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.world.item.ItemDisplayContext ctx, int a, int b, int c, int[] tint, java.util.List<net.minecraft.client.resources.model.geometry.BakedQuad> quads, net.minecraft.client.renderer.item.ItemStackRenderState.FoilType foil) { inner.submitItem(p, ctx, a, b, c, tint, quads, foil); }
        @Override public void submitQuadParticleGroup(net.minecraft.client.renderer.state.level.QuadParticleRenderState s) { inner.submitQuadParticleGroup(s); }
        @Override public <T extends net.minecraft.client.renderer.feature.submit.SubmitNode> void submitCustom(net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhase<T> phase, T node) { inner.submitCustom(phase, node); }
        @Override public void submitGizmoPrimitives(net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives.Group g, net.minecraft.client.renderer.state.level.CameraRenderState cam, boolean b) { inner.submitGizmoPrimitives(g, cam, b); }
    }

    /** Takes everything, draws nothing: the whole interface, spelled out once. */
    static final class Inert implements net.minecraft.client.renderer.SubmitNodeCollector {
        /**
         * Every method is empty, and order returns this same instance, so nothing submitted to it
         * is drawn.
         */
        @Override public <S> void submitModel(net.minecraft.client.model.Model<? super S> m, S s, com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.client.renderer.rendertype.RenderType rt, int l, int o, int c, net.minecraft.client.renderer.texture.TextureAtlasSprite sp, int ol, net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay cr) { }
        @Override public void submitCustomGeometry(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.client.renderer.rendertype.RenderType rt, net.minecraft.client.renderer.SubmitNodeCollector.CustomGeometryRenderer r) { }
        @Override public net.minecraft.client.renderer.OrderedSubmitNodeCollector order(int order) { return this; }
        @Override public void submitShadow(com.mojang.blaze3d.vertex.PoseStack p, float f, java.util.List<net.minecraft.client.renderer.entity.state.EntityRenderState.ShadowPiece> pieces) { }
        @Override public void submitNameTag(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.world.phys.Vec3 v, int i, net.minecraft.network.chat.Component c, boolean b, int j, net.minecraft.client.renderer.state.level.CameraRenderState cam) { }
        @Override public void submitText(com.mojang.blaze3d.vertex.PoseStack p, float a, float b, net.minecraft.util.FormattedCharSequence s, boolean bo, net.minecraft.client.gui.Font.DisplayMode m, int i, int j, int k, int l) { }
        @Override public void submitFlame(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.client.renderer.entity.state.EntityRenderState s, org.joml.Quaternionf q) { }
        @Override public void submitLeash(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.client.renderer.entity.state.EntityRenderState.LeashState s) { }
        @Override public void submitMovingBlock(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.client.renderer.block.MovingBlockRenderState s, int i) { }
        @Override public void submitBlockModel(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.client.renderer.rendertype.RenderType t, java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts, int[] tint, int a, int b, int c) { }
        @Override public void submitBreakingBlockModel(com.mojang.blaze3d.vertex.PoseStack p, java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts, int i) { }
        @Override public void submitShapeOutline(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.world.phys.shapes.VoxelShape shape, net.minecraft.client.renderer.rendertype.RenderType t, int i, float f, boolean b) { }
        @Override public void submitItem(com.mojang.blaze3d.vertex.PoseStack p, net.minecraft.world.item.ItemDisplayContext ctx, int a, int b, int c, int[] tint, java.util.List<net.minecraft.client.resources.model.geometry.BakedQuad> quads, net.minecraft.client.renderer.item.ItemStackRenderState.FoilType foil) { }
        @Override public void submitQuadParticleGroup(net.minecraft.client.renderer.state.level.QuadParticleRenderState s) { }
        @Override public <T extends net.minecraft.client.renderer.feature.submit.SubmitNode> void submitCustom(net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhase<T> phase, T node) { }
        @Override public void submitGizmoPrimitives(net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives.Group g, net.minecraft.client.renderer.state.level.CameraRenderState cam, boolean b) { }
    }

    /** The first texture a render type binds, read reflectively; null if none is found. */
    static net.minecraft.resources.Identifier textureOf(
            net.minecraft.client.renderer.rendertype.RenderType type) {
        // Reads the type's private state, then its textures map, and returns the first binding
        // whose location() is an Identifier.
        try {
            java.lang.reflect.Field stateField = net.minecraft.client.renderer.rendertype.RenderType.class
                    .getDeclaredField("state");
            stateField.setAccessible(true);
            Object setup = stateField.get(type);
            // Looked up on the runtime class of the state object, not on a declared type.
            java.lang.reflect.Field texField = setup.getClass().getDeclaredField("textures");
            texField.setAccessible(true);
            Object textures = texField.get(setup);
            var map = (java.util.Map<?, ?>) textures;
            // Which texture counts as first depends on the map's iteration order.
            for (Object binding : map.values()) {
                java.lang.reflect.Method loc = binding.getClass().getDeclaredMethod("location");
                loc.setAccessible(true);
                Object id = loc.invoke(binding);
                if (id instanceof net.minecraft.resources.Identifier ident) return ident;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no readable texture
        }
        // Any reflective or runtime failure, including a null state, ends up here.
        return null;
    }

    /** Export file name for a texture; player skins map to "@skin". */
    static String textureFile(String identifier) {
        // An identifier such as "dorlavio:textures/cosmetic/halo.png" becomes "tex/halo.png", its
        // last path segment.
        if (!identifier.contains("skins/") && !identifier.contains("entity/player/")) {
            int slash = identifier.lastIndexOf('/');
            return "tex/" + identifier.substring(slash + 1);
        }
        // Any identifier containing "skins/" or "entity/player/" maps to the shared name.
        return "@skin";
    }

    /** Collects vertices as x y z u v nx ny nz, plus the last packed light seen. */
    static final class QuadSink implements VertexConsumer {
        /**
         * One 8-float array per vertex, in the order added.
         */
        private final List<float[]> verts = new ArrayList<>();
        private float[] current;
        /**
         * Last packed light from setUv2; 0 if it was never called.
         */
        int light;

        public VertexConsumer addVertex(float x, float y, float z) {
            // A new vertex starts with uv 0 and normal (0, 0, 1) until its setters run.
            current = new float[] {x, y, z, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
            verts.add(current);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // Setters called before the first addVertex are ignored.
            if (current != null) {
                current[3] = u;
                current[4] = v;
            }
            return this;
        }

        public VertexConsumer setNormal(float x, float y, float z) {
            if (current != null) {
                current[5] = x;
                current[6] = y;
                current[7] = z;
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int rgba) {
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            // Packs v high and u low, e.g. u = 240 and v = 240 give 0xF000F0; the last vertex's
            // value wins.
            light = v << 16 | u;
            return this;
        }

        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        /**
         * Flattens to 8 floats per vertex, the layout dedupe expects.
         */
        float[] toArray() {
            float[] out = new float[verts.size() * 8];
            for (int i = 0; i < verts.size(); i++) {
                System.arraycopy(verts.get(i), 0, out, i * 8, 8);
            }
            return out;
        }
    }
}
