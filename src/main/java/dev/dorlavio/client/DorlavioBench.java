/*
 * Runs an unattended benchmark from a Fabric end-of-client-tick callback that init registers. Each
 * tick advances a state machine: it opens or creates a fixed-seed world, times a warmup, can force
 * and verify fullscreen, stages scene entities through chat commands and steers the camera. The
 * renderer feeds frame durations into noteFrame and noteStall. Once the clock passes the end of
 * the measured window, noteFrame calls finish, which sorts the samples, gathers counters from
 * several perf probes and writes a JSON report plus a CSV of raw frame times. All state is static,
 * and finish and abortRun both latch reported, so at most one report is written per process.
 */
package dev.dorlavio.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.features.DorlavioHud;
import dev.dorlavio.client.perf.ChunkChurnStats;
import dev.dorlavio.client.perf.ChunkCoalesce;
import dev.dorlavio.client.perf.DistantHorizonsProbe;
import dev.dorlavio.client.perf.GpuFrameTimer;
import dev.dorlavio.client.perf.PacketDrainBudget;
import dev.dorlavio.client.perf.DorlavioAdaptive;
import dev.dorlavio.client.perf.DorlavioEntityCull;
import dev.dorlavio.client.perf.DorlavioJfr;
import dev.dorlavio.client.perf.PresentTimer;
import dev.dorlavio.client.perf.TerrainMultiDraw;
import dev.dorlavio.client.perf.TerrainSpike;
import dev.dorlavio.client.video.HardwareProbe;
import dev.dorlavio.client.video.IrisCompat;
import dev.dorlavio.client.video.MonitorGeometry;
import dev.dorlavio.client.video.WindowAccess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

/**
 * Unattended, reproducible benchmark driver.
 *
 * <p>Enabled by {@code -Ddorlavio.bench=<measureSeconds>}; reads
 * {@code -Ddorlavio.bench.warmup}, {@code -Ddorlavio.bench.out},
 * {@code -Ddorlavio.bench.label}, {@code -Ddorlavio.bench.quit},
 * {@code -Ddorlavio.bench.scene}, {@code -Ddorlavio.bench.world} and
 * {@code -Ddorlavio.bench.fullscreen}. When enabled it owns the whole
 * lifecycle of a measurement run:
 *
 * <pre>
 * title screen -> create or open the bench world -> warm up -> record frames
 * -> write JSON report + sidecar frame CSV -> (optionally) leave the world
 * -> exit cleanly (world saved)
 * </pre>
 *
 * <p>Design goals: <b>deterministic</b> (fixed world seed, creative, peaceful,
 * the camera turned at a fixed rate so the same terrain is rasterised every run)
 * and <b>A/B-stable</b> (the world is created once and reused afterwards).
 *
 * <p><b>Fullscreen is verified, not ordered.</b> The harness requests
 * fullscreen by setting {@code Options.fullscreen} and toggling the window,
 * then reads the window size back and retries up to
 * {@link #FULLSCREEN_MAX_ATTEMPTS} times. A side that still is not fullscreen
 * when measurement is about to start ABORTS the run.
 */
public final class DorlavioBench {

    // ------------------------------------------------------------- configuration

    private static final String WORLD = System.getProperty("dorlavio.bench.world", "dorlavio-bench");
    /**
     * Passed to WorldOptions only when the bench world is first created. Reopening an existing
     * save keeps whatever seed that save was made with, so it is the reuse of one world that keeps
     * repeated runs on identical terrain.
     */
    private static final long SEED = 20260703L;

    /** Title-screen ticks waited before the bench world is opened. */
    private static final int MENU_SETTLE_TICKS = 60;
    /** Hard cap on the post-measure quit wait, so a stuck save cannot hang the run. */
    private static final int QUIT_GIVE_UP_TICKS = 600; // 30 s

    /** Measured window length in seconds; {@code <= 0} leaves the bench inert. */
    private static final int MEASURE_SECS = Integer.getInteger("dorlavio.bench", 0);
    /** Warm-up before recording starts. */
    private static final int WARMUP_SECS = Integer.getInteger("dorlavio.bench.warmup", 20);
    /** Output file stem (writes {@code <stem>.json} and {@code <stem>-frames.csv}). */
    private static final String OUT_PREFIX = System.getProperty("dorlavio.bench.out", "dorlavio-bench");
    /**
     * Free-text tag copied verbatim into both the normal and the aborted report. It is empty by
     * default, so without it runs can only be told apart by their output file stem.
     */
    private static final String LABEL = System.getProperty("dorlavio.bench.label", "");
    /** Quit the game after reporting (hands-off A/B). */
    private static final boolean QUIT_AFTER = Boolean.getBoolean("dorlavio.bench.quit");
    /**
     * Gameplay scene: {@code "default"} (calm terrain), {@code "hard"}, {@code "armored"},
     * {@code "occluded"} (staged loads) or {@code "journey"} (straight flight).
     */
    private static final String SCENE = System.getProperty("dorlavio.bench.scene", "default");
    /**
     * Scene flags are derived once, when the class loads. An unrecognised value such as a typo
     * leaves every flag false, and the run falls through to the default rotating-camera path in
     * tick.
     */
    private static final boolean HARD_SCENE = "hard".equalsIgnoreCase(SCENE);
    /** Staged load with fully armored zombies and more drops and frames. */
    private static final boolean ARMORED_SCENE = "armored".equalsIgnoreCase(SCENE);
    /**
     * Staged load behind two stone walls: only the entities in the doorway's line of sight
     * are visible, the rest stand behind stone. The camera is pinned facing the doorway.
     */
    private static final boolean OCCLUDED_SCENE = "occluded".equalsIgnoreCase(SCENE);
    /**
     * Any of the three staged scenes makes tick call stageScene every in-world tick and makes the
     * report carry a sceneStage block. The journey scene is not staged and follows its own
     * per-tick path.
     */
    private static final boolean STAGED_SCENE = HARD_SCENE || ARMORED_SCENE || OCCLUDED_SCENE;
    /** Camera journey: fly forward from the spawn column at constant speed and orientation. */
    private static final boolean JOURNEY_SCENE = "journey".equalsIgnoreCase(SCENE);
    /** Request fullscreen and refuse to measure if it does not take. */
    private static final boolean FULLSCREEN = Boolean.getBoolean("dorlavio.bench.fullscreen");

    /** Ticks between a fullscreen request and its retry, so the toggle can apply first. */
    private static final int FULLSCREEN_VERIFY_TICKS = 40; // 2 s
    /**
     * With two attempts, a first request made on in-world tick 1 can be retried no earlier than
     * tick 41 (1 + 40). After that the harness only re-reads the window, and the check at
     * measurement start decides whether the run aborts.
     */
    private static final int FULLSCREEN_MAX_ATTEMPTS = 2;

    /**
     * tick is registered only when this is true, and only tick sets recording. A zero or missing
     * dorlavio.bench property therefore leaves the sample arrays empty, and noteFrame and
     * noteStall return at their first check.
     */
    public static final boolean ENABLED = MEASURE_SECS > 0;

    // ---------------------------------------------------------- camera journey

    /** Fixed flight height of the journey. */
    private static final double JOURNEY_Y = 170.0;
    /** Blocks per tick. */
    private static final double JOURNEY_SPEED = 1.6;
    /** Downward look (+ = looking down in Minecraft), fixed for the whole run. */
    private static final float JOURNEY_PITCH = 28f;

    // -------------------------------------------------------------------- scene

    private static final int SCENE_ZOMBIES = 120;   // 60 inner ring + 60 outer ring
    /**
     * Armor stands sit on one ring at 6-degree steps, so 60 of them close exactly one circle. The
     * zombie halves do the same on their own two rings.
     */
    private static final int SCENE_ARMOR_STANDS = 60;
    private static final int SCENE_ITEMS = ARMORED_SCENE ? 120 : 80;
    /**
     * The armored scene raises drops from 80 to 120 and item frames from 40 to 60, and
     * SCENE_FRAME_ROWS from 4 to 6. sceneCommands hangs ten frames per row, so 40 frames fill four
     * rows and 60 fill six, matching the height of the wall they hang on.
     */
    private static final int SCENE_FRAMES = ARMORED_SCENE ? 60 : 40;
    /** Rows of item frames, and the height of the stone wall they hang on. */
    private static final int SCENE_FRAME_ROWS = ARMORED_SCENE ? 6 : 4;

    /** Tick the prep commands are sent and the summon queue is built. */
    private static final int SCENE_WIPE_TICK = 40;

    /** First tick the arena cut may fire. */
    private static final int SCENE_STAGE_EARLIEST_TICK = SCENE_WIPE_TICK + 2;
    /** Ticks after the cut before the summons start. */
    private static final int SCENE_SPAWN_DELAY_TICKS = 4;
    /** Ticks after the cut before the arena is counted again. */
    private static final int SCENE_VERIFY_DELAY_TICKS = 20;
    /** Warmup ticks kept free after the staging deadline. */
    private static final int SCENE_STAGE_RESERVE_TICKS = 120;

    /** Commands submitted per tick during the staged build. */
    private static final int SCENE_COMMANDS_PER_TICK = 8;
    /** Arena half-extent (x, z) and height in blocks. */
    private static final int ARENA_HALF = 20;
    /**
     * Together with ARENA_HALF this gives a box 41 by 41 blocks across and 9 blocks high. Both
     * arenaFill and countArenaNonAir use inclusive bounds from the player's feet up to +8, so the
     * cleared volume and the counted volume are the same 15,129 positions.
     */
    private static final int ARENA_HEIGHT = 8;

    /** Game state the measurement depends on, set before anything is staged. */
    private static final String[] SCENE_PREP = {
        "gamerule send_command_feedback false",
        "gamerule advance_time false",
        "gamerule advance_weather false",
        "gamerule spawn_mobs false",
        "difficulty easy",
        "weather clear",
        "time set noon",
        "kill @e[type=!player]"
    };

    /** The staging commands of the default staged scenes. */
    private static final String[] SCENE_STAGE = {
        "kill @e[type=!player]",
        arenaFill(),                            //  clear the arena volume
        "fill ~-6 ~1 ~20 ~6 ~" + SCENE_FRAME_ROWS + " ~20 minecraft:stone"  //  wall the item frames hang on
    };

    /** Yaw fixed for the whole run, facing +Z into the arena. */
    private static final float OCCLUDED_YAW = 0f;

    /** Wall planes, in arena-relative blocks. */
    private static final int OCCLUDED_WALL_NEAR = 7;
    private static final int OCCLUDED_WALL_FAR = 14;
    /**
     * These bounds mirror the literal air fills in OCCLUDED_STAGE. The opening runs from x -2 to 2
     * and from y 0 to 2 relative to the player, cut through both walls at z 7 and z 14.
     */
    private static final int OCCLUDED_WINDOW_HALF = 2;   // opening is dx in [-2, 2]
    private static final int OCCLUDED_WINDOW_TOP = 2;    // ... and dy in [0, 2]

    /** One in every four entities is placed inside the doorway's line of sight, the rest behind stone. */
    private static final int OCCLUDED_VISIBLE_EVERY = 4;

    /** Visible lane offsets: depth z, x as a fraction of z, and height. */
    private static final double[] OCCLUDED_LANE_Z = {8.5, 9.6, 10.6, 11.6, 12.5};
    /**
     * Lane x values are fractions of depth, because lanePos multiplies them by z. At the deepest
     * lane, z 12.5, the widest fraction 0.15 places an entity 1.875 blocks to the side, still
     * inside the doorway's half-width of 2.
     */
    private static final double[] OCCLUDED_LANE_X = {-0.15, -0.075, 0.0, 0.075, 0.15};
    /**
     * All three heights fall within the three air blocks of the opening, which span y 0 up to the
     * top of block 2.
     */
    private static final double[] OCCLUDED_LANE_Y = {0.5, 1.5, 2.5};

    /** Hidden offsets: well off the doorway's sightline, behind the walls. */
    private static final double[] OCCLUDED_HIDDEN_Z = {8.5, 10.0, 11.5, 12.5, 15.5, 17.0, 18.5, 19.5};
    /**
     * Hidden fractions start at 0.55, so even at the nearest hidden depth of 8.5 an entity sits
     * 4.675 blocks to the side, well past the doorway's half-width of 2. Depths above 14 place
     * entities beyond the far wall.
     */
    private static final double[] OCCLUDED_HIDDEN_X = {-0.85, -0.75, -0.65, -0.55, 0.55, 0.65, 0.75, 0.85};
    /**
     * The highest hidden height, 5.0, stays under the walls' top at y 8.
     */
    private static final double[] OCCLUDED_HIDDEN_Y = {0.5, 2.0, 3.5, 5.0};

    /** Staging for the occluded scene: same wipe, two stone walls, a doorway carved through each. */
    private static final String[] OCCLUDED_STAGE = {
        "kill @e[type=!player]",
        arenaFill(),
        "fill ~-20 ~ ~7 ~20 ~8 ~7 minecraft:stone",
        "fill ~-20 ~ ~14 ~20 ~8 ~14 minecraft:stone",
        "fill ~-2 ~ ~7 ~2 ~2 ~7 minecraft:air",
        "fill ~-2 ~ ~14 ~2 ~2 ~14 minecraft:air"
    };

    /** Arena fill: clears the arena volume from the player's feet up to {@link #ARENA_HEIGHT}. */
    private static String arenaFill() {
        // Built from the same constants that countArenaNonAir walks, so the volume that is cleared
        // and the volume that is counted cannot drift apart. With the defaults it yields "fill
        // ~-20 ~ ~-20 ~20 ~8 ~20 minecraft:air". The static array initialisers can call it because
        // ARENA_HALF and ARENA_HEIGHT are compile-time constants.
        return "fill ~-" + ARENA_HALF + " ~ ~-" + ARENA_HALF
            + " ~" + ARENA_HALF + " ~" + ARENA_HEIGHT + " ~" + ARENA_HALF + " minecraft:air";
    }

    // ------------------------------------------------------------------ state

    /** Pre-allocated so the hot frame callback never grows or boxes. */
    private static final int MAX_FRAMES = Math.min(MEASURE_SECS * 4_000, 2_000_000);

    /**
     * Latched on the first title-screen tick that opens or creates the world. The request is
     * therefore issued once, even though more ticks without a level follow while the world loads.
     */
    private static boolean worldRequested;

    /**
     * menuTicks counts only ticks without a level and player, before the request. inWorldTicks
     * counts from 1 on the first tick with both. Every tick-based schedule below is measured
     * against inWorldTicks: scene staging, fullscreen retries, journey position and the camera
     * turn.
     */
    private static int menuTicks;
    private static int inWorldTicks;
    /**
     * Both bounds are System.nanoTime values set on the first in-world tick. Start is that moment
     * plus the warmup and end is start plus the measured length, so a 20 s warmup with 60 s
     * measured spans +20 s to +80 s.
     */
    private static long measureStartNanos;
    private static long measureEndNanos;
    /**
     * init replaces this with MAX_FRAMES slots. With 60 s measured that is 240,000 slots, so an
     * average above 4,000 fps fills the array, and later frames are dropped by noteFrame's
     * capacity check.
     */
    private static long[] frames = new long[0]; // allocated only when the bench is on
    /**
     * Index of the next free slot in both frames and renderOnly. The two arrays are written
     * together, so entry i of each describes the same frame.
     */
    private static int frameCount;
    /**
     * Declared volatile, so a write by tick, finish or abortRun is visible to whichever thread
     * calls noteFrame and noteStall. It turns true on the first in-world tick, still inside the
     * warmup, and noteFrame skips frames that arrive before measureStartNanos.
     */
    private static volatile boolean recording;
    /**
     * Set once by finish or abortRun and never cleared. From then on tick only runs the quit
     * sequence, and both frame callbacks return at once.
     */
    private static boolean reported;

    /** Yaw on the first in-world tick; the rotation is derived from it (no drift). */
    private static float baseYaw;

    /** Journey start position, recorded on the first in-world tick. */
    private static double journeyStartX;
    /**
     * For the journey scene the start is the centre of the spawn column; other scenes store the
     * player's position. Only journeyTick reads these values.
     */
    private static double journeyStartZ;

    /** Set once fullscreen has been requested at least once. */
    private static boolean fullscreenApplied;

    /** Attempts spent ordering fullscreen so far. */
    private static int fullscreenAttempts;

    /** Tick at which the current request was made; retries wait {@link #FULLSCREEN_VERIFY_TICKS}. */
    private static int fullscreenRequestTick = -1;

    /** Once true, fullscreen is considered in effect and never requested again. */
    private static boolean fullscreenAchieved;

    /** Window size captured the tick the measured window opens. */
    private static int displayWidthAtMeasure = -1;

    /**
     * Both stay -1 until the measured window opens. An abort before that point, such as a staging
     * timeout, therefore reports -1 for both dimensions.
     */
    private static int displayHeightAtMeasure = -1;

    /** Whether the measured window has been opened in this process. */
    private static boolean measureWindowOpened;

    /**
     * Once set, every later tick goes straight to quitTick. finish sets it only when
     * dorlavio.bench.quit is true; abortRun sets it unconditionally.
     */
    private static boolean quitRequested;
    /**
     * Makes the disconnect happen once, while the level may take several ticks to unload.
     */
    private static boolean leaving;
    /**
     * Ticks spent in the quit sequence. Past QUIT_GIVE_UP_TICKS (600 ticks, 30 s at 20 ticks per
     * second) the game is stopped without waiting any longer for the level to unload.
     */
    private static int quitTicks;

    /** Pending scene commands and how far they have been sent. Idle in non-staged runs. */
    private static List<String> sceneQueue;
    /**
     * Index of the next command in sceneQueue to send. When the cursor reaches the end, the queue
     * reference is set to null, and that also stops any further sends.
     */
    private static int sceneCursor;

    /** World tick the arena was cut on. */
    private static int sceneStagedTick = -1;

    // ---- scene-stage verification -------------------------------------------

    /** Total / loaded chunks on the client inside the staged footprint. */
    private static int sceneChunksInFootprint;
    /**
     * noteFootprint refreshes both counts on every waiting tick until the cut. After a successful
     * cut loaded equals total; after a timeout the pair shows how far loading got.
     */
    private static int sceneChunksLoaded;

    /** Non-air blocks inside the arena right before the cut. */
    private static int sceneBlocksCleared = -1;

    /** Arena blocks still non-air {@link #SCENE_VERIFY_DELAY_TICKS} ticks after the cut. */
    private static int sceneResidualNonAir = -1;

    /** Fluid share of the two counts above. */
    private static int sceneBlocksClearedFluid = -1;
    /**
     * All four counts stay -1 when staging never reached the step that sets them, which keeps "not
     * counted" distinct from a counted zero in the report.
     */
    private static int sceneResidualFluid = -1;

    /** Arena origin (player block position when the cut was made), in world coordinates. */
    private static int arenaX = -1;
    /**
     * Taken from the player's block position on the tick the stage commands are sent. Those
     * commands use ~ coordinates relative to the player, so these values locate the arena in world
     * coordinates.
     */
    private static int arenaY = -1;
    /**
     * Like the other two, -1 means the arena was never cut.
     */
    private static int arenaZ = -1;

    /** True if the deadline ran out before the footprint finished loading. */
    private static boolean sceneStageTimedOut;

    /** Reason a run refused to produce a number; null means it was not aborted. */
    private static String abortReason;

    /** Per-frame render-only time (frame minus present and fence waits) and the wait totals. */
    private static long[] renderOnly = new long[0];
    /**
     * presentWaitTotalNanos and fenceWaitTotalNanos are summed over every recorded frame.
     * addRenderOnly divides them by frameCount to give a mean wait per frame.
     */
    private static long presentWaitTotalNanos;
    private static long fenceWaitTotalNanos;
    /**
     * Counts frames whose render-only value had to be forced to 1 ns. It is reported so that a run
     * with many such frames can be discounted.
     */
    private static int renderOnlyClamped;

    /** JFR counters at the first measured frame. */
    private static DorlavioJfr.Snapshot jfrBase;

    // ---------------------------------------------------------------- entry point

    private DorlavioBench() {}

    /**
     * Returns before registering anything when the bench is off, which leaves the whole class
     * inert. Otherwise it allocates both sample arrays up front, so noteFrame never allocates,
     * logs the settings and hooks tick onto the end of each client tick.
     */
    public static void init() {
        if (!ENABLED) return;
        frames = new long[MAX_FRAMES];
        renderOnly = new long[MAX_FRAMES];
        DorlavioClient.LOGGER.info(
            "Dorlavio bench armed: {}s measure, {}s warmup, out '{}', quit {}, scene '{}', world '{}'",
            MEASURE_SECS, WARMUP_SECS, OUT_PREFIX, QUIT_AFTER, SCENE, WORLD);
        ClientTickEvents.END_CLIENT_TICK.register(DorlavioBench::tick);
    }

    /**
     * Records one frame duration. Called with the already-measured value, so on
     * the hot path it costs a few compares and array stores; it only spends real
     * effort when the run is about to end.
     */
    public static void noteFrame(long dtNanos, long nowNanos) {
        // Nothing is recorded before tick first sets recording, and nothing after a report exists.
        if (!recording || reported) return;
        // The first frame at or past the end closes the window, and the report is built and its
        // files are written from inside this callback, on the thread that delivers frames. That
        // closing frame is not itself recorded.
        if (nowNanos >= measureEndNanos) {
            // recording is cleared before finish runs, so a later frame cannot re-enter this
            // branch while the report is being written.
            recording = false;
            finish(Minecraft.getInstance());
            return;
        }
        // Warmup frames are dropped here, and so is every frame once the arrays are full.
        if (nowNanos < measureStartNanos || frameCount >= frames.length) return;
        if (frameCount == 0) {
            // First measured frame: take the JFR baseline and open the counting windows,
            // so none of them includes anything that happened before measurement began.
            jfrBase = DorlavioJfr.snapshot();
            // Each probe's counting window is reset on the same frame as the JFR baseline, so
            // every windowed figure in the report starts at the first recorded sample.
            ChunkChurnStats.resetWindow();
            ChunkCoalesce.resetWindow();
            DorlavioEntityCull.resetWindow();
            TerrainMultiDraw.resetWindow();
            DorlavioAdaptive.benchWindowStart(nowNanos);
        }
        // The present and fence waits of the frame just timed are read back from PresentTimer and
        // subtracted from its duration. For example, a 16.7 ms frame with 10 ms of swap and 0.5 ms
        // of fence wait records 6.2 ms of render-only time.
        final long swapWait = PresentTimer.lastSwapNanos();
        final long fenceWait = PresentTimer.lastFenceNanos();
        presentWaitTotalNanos += swapWait;
        fenceWaitTotalNanos += fenceWait;
        long bare = dtNanos - swapWait - fenceWait;
        if (bare < 1L) {
            // The measured waits came out longer than the frame itself; clamp to 1 ns and count it.
            renderOnlyClamped++;
            bare = 1L;
        }
        renderOnly[frameCount] = bare;
        frames[frameCount++] = dtNanos;
        // maxFrameNanos is shared with noteStall, so the worst frame counts whichever of the two
        // callbacks saw it.
        if (dtNanos > maxFrameNanos) maxFrameNanos = dtNanos;
        // This frame's GPU busy time and its dt enter the average together or not at all.
        final long gpuNanos = DorlavioHud.gpuFrameNanos();
        // A negative value means no GPU sample exists for this frame. Gating both sums on it means
        // a frame with a 2 ms GPU span and a 10 ms dt adds exactly 2 and 10, or nothing at all.
        if (gpuNanos >= 0L) {
            gpuBusyTotalNanos += gpuNanos;
            gpuBusyFrameNanos += dtNanos;
            gpuBusyFrames++;
        }
        // The terrain totals take the render-only time, not the wall-clock dt, because their
        // shares are later taken against render-only time.
        noteTerrainSpike(bare);
    }

    /** Measured frames on which the terrain path engaged, and their summed counters. */
    private static long terrainFrames;
    /**
     * Each of these totals is summed only on frames where TerrainSpike engaged. Every average in
     * addTerrainSpike therefore divides by terrainFrames, not by frameCount.
     */
    private static long terrainDrawsTotal;
    private static long terrainGroupsTotal;
    /**
     * One running sum per render layer. Its length of three sets the loop bound in both
     * noteTerrainSpike and addTerrainSpike.
     */
    private static final long[] TERRAIN_LAYER_DRAWS = new long[3];
    private static long terrainSectionsVisibleTotal;
    private static long terrainSectionsDrawnTotal;
    private static long terrainPrepareNanosTotal;
    private static long terrainSubmitNanosTotal;
    /**
     * Worst single-frame submit time seen in the window; 0 until a terrain frame reports a
     * positive submit.
     */
    private static long terrainSubmitNanosMax;
    /** Section tables created on the frame that set {@link #terrainSubmitNanosMax}. */
    private static int terrainSubmitMaxTableCreates = -1;
    /**
     * Render-only time summed over terrain frames only, so the submit and terrain shares compare
     * like with like.
     */
    private static long terrainRenderOnlyNanos;

    /** Folds one measured frame into the terrain totals, if the terrain path ran. */
    private static void noteTerrainSpike(long renderOnlyNanos) {
        // TerrainSpike exposes the figures of the most recent frame it drove. A frame on which it
        // did not engage adds nothing here.
        if (!TerrainSpike.engaged()) return;
        terrainFrames++;
        terrainDrawsTotal += TerrainSpike.draws();
        terrainGroupsTotal += TerrainSpike.drawGroups();
        // Layer index i here matches TerrainSpike.layerName(i) when the report is written.
        for (int i = 0; i < TERRAIN_LAYER_DRAWS.length; i++) {
            TERRAIN_LAYER_DRAWS[i] += TerrainSpike.draws(i);
        }
        terrainSectionsVisibleTotal += TerrainSpike.visibleSections();
        terrainSectionsDrawnTotal += TerrainSpike.drawnSections();
        terrainPrepareNanosTotal += TerrainSpike.lastPrepareNanos();
        final long submit = TerrainSpike.lastSubmitNanos();
        terrainSubmitNanosTotal += submit;
        // A strictly greater test keeps the first frame that reached the maximum if later frames
        // tie it.
        if (submit > terrainSubmitNanosMax) {
            terrainSubmitNanosMax = submit;
            // Captured here, so both numbers describe the same frame.
            terrainSubmitMaxTableCreates = TerrainMultiDraw.frameTableCreates();
        }
        terrainRenderOnlyNanos += renderOnlyNanos;
    }

    /** Counts stalls inside the measured window and keeps the worst frame up to date. */
    public static void noteStall(long dtNanos, long nowNanos) {
        // Stalls share noteFrame's guards but never trigger the report, so detecting the end of
        // the window is left to noteFrame.
        if (!recording || reported) return;
        // The window here is half-open, matching noteFrame: a stall stamped exactly at
        // measureEndNanos falls outside it.
        if (nowNanos < measureStartNanos || nowNanos >= measureEndNanos) return;
        // Stall count and summed stall time feed stallCount and stallTotalMs in the report;
        // maxFrameNanos is shared with noteFrame.
        stallCount++;
        stallTotalNanos += dtNanos;
        if (dtNanos > maxFrameNanos) maxFrameNanos = dtNanos;
    }

    // Measured-window stall attribution + worst single frame.
    private static long stallCount;
    /**
     * stallTotalNanos is the summed duration of those stalls, reported rounded to 0.1 ms.
     */
    private static long stallTotalNanos;
    /**
     * Worst frame across both callbacks, reported as maxFrameMs.
     */
    private static long maxFrameNanos;

    /** GPU busy time, summed only over the measured frames that reported one. */
    private static long gpuBusyTotalNanos;
    /**
     * gpuBusyFrameNanos sums the dt of exactly the frames that contributed GPU time, so it is the
     * matching denominator for utilisation.
     */
    private static long gpuBusyFrameNanos;
    /**
     * Number of frames that carried a GPU sample; it divides the busy sum to give gpuBusyAvgMs.
     */
    private static int gpuBusyFrames;

    /**
     * Utilisation is a ratio of sums, not a mean of per-frame ratios. Frames of 2 of 10 ms and 8
     * of 10 ms give 10 of 20 ms, which is 50 %. gpuBusyAvgMs divides the same busy sum by the
     * count of sampled frames.
     */
    private static void addGpuTimer(JsonObject report) {
        // -1 means not measured; otherwise numerator and denominator cover the same frames.
        final boolean measured = gpuBusyFrames > 0 && gpuBusyFrameNanos > 0L;
        report.addProperty("gpuUtilAvgPercent",
            measured ? round1(100.0 * gpuBusyTotalNanos / gpuBusyFrameNanos) : -1.0);
        report.addProperty("gpuBusyAvgMs",
            measured ? round2((double) gpuBusyTotalNanos / gpuBusyFrames / 1_000_000.0) : -1.0);

        // The GpuFrameTimer counters are written regardless of whether the averages above are -1,
        // so an unmeasured run can be read against them.
        final JsonObject gpu = new JsonObject();
        gpu.addProperty("frames", gpuBusyFrames);
        gpu.addProperty("gateHits", GpuFrameTimer.gateHits());
        gpu.addProperty("ringResults", GpuFrameTimer.freshSamples());
        gpu.addProperty("engaged", GpuFrameTimer.engaged());
        gpu.addProperty("source", GpuFrameTimer.source());
        report.add("gpuTimer", gpu);
    }

    /** Render-only frametimes and the blocking-wait split, over the same window as {@code frames[]}. */
    private static void addRenderOnly(JsonObject report) {
        // Sorts a copy trimmed to frameCount, so the unused tail of the preallocated array, all
        // zeros, cannot pull the percentiles down.
        final boolean active = PresentTimer.engaged();
        final long[] sorted = Arrays.copyOf(renderOnly, frameCount);
        Arrays.sort(sorted);
        // The sum is taken as a double, so converting it to seconds divides without integer
        // truncation.
        final double sum = Arrays.stream(sorted).sum();
        final double totalSec = sum / 1_000_000_000.0;

        report.addProperty("presentTimerActive", active);
        // What the frame rate would approach if presentation never blocked; compare it between runs.
        report.addProperty("uncappedEquivalentFps",
            totalSec > 0.0 ? round1(frameCount / totalSec) : 0.0);
        // percentile never returns below 1 ns, so clamped frames show up here as 0.0 ms after
        // rounding rather than as a failure.
        report.addProperty("renderOnlyP50Ms", round2(percentile(sorted, 0.5) / 1_000_000.0));
        report.addProperty("renderOnlyP99Ms", round2(percentile(sorted, 0.99) / 1_000_000.0));
        // Both means divide by the number of recorded frames, and a run with no frames reports 0.0
        // instead of dividing by zero.
        report.addProperty("presentWaitAvgMs",
            frameCount > 0 ? round2((double) presentWaitTotalNanos / frameCount / 1_000_000.0) : 0.0);
        report.addProperty("fenceWaitAvgMs",
            frameCount > 0 ? round2((double) fenceWaitTotalNanos / frameCount / 1_000_000.0) : 0.0);
        report.addProperty("renderOnlyClampedFrames", renderOnlyClamped);
    }

    /**
     * Terrain-path averages over the measured frames on which it ran. Absent when it never ran,
     * so "not measured" never reads as zeros. Shares are taken against render-only time.
     */
    private static void addTerrainSpike(JsonObject report) {
        if (terrainFrames <= 0L) return; // not measured — never emit zeros that read as real
        // This local double shadows the frames array inside the method, so every division below
        // runs in floating point even when the totals are longs.
        final double frames = terrainFrames;
        final JsonObject terrain = new JsonObject();
        terrain.addProperty("frames", terrainFrames);
        terrain.addProperty("drawsAvg", round1(terrainDrawsTotal / frames));
        terrain.addProperty("drawGroupsAvg", round1(terrainGroupsTotal / frames));
        // 1,200 draws over 300 groups report 4.0; with no groups the ratio is written as 0.0.
        terrain.addProperty("drawsPerGroup", terrainGroupsTotal > 0L
            ? round2((double) terrainDrawsTotal / terrainGroupsTotal) : 0.0);
        final JsonObject layers = new JsonObject();
        for (int i = 0; i < TERRAIN_LAYER_DRAWS.length; i++) {
            // Each layer average divides that layer's summed draws by the same terrain frame count
            // as the overall draw average.
            layers.addProperty(TerrainSpike.layerName(i), round1(TERRAIN_LAYER_DRAWS[i] / frames));
        }
        terrain.add("drawsAvgByLayer", layers);
        terrain.addProperty("sectionsVisibleAvg", round1(terrainSectionsVisibleTotal / frames));
        terrain.addProperty("sectionsDrawnAvg", round1(terrainSectionsDrawnTotal / frames));
        terrain.addProperty("prepareAvgMs", round2(terrainPrepareNanosTotal / frames / 1_000_000.0));
        terrain.addProperty("submitAvgMs", round2(terrainSubmitNanosTotal / frames / 1_000_000.0));
        terrain.addProperty("submitMaxMs", round2(terrainSubmitNanosMax / 1_000_000.0));
        terrain.addProperty("submitMaxTableCreates", terrainSubmitMaxTableCreates);
        // Submit alone, and prepare + submit, as a share of render-only time.
        terrain.addProperty("submitShareOfRenderPct", terrainRenderOnlyNanos > 0L
            ? round2(terrainSubmitNanosTotal * 100.0 / terrainRenderOnlyNanos) : 0.0);
        terrain.addProperty("terrainShareOfRenderPct", terrainRenderOnlyNanos > 0L
            ? round2((terrainPrepareNanosTotal + terrainSubmitNanosTotal) * 100.0 / terrainRenderOnlyNanos) : 0.0);
        report.add("terrainSpike", terrain);
    }

    /**
     * Multi-draw counters over the measured window. Emitted whenever the path counted any
     * frames; a fallback still reports its reason.
     */
    private static void addTerrainMultiDraw(JsonObject report) {
        // These counters come from TerrainMultiDraw's own window, which noteFrame reset on the
        // first measured frame. Zero frames means the path counted nothing and the block is left
        // out.
        final int frames = TerrainMultiDraw.windowFrames();
        if (frames <= 0) return;
        final JsonObject md = new JsonObject();
        final double f = frames;
        final long collapsed = TerrainMultiDraw.windowDrawsCollapsed();
        final long submitted = TerrainMultiDraw.windowIndicesSubmitted();
        final long noted = TerrainMultiDraw.windowIndicesNoted();
        md.addProperty("frames", frames);
        md.addProperty("engaged", TerrainMultiDraw.engaged());
        md.addProperty("multiDrawCallsAvg", round2(TerrainMultiDraw.windowMultiDrawCalls() / f));
        md.addProperty("drawsCollapsedAvg", round1(collapsed / f));
        md.addProperty("drawsFellBackAvg", round1(TerrainMultiDraw.windowDrawsFellBack() / f));
        md.addProperty("indicesNotedAvg", round1(noted / f));
        md.addProperty("indicesSubmittedAvg", round1(submitted / f));
        // Submitted indices as a share of noted indices; when nothing was noted the share is
        // written as 0.0.
        md.addProperty("indicesSubmittedSharePct",
            noted > 0L ? round2(100.0 * submitted / noted) : 0.0);
        md.addProperty("tableCreates", TerrainMultiDraw.windowTableCreates());
        md.addProperty("tableCreateTotalMs", round2(TerrainMultiDraw.windowTableCreateNanos() / 1_000_000.0));
        md.addProperty("tableCreateMaxMs", round2(TerrainMultiDraw.windowTableCreateMaxNanos() / 1_000_000.0));
        md.addProperty("tableBytesMax", TerrainMultiDraw.windowTableBytesMax());
        md.addProperty("scratchGrows", TerrainMultiDraw.windowScratchGrows());
        md.addProperty("uploadAvgMs", round2(TerrainMultiDraw.windowUploadNanos() / f / 1_000_000.0));
        md.addProperty("uploadMaxMs", round2(TerrainMultiDraw.windowUploadMaxNanos() / 1_000_000.0));
        final String reason = TerrainMultiDraw.unavailableReason();
        // The fallback reason is added only when it is non-null and non-empty, so its absence
        // reads as no fallback reported.
        if (reason != null && !reason.isEmpty()) md.addProperty("fallbackReason", reason);
        report.add("terrainMultiDraw", md);
    }

    /**
     * Chunk-churn phase breakdown over the measured window. Three independent sources — the
     * Sodium phases, our budgeted packet drain and vanilla's unbudgeted one — each written only
     * when it was engaged, so a missing key reads "not measured" instead of "measured zero".
     */
    private static void addChunkChurn(JsonObject report) {
        // Nothing is written unless the stats source reports itself engaged. Inside, each of the
        // three groups is gated on its own engaged flag.
        if (!ChunkChurnStats.engaged()) return;
        final JsonObject churn = new JsonObject();
        if (ChunkChurnStats.sodiumEngaged()) {
            churn.addProperty("cullBlockedCount", ChunkChurnStats.cullBlockedCount());
            churn.addProperty("cullBlockedTotalMs", round2(ChunkChurnStats.cullBlockedTotalNanos() / 1_000_000.0));
            churn.addProperty("cullBlockedMaxMs", round2(ChunkChurnStats.cullBlockedMaxNanos() / 1_000_000.0));
            churn.addProperty("chunkEventsTotalMs", round2(ChunkChurnStats.chunkEventsTotalNanos() / 1_000_000.0));
            churn.addProperty("chunkEventsMaxMs", round2(ChunkChurnStats.chunkEventsMaxNanos() / 1_000_000.0));
            churn.addProperty("chunkBuildsTotalMs", round2(ChunkChurnStats.chunkBuildsTotalNanos() / 1_000_000.0));
            churn.addProperty("chunkBuildsMaxMs", round2(ChunkChurnStats.chunkBuildsMaxNanos() / 1_000_000.0));
            churn.addProperty("submitCount", ChunkChurnStats.submitCount());
            churn.addProperty("submitMaxPerFrame", ChunkChurnStats.submitMaxPerFrame());
        }
        // The budgeted drain group and the vanilla drain group use separate keys, so a run shows
        // which of the two drains it measured.
        if (ChunkChurnStats.packetDrainEngaged()) {
            churn.addProperty("packetDrainTotalMs", round2(ChunkChurnStats.packetDrainTotalNanos() / 1_000_000.0));
            churn.addProperty("packetDrainMaxMs", round2(ChunkChurnStats.packetDrainMaxNanos() / 1_000_000.0));
            churn.addProperty("packetDrainMaxHandled", ChunkChurnStats.packetDrainMaxHandled());
            churn.addProperty("packetDrainCount", ChunkChurnStats.packetDrainCount());
            churn.addProperty("packetDrainDeferred", ChunkChurnStats.packetDrainDeferred());
            churn.addProperty("packetDrainForced", ChunkChurnStats.packetDrainForced());
        }
        if (ChunkChurnStats.packetDrainVanillaEngaged()) {
            churn.addProperty("packetDrainVanillaTotalMs",
                round2(ChunkChurnStats.packetDrainVanillaTotalNanos() / 1_000_000.0));
            churn.addProperty("packetDrainVanillaMaxMs",
                round2(ChunkChurnStats.packetDrainVanillaMaxNanos() / 1_000_000.0));
            churn.addProperty("packetDrainVanillaCount", ChunkChurnStats.packetDrainVanillaCount());
            churn.addProperty("packetDrainVanillaMaxQueued", ChunkChurnStats.packetDrainVanillaMaxQueued());
        }
        report.add("chunkChurn", churn);
    }

    /**
     * Rebuild-dedup and chunk-event counters. Emitted only when either lever is engaged, and
     * each group only when its side is engaged, the same rule addChunkChurn applies.
     */
    private static void addChunkCoalesce(JsonObject report) {
        // Same two-level gating as addChunkChurn: the block only when the source is engaged, each
        // group only when its own side is.
        if (!ChunkCoalesce.engaged()) return;
        final JsonObject co = new JsonObject();
        if (ChunkCoalesce.dedupEngaged()) {
            co.addProperty("requests", ChunkCoalesce.requests());
            co.addProperty("farRequests", ChunkCoalesce.farRequests());
            co.addProperty("coalesced", ChunkCoalesce.coalesced());
            co.addProperty("parked", ChunkCoalesce.parkedFirst());
            co.addProperty("released", ChunkCoalesce.released());
            co.addProperty("heldNow", ChunkCoalesce.heldNow());
            co.addProperty("maxHeld", ChunkCoalesce.maxHeld());
            co.addProperty("passedNear", ChunkCoalesce.passedNear());
            co.addProperty("passedImportant", ChunkCoalesce.passedImportant());
            co.addProperty("passedNoCamera", ChunkCoalesce.passedNoCamera());
            co.addProperty("overflow", ChunkCoalesce.overflow());
            co.addProperty("droppedOnReset", ChunkCoalesce.droppedOnReset());
            co.addProperty("windowMs", round2(ChunkCoalesce.windowMs()));
        }
        if (ChunkCoalesce.eventEngaged()) {
            co.addProperty("eventDrains", ChunkCoalesce.eventDrains());
            co.addProperty("eventQueuedTotal", ChunkCoalesce.eventQueuedTotal());
            co.addProperty("eventQueuedMax", ChunkCoalesce.eventQueuedMax());
            co.addProperty("eventProcessedMax", ChunkCoalesce.eventProcessedMax());
            co.addProperty("eventDeferredTotal", ChunkCoalesce.eventDeferredTotal());
            co.addProperty("eventBacklogMax", ChunkCoalesce.eventBacklogMax());
        }
        report.add("chunkCoalesce", co);
    }

    /**
     * Entity-cull counters over the measured window. Emitted when the culler is engaged or
     * counted any frames.
     */
    private static void addEntityCull(JsonObject report) {
        // Emitted when the culler is engaged now or when it counted frames in the window, so a
        // culler that counted during the run still reports after being switched off.
        if (!DorlavioEntityCull.engaged() && DorlavioEntityCull.windowFrames() == 0) return;
        final JsonObject cull = new JsonObject();
        final int frames = DorlavioEntityCull.windowFrames();
        final long checked = DorlavioEntityCull.windowChecked();
        final long culled = DorlavioEntityCull.windowCulled();
        cull.addProperty("frames", frames);
        cull.addProperty("checked", checked);
        cull.addProperty("culled", culled);
        // 150 culled of 600 checked gives 25.0; with no checks the share is written as 0.0.
        cull.addProperty("culledSharePct", checked > 0L ? round2(100.0 * culled / checked) : 0.0);
        cull.addProperty("culledPerFrameAvg", frames > 0 ? round2((double) culled / frames) : 0.0);
        cull.addProperty("culledMaxPerFrame", DorlavioEntityCull.windowCulledMaxPerFrame());
        // The worker-side cost of the occlusion pass.
        cull.addProperty("workerPassMaxMs", round2(DorlavioEntityCull.windowPassNanosMax() / 1_000_000.0));
        report.add("entityCull", cull);
    }

    /**
     * The fps-target governor, when it regulated this run. Absent otherwise — there is no
     * zero-filled variant.
     */
    private static void addAdaptive(JsonObject report) {
        // benchFinalize is called with the clock at report time before any figure below is read,
        // so every reading comes after it.
        if (!DorlavioAdaptive.engagedInWindow()) return;
        DorlavioAdaptive.benchFinalize(System.nanoTime());
        final JsonObject adaptive = new JsonObject();
        adaptive.addProperty("targetFps", DorlavioAdaptive.targetFps());
        adaptive.addProperty("finalRung", DorlavioAdaptive.rung());
        adaptive.addProperty("stepCount", DorlavioAdaptive.benchEventCount());
        if (DorlavioAdaptive.benchEventsDropped() > 0) {
            adaptive.addProperty("stepsDropped", DorlavioAdaptive.benchEventsDropped());
        }

        // Time spent on each rung over the measured window.
        final JsonObject perRung = new JsonObject();
        // One key per rung, from rung0 up to benchRungCount() - 1, with the time converted from
        // nanoseconds to milliseconds.
        for (int r = 0; r < DorlavioAdaptive.benchRungCount(); r++) {
            perRung.addProperty("rung" + r, round2(DorlavioAdaptive.benchRungNanos(r) / 1_000_000.0));
        }
        adaptive.add("msPerRung", perRung);

        final JsonArray steps = new JsonArray();
        for (int i = 0; i < DorlavioAdaptive.benchEventCount(); i++) {
            final JsonObject step = new JsonObject();
            step.addProperty("atMs", round2(DorlavioAdaptive.benchEventAtMs(i)));
            final int fromRung = DorlavioAdaptive.benchEventFrom(i);
            final int toRung = DorlavioAdaptive.benchEventTo(i);
            step.addProperty("fromRung", fromRung);
            step.addProperty("toRung", toRung);
            // Derived from the rung pair rather than stored.
            step.addProperty("direction", toRung > fromRung ? "down" : "up");
            step.addProperty("reason", DorlavioAdaptive.benchEventReason(i));
            step.addProperty("p95Ms", round2(DorlavioAdaptive.benchEventP95Ms(i)));
            step.addProperty("budgetMs", round2(DorlavioAdaptive.benchEventBudgetMs(i)));
            steps.add(step);
        }
        adaptive.add("steps", steps);
        report.add("adaptive", adaptive);
    }

    /** Distant Horizons probe readings, when the mod is present. */
    private static void addDistantHorizons(JsonObject report) {
        // The whole block is skipped when the probe reports that its target is not present.
        if (!DistantHorizonsProbe.present()) return;

        final JsonObject probe = new JsonObject();
        probe.addProperty("present", true);
        probe.addProperty("version", DistantHorizonsProbe.version());
        probe.addProperty("samples", DistantHorizonsProbe.samples());
        probe.addProperty("sampleErrors", DistantHorizonsProbe.sampleErrors());
        probe.addProperty("levels", DistantHorizonsProbe.levels());
        probe.addProperty("blockRenderDistanceDiameter", DistantHorizonsProbe.blockRenderDistanceDiameter());
        probe.addProperty("lodNodeCountAvg", round1(DistantHorizonsProbe.lodNodeCountAvg()));
        probe.addProperty("lodNodeCountMin", DistantHorizonsProbe.lodNodeCountMin());
        probe.addProperty("lodNodeCountMax", DistantHorizonsProbe.lodNodeCountMax());
        probe.addProperty("lodLeafNodeCountAvg", round1(DistantHorizonsProbe.lodLeafNodeCountAvg()));
        probe.addProperty("lodLeafNodeCountMin", DistantHorizonsProbe.lodLeafNodeCountMin());
        probe.addProperty("lodLeafNodeCountMax", DistantHorizonsProbe.lodLeafNodeCountMax());
        probe.addProperty("visibleBufferAvg", round1(DistantHorizonsProbe.visibleBufferAvg()));
        probe.addProperty("visibleBufferMin", DistantHorizonsProbe.visibleBufferMin());
        probe.addProperty("visibleBufferMax", DistantHorizonsProbe.visibleBufferMax());
        probe.addProperty("vboCountAvg", round1(DistantHorizonsProbe.vboCountAvg()));
        probe.addProperty("vboCountMin", DistantHorizonsProbe.vboCountMin());
        probe.addProperty("vboCountMax", DistantHorizonsProbe.vboCountMax());
        probe.addProperty("vboWalkTears", DistantHorizonsProbe.vboWalkTears());
        probe.addProperty("culledBufferAvg", round1(DistantHorizonsProbe.culledBufferAvg()));
        probe.addProperty("shadowVisibleBufferAvg", round1(DistantHorizonsProbe.shadowVisibleBufferAvg()));
        probe.addProperty("shadowCulledBufferAvg", round1(DistantHorizonsProbe.shadowCulledBufferAvg()));
        probe.addProperty("missingGenerationPosAvg", round1(DistantHorizonsProbe.missingGenerationPosAvg()));
        probe.addProperty("missingGenerationPosMax", DistantHorizonsProbe.missingGenerationPosMax());
        probe.addProperty("missingGenerationPosLast", DistantHorizonsProbe.missingGenerationPosLast());
        probe.addProperty("queuedGenerationPosAvg", round1(DistantHorizonsProbe.queuedGenerationPosAvg()));
        probe.addProperty("queuedGenerationPosMax", DistantHorizonsProbe.queuedGenerationPosMax());
        probe.addProperty("queuedGenerationPosLast", DistantHorizonsProbe.queuedGenerationPosLast());
        probe.addProperty("warmupSamples", DistantHorizonsProbe.warmupSamples());
        probe.addProperty("warmupMissingGenerationPosFirst", DistantHorizonsProbe.warmupMissingGenerationPosFirst());
        final String reason = DistantHorizonsProbe.unavailableReason();
        // Only a null reason is skipped here, unlike the multi-draw block, which also skips an
        // empty one.
        if (reason != null) probe.addProperty("unavailableReason", reason);
        report.add("distantHorizons", probe);
    }

    /** What the frames were drawn into: the fullscreen order, its result and the window size. */
    private static void addDisplay(JsonObject report, Minecraft mc) {
        final JsonObject display = new JsonObject();
        // {-1, -1} when the monitor mode cannot be read, and reported as such.
        final int[] mode = monitorMode(mc);
        display.addProperty("requested", FULLSCREEN);
        display.addProperty("attempts", fullscreenAttempts);
        // Re-checked at report time and false whenever fullscreen was not requested, so it can
        // differ from the state verified when the measured window opened.
        display.addProperty("achieved", FULLSCREEN && fullscreenSatisfied(mc));
        display.addProperty("widthAtMeasure", displayWidthAtMeasure);
        display.addProperty("heightAtMeasure", displayHeightAtMeasure);
        display.addProperty("widthAtReport", mc.getWindow().getWidth());
        display.addProperty("heightAtReport", mc.getWindow().getHeight());
        display.addProperty("fullscreenAtReport", mc.getWindow().isFullscreen());
        display.addProperty("monitorWidth", mode[0]);
        display.addProperty("monitorHeight", mode[1]);
        report.add("display", display);
    }

    /**
     * What the staged arena contained and how long it took to stage, so that runs which
     * staged different scenes can be told apart.
     */
    private static void addSceneStage(JsonObject report) {
        // Non-staged scenes get no sceneStage block at all.
        if (!STAGED_SCENE) return;
        final JsonObject stage = new JsonObject();
        stage.addProperty("arenaHalf", ARENA_HALF);
        stage.addProperty("arenaHeight", ARENA_HEIGHT);
        stage.addProperty("chunksInFootprint", sceneChunksInFootprint);
        stage.addProperty("chunksLoaded", sceneChunksLoaded);
        stage.addProperty("stagedTick", sceneStagedTick);
        // Counts from the earliest possible cut tick, 42: a cut on tick 60 reports 18, and a run
        // that never cut reports -1.
        stage.addProperty("waitedTicks", sceneStagedTick < 0 ? -1 : sceneStagedTick - SCENE_STAGE_EARLIEST_TICK);
        stage.addProperty("deadlineTick", stageDeadlineTick());
        stage.addProperty("arenaX", arenaX);
        stage.addProperty("arenaY", arenaY);
        stage.addProperty("arenaZ", arenaZ);
        stage.addProperty("blocksCleared", sceneBlocksCleared);
        stage.addProperty("blocksClearedFluid", sceneBlocksClearedFluid);
        stage.addProperty("residualNonAir", sceneResidualNonAir);
        stage.addProperty("residualFluid", sceneResidualFluid);
        stage.addProperty("timedOut", sceneStageTimedOut);
        report.add("sceneStage", stage);
    }

    /** Ends the run without a score: writes a report naming the reason and requests the quit. */
    private static void abortRun(Minecraft mc, String reason) {
        // A second abort, or an abort after finish, is ignored.
        if (reported) return;
        abortReason = reason;
        recording = false;
        // Setting reported before anything is written stops both frame callbacks and the normal
        // tick path at once.
        reported = true;
        DorlavioClient.LOGGER.error("DORLAVIO BENCH ABORTED: {}", reason);
        final JsonObject report = new JsonObject();
        // The abort report carries only identity, display and stage information, with the reason
        // under "aborted". No frame statistics are written, so an aborted run cannot be mistaken
        // for a scored one.
        report.addProperty("schema", 4);
        report.addProperty("label", LABEL);
        report.addProperty("world", WORLD);
        report.addProperty("scene", SCENE);
        report.addProperty("aborted", abortReason);
        addDisplay(report, mc);
        addSceneStage(report);
        try {
            // A failed write is only logged, and the quit request below still follows.
            Files.writeString(outFile(mc, ".json").toPath(),
                new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception e) {
            DorlavioClient.LOGGER.warn("bench abort report write failed: {}", e.toString());
        }
        // An aborted run always quits, even without -Ddorlavio.bench.quit, so an unattended A/B does
        // not sit in the world.
        quitRequested = true;
    }

    /** Frame-time percentile (sample must be sorted ascending). */
    private static long percentile(long[] sortedAscending, double p) {
        // The index is floor(n * p), clamped to the last element. With 1,000 samples, p = 0.99
        // picks index 990 and p = 0.999 picks index 999. The result is never below 1 ns, so the
        // 1e9 divisions in finish stay finite; an empty sample returns 1.
        if (sortedAscending.length == 0) return 1;
        final int idx = Math.min(sortedAscending.length - 1, (int) Math.floor(sortedAscending.length * p));
        return Math.max(1L, sortedAscending[idx]);
    }

    /** {@code 1e9 / mean(slowest 1% of frames)}. */
    private static double onePercentLowAvgFps(long[] sortedAscending) {
        if (sortedAscending.length == 0) return 0;
        // At least one frame is used. For 250 frames, ceil(2.5) = 3, so the result is 1e9 over the
        // mean of the three slowest frames in nanoseconds.
        final int worst = Math.max(1, (int) Math.ceil(sortedAscending.length * 0.01));
        long sum = 0;
        for (int i = sortedAscending.length - worst; i < sortedAscending.length; i++) {
            sum += sortedAscending[i];
        }
        return 1e9 / Math.max(1, sum / (double) worst);
    }

    /**
     * Time-integral 1%-low: the slowest frames that together cover 1% of the
     * measured wall time, {@code frames / their summed seconds}.
     */
    private static double onePercentLowIntegralFps(long[] sortedAscending) {
        if (sortedAscending.length == 0) return 0;
        // Walks from the slowest frame downward until the frames taken cover 1 % of the total
        // time. With 60 s total the budget is 0.6 s; if the slowest frames are 100 ms each, six of
        // them reach it, and 6 / 0.6 s gives 10 fps.
        double total = 0;
        for (long frameNanos : sortedAscending) total += frameNanos;
        final double budget = total * 0.01;
        double spent = 0;
        int count = 0;
        for (int i = sortedAscending.length - 1; i >= 0; i--) {
            spent += sortedAscending[i];
            count++;
            if (spent >= budget) break;
        }
        // The count includes the frame that crossed the budget, so the covered time can slightly
        // exceed 1 %.
        return spent <= 0 ? 0 : count / (spent / 1e9);
    }

    /**
     * CapFrameX stutter shares: frames slower than {@code 2.5 × average}, as
     * {@code [% of frames, % of time]}.
     */
    private static double[] stutterShares(long[] sortedAscending) {
        // The threshold is 2.5 times the mean. With a 10 ms mean only frames above 25 ms count,
        // and the two returned values are their share of the frame count and their share of the
        // summed time.
        if (sortedAscending.length == 0) return new double[] {0, 0};
        double total = 0;
        for (long frameNanos : sortedAscending) total += frameNanos;
        final double threshold = (total / sortedAscending.length) * 2.5;
        int slowFrames = 0;
        double slowTime = 0;
        for (long frameNanos : sortedAscending) {
            // Strictly greater, so a frame exactly at the threshold does not count as a stutter.
            if (frameNanos > threshold) {
                slowFrames++;
                slowTime += frameNanos;
            }
        }
        return new double[] {
            slowFrames * 100.0 / sortedAscending.length,
            slowTime * 100.0 / total
        };
    }

    private static double round1(double value) {
        // Rounds through Math.round on the scaled value, so 59.96 becomes 60.0.
        return Math.round(value * 10.0) / 10.0;
    }

    private static double round2(double value) {
        // Same scheme at two decimals: 0.125 scales to 12.5, which Math.round takes to 13, giving
        // 0.13.
        return Math.round(value * 100.0) / 100.0;
    }

    /** Monitor refresh rate for the report context, or -1 if it cannot be read. */
    private static int monitorRefreshHz(Window window) {
        // When WindowAccess reports GLFW as absent, the rate comes from WindowAccess and any
        // non-positive value becomes -1. Otherwise the monitor is asked through GLFW directly.
        if (!WindowAccess.glfwPresent()) {
            final int refresh = WindowAccess.refreshRate(window);
            return refresh > 0 ? refresh : -1;
        }
        return glfwMonitorRefreshHz(window.handle());
    }

    private static int glfwMonitorRefreshHz(long windowHandle) {
        try {
            long monitor = GLFW.glfwGetWindowMonitor(windowHandle);
            // A window that is not fullscreen has no monitor of its own, so the primary monitor is
            // asked instead. If that is also 0 there is nothing to ask, and -1 is returned.
            if (monitor == 0L) monitor = GLFW.glfwGetPrimaryMonitor();
            if (monitor == 0L) return -1;
            final GLFWVidMode mode = GLFW.glfwGetVideoMode(monitor);
            return mode == null ? -1 : mode.refreshRate();
        } catch (Throwable t) {
            // Any throwable, not only exceptions, is caught here, so a failed native call only
            // costs the refresh-rate field.
            return -1; // headless/early calls must not break a measurement
        }
    }

    // ------------------------------------------------------------------ tick

    private static void tick(Minecraft mc) {
        // Quit handling must come before the reported check, because finish and abortRun both set
        // reported before they set quitRequested.
        if (quitRequested) { quitTick(mc); return; }
        if (reported) return;

        // Every path inside this block ends the tick; the title-screen code below runs only while
        // no level and player exist.
        if (mc.level != null && mc.player != null) {
            inWorldTicks++;
            // First in-world tick only: the yaw base, the journey start and the measured window
            // are all fixed from this one moment.
            if (inWorldTicks == 1) {
                baseYaw = mc.player.getYRot();
                if (JOURNEY_SCENE) {
                    // Start on the world's spawn column, at journey height.
                    final var spawn = mc.level.getRespawnData().pos();
                    journeyStartX = spawn.getX() + 0.5;
                    journeyStartZ = spawn.getZ() + 0.5;
                    mc.player.connection.sendCommand(String.format(Locale.ROOT,
                        "tp @s %.1f %.1f %.1f", journeyStartX, JOURNEY_Y, journeyStartZ));
                } else {
                    journeyStartX = mc.player.getX();
                    journeyStartZ = mc.player.getZ();
                }
                // The warmup is timed on the wall clock, while staging, the staging abort and the
                // camera turn count ticks. If ticks run slower than 20 per second, the two
                // schedules shift against each other.
                measureStartNanos = System.nanoTime() + WARMUP_SECS * 1_000_000_000L;
                measureEndNanos = measureStartNanos + MEASURE_SECS * 1_000_000_000L;
                recording = true;
                DorlavioClient.LOGGER.info("Dorlavio bench: in world, warming up {}s", WARMUP_SECS);
            }
            // Fullscreen must be in effect before recording opens. The toggle applies
            // asynchronously, so re-request on a timer until the read-back agrees; the
            // measurement start below is the backstop.
            if (FULLSCREEN && !fullscreenAchieved) {
                // Re-read every tick until it comes back true, after which this whole block is
                // skipped.
                fullscreenAchieved = fullscreenSatisfied(mc);
                final boolean dueForRetry = fullscreenApplied
                    && fullscreenAttempts < FULLSCREEN_MAX_ATTEMPTS
                    && inWorldTicks >= fullscreenRequestTick + FULLSCREEN_VERIFY_TICKS;
                // The first request fires on the first in-world tick. A retry needs the previous
                // request to be at least FULLSCREEN_VERIFY_TICKS old and fewer than
                // FULLSCREEN_MAX_ATTEMPTS attempts so far.
                if (!fullscreenAchieved && (!fullscreenApplied || dueForRetry)) {
                    fullscreenApplied = true;
                    fullscreenAttempts++;
                    fullscreenRequestTick = inWorldTicks;
                    mc.options.fullscreen().set(true);
                    // The toggle is used only when the window does not already report fullscreen.
                    // A window that is fullscreen but undersized is left as it is, and the size
                    // check decides.
                    if (!mc.getWindow().isFullscreen()) {
                        WindowAccess.toggleFullscreen(mc.getWindow());
                    }
                    DorlavioClient.LOGGER.info("Dorlavio bench: fullscreen requested"
                            + " (attempt {}), window is {}x{} fullscreen={}",
                        fullscreenAttempts, mc.getWindow().getWidth(),
                        mc.getWindow().getHeight(), mc.getWindow().isFullscreen());
                }
            }
            // Open the measured window by clock: capture the window size and, when fullscreen
            // was ordered, refuse to measure a window that never became fullscreen.
            if (recording && !measureWindowOpened && System.nanoTime() >= measureStartNanos) {
                // Latched so the size capture and the fullscreen gate run once, on the first tick
                // at or past measureStartNanos. noteFrame uses the same start time, so frames
                // before this tick may already be recorded.
                measureWindowOpened = true;
                displayWidthAtMeasure = mc.getWindow().getWidth();
                displayHeightAtMeasure = mc.getWindow().getHeight();
                if (FULLSCREEN) {
                    // Re-checked now instead of trusting the earlier flag, so a window that
                    // reached fullscreen and then dropped out of it is still refused.
                    fullscreenAchieved = fullscreenSatisfied(mc);
                    if (!fullscreenAchieved) {
                        final int[] mode = monitorMode(mc);
                        abortRun(mc, String.format(Locale.ROOT,
                            "fullscreen was ordered and never took: window %dx%d"
                                + " fullscreen=%b after %d attempt(s), monitor mode %dx%d."
                                + " Published numbers run fullscreen; a windowed run"
                                + " is a different workload, not a slower one.",
                            displayWidthAtMeasure, displayHeightAtMeasure,
                            mc.getWindow().isFullscreen(), fullscreenAttempts,
                            mode[0], mode[1]));
                        // Returns before sampling, staging and camera work, because the run has
                        // ended and reported is already set.
                        return;
                    }
                    DorlavioClient.LOGGER.info("Dorlavio bench: fullscreen VERIFIED at {}x{} after {} attempt(s)",
                        displayWidthAtMeasure, displayHeightAtMeasure, fullscreenAttempts);
                }
            }
            // The probe is sampled every in-world tick, and the flag tells it whether this tick
            // falls inside the measured window, which keeps warmup samples apart from measured
            // ones.
            final long dhNow = System.nanoTime();
            DistantHorizonsProbe.sample(
                recording && dhNow >= measureStartNanos && dhNow < measureEndNanos);
            // Staging runs before the camera paths, so the occluded scene is staged and then
            // pinned on the same tick.
            if (STAGED_SCENE) stageScene(mc);
            // The journey and occluded scenes take over the player every tick and skip the yaw
            // rotation below.
            if (JOURNEY_SCENE) { journeyTick(mc); return; }
            if (OCCLUDED_SCENE) { occludedTick(mc); return; }
            // Constant yaw velocity over the measured window: two full turns.
            final int measTicks = MEASURE_SECS * 20;
            // Ticks elapsed since the warmup ended, assuming 20 ticks per second; negative during
            // the warmup, when the yaw is not touched.
            final int sinceWarm = inWorldTicks - WARMUP_SECS * 20;
            if (sinceWarm >= 0 && measTicks > 0) {
                // With 60 s measured, 600 ticks after the warmup give frac 0.5 and a yaw of base +
                // 360. frac is capped at 1, so past the window the view holds at base + 720.
                final float frac = Math.min(1.0f, (float) sinceWarm / measTicks);
                mc.player.setYRot(baseYaw + 720.0f * frac);
            }
            return;
        }

        // Title screen: after MENU_SETTLE_TICKS, create or open the bench world.
        if (!worldRequested && ++menuTicks >= MENU_SETTLE_TICKS) {
            // Only in this branch does menuTicks advance, and the pre-increment means the world is
            // requested on the sixtieth such tick.
            worldRequested = true;
            // Turning off pause on lost focus keeps an unattended run from pausing when the window
            // loses focus.
            mc.options.pauseOnLostFocus = false;
            // Whether the world exists is judged only by level.dat under saves, so a save folder
            // without one is treated as absent and a fresh world of the same name is created.
            final boolean exists = new File(mc.gameDirectory, "saves/" + WORLD + "/level.dat").exists();
            DorlavioClient.LOGGER.info("Dorlavio bench: {} world '{}'", exists ? "opening" : "creating", WORLD);
            if (exists) {
                // Opening an existing save uses its stored settings and seed, not the creation
                // settings below.
                mc.createWorldOpenFlows().openWorld(WORLD, () -> {});
            } else {
                // Commands must be allowed, because the gamerules, scene staging and the journey
                // teleport are all sent as commands. Creative mode is what lets journeyTick switch
                // flight on.
                final LevelSettings settings = new LevelSettings(
                    WORLD,
                    GameType.CREATIVE,
                    new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false),
                    true, // allow commands (cheats)
                    WorldDataConfiguration.DEFAULT);
                // Structures are generated and the bonus chest is not, for every fresh creation.
                final WorldOptions options =
                    new WorldOptions(SEED, /* generateStructures */ true, /* bonusChest */ false);
                // Dimensions come from the normal world preset looked up in the registry, so
                // together with the fixed seed every fresh creation generates the same terrain.
                mc.createWorldOpenFlows().createFreshLevel(WORLD, settings, options,
                    provider -> provider
                        .lookupOrThrow(Registries.WORLD_PRESET)
                        .getOrThrow(WorldPresets.NORMAL)
                        .value()
                        .createWorldDimensions(),
                    new TitleScreen());
            }
        }
    }

    /**
     * Stands up a staged load during the warmup: prep commands at {@link #SCENE_WIPE_TICK},
     * the arena cut once its footprint is loaded, then the summons at
     * {@link #SCENE_COMMANDS_PER_TICK} per tick. The arena is counted again
     * {@link #SCENE_VERIFY_DELAY_TICKS} ticks after the cut, and a scene still summoning
     * when the measured window opens aborts the run.
     */
    private static void stageScene(Minecraft mc) {
        // Prep and queue building happen on exactly tick 40. The method then returns, and the
        // check below keeps the cut from being attempted before tick 42.
        if (inWorldTicks == SCENE_WIPE_TICK) {
            for (String cmd : SCENE_PREP) mc.player.connection.sendCommand(cmd);
            // The queue is built once here and drained after the cut; which builder runs depends
            // only on whether the occluded scene is active.
            sceneQueue = OCCLUDED_SCENE ? occludedCommands() : sceneCommands();
            DorlavioClient.LOGGER.info("Dorlavio bench: {} scene \u2014 wiping, {} summons queued",
                SCENE, sceneQueue.size());
            return;
        }
        if (inWorldTicks < SCENE_STAGE_EARLIEST_TICK) return;

        // Until the cut has happened every call is a footprint check, so the verify and summon
        // steps below cannot run before the arena exists.
        if (sceneStagedTick < 0) {
            awaitFootprintThenStage(mc);
            return;
        }

        // The verification count runs on exactly the cut tick plus 20. It reads the client's copy
        // of the world, so it sees the fill only once those changes have reached the client.
        if (inWorldTicks == sceneStagedTick + SCENE_VERIFY_DELAY_TICKS) {
            final int[] after = countArenaNonAir(mc);
            sceneResidualNonAir = after[0];
            sceneResidualFluid = after[1];
            DorlavioClient.LOGGER.info(
                "Dorlavio bench: arena verified {} ticks after the cut \u2014 {} non-air blocks left"
                    + " inside it ({} of them fluid; the rest is the stage's own wall)",
                SCENE_VERIFY_DELAY_TICKS, sceneResidualNonAir, sceneResidualFluid);
        }

        // Summons begin four ticks after the cut. The null check covers both a queue that has been
        // fully sent and one that was never built.
        if (inWorldTicks < sceneStagedTick + SCENE_SPAWN_DELAY_TICKS || sceneQueue == null) return;

        // At eight per tick, the hard scene's 300 summons (120 + 60 + 80 + 40) need 38 ticks and
        // the armored scene's 360 need 45.
        for (int i = 0; i < SCENE_COMMANDS_PER_TICK && sceneCursor < sceneQueue.size(); i++) {
            mc.player.connection.sendCommand(sceneQueue.get(sceneCursor++));
        }
        // Checked right after sending, so the tick that sends the last command also logs and runs
        // the warmup gate.
        if (sceneCursor >= sceneQueue.size()) {
            final int staged = sceneQueue.size();
            sceneQueue = null;
            DorlavioClient.LOGGER.info(
                "Dorlavio bench: {} scene staged \u2014 {} entities ({} zombies, {} stands, {} drops,"
                    + " {} frames) by tick {} of {} warmup ticks",
                SCENE, staged, SCENE_ZOMBIES, SCENE_ARMOR_STANDS, SCENE_ITEMS, SCENE_FRAMES,
                inWorldTicks, WARMUP_SECS * 20);
            // Integer division: 300 staged gives 75 visible and 225 hidden, which matches
            // occludedCommands' per-kind quarters of 30 + 15 + 20 + 10.
            if (OCCLUDED_SCENE) {
                DorlavioClient.LOGGER.info(
                    "Dorlavio bench: occluded scene \u2014 {} of {} entities stand in the doorway's line"
                        + " of sight, the other {} are behind stone",
                    staged / OCCLUDED_VISIBLE_EVERY, staged,
                    staged - staged / OCCLUDED_VISIBLE_EVERY);
            }
            // A scene that was still summoning while the clock ran is not the
            // scene this run names.
            if (inWorldTicks >= WARMUP_SECS * 20) {
                // The gate is checked only on the tick the queue empties. With a 20 s warmup the
                // limit is tick 400, and finishing on or after it aborts the run.
                abortRun(mc, String.format(Locale.ROOT,
                    "the %s scene was still summoning inside the measured window (finished at"
                        + " tick %d of %d warmup ticks) \u2014 raise -Ddorlavio.bench.warmup",
                    SCENE, inWorldTicks, WARMUP_SECS * 20));
            }
        }
    }

    /**
     * Cuts the arena once every chunk of its footprint is loaded on the client, since /fill
     * only touches loaded chunks. If the footprint is still incomplete at
     * {@link #stageDeadlineTick()}, the run aborts.
     */
    private static void awaitFootprintThenStage(Minecraft mc) {
        // noteFootprint refreshes the chunk counts on every waiting tick, so the report keeps the
        // last state seen.
        final int missing = noteFootprint(mc);
        if (missing > 0) {
            // The deadline comes from stageDeadlineTick. With a 20 s warmup it is 400 - 120 = 280,
            // so a footprint still incomplete on tick 280 ends the run.
            if (inWorldTicks >= stageDeadlineTick()) {
                sceneStageTimedOut = true;
                abortRun(mc, String.format(Locale.ROOT,
                    "the %s scene's footprint never finished loading \u2014 %d of %d chunks around the"
                        + " player were still missing at tick %d (deadline %d of %d warmup ticks)."
                        + " /fill only touches loaded chunks, so cutting the arena now would stage a"
                        + " fraction of the scene and measure it as if it were the whole one.",
                    SCENE, missing, sceneChunksInFootprint, inWorldTicks, stageDeadlineTick(),
                    WARMUP_SECS * 20));
            }
            return;
        }

        // Counted before the commands are sent, so the numbers describe what the fill is about to
        // clear.
        final int[] before = countArenaNonAir(mc);
        sceneBlocksCleared = before[0];
        sceneBlocksClearedFluid = before[1];
        // The occluded scene adds its two walls and doorways to the same wipe and air fill as the
        // other staged scenes.
        final String[] stage = OCCLUDED_SCENE ? OCCLUDED_STAGE : SCENE_STAGE;
        for (String cmd : stage) mc.player.connection.sendCommand(cmd);
        final BlockPos caret = mc.player.blockPosition();
        arenaX = caret.getX();
        arenaY = caret.getY();
        arenaZ = caret.getZ();
        // Setting this ends the waiting phase; from the next call on, stageScene moves to
        // verification and summons.
        sceneStagedTick = inWorldTicks;
        DorlavioClient.LOGGER.info(
            "Dorlavio bench: {} scene arena cut at tick {} after {} ticks of waiting \u2014 around"
                + " x={} y={} z={}, {} chunks loaded, {} non-air blocks cleared ({} of them fluid)",
            SCENE, inWorldTicks, inWorldTicks - SCENE_STAGE_EARLIEST_TICK,
            arenaX, arenaY, arenaZ, sceneChunksInFootprint,
            sceneBlocksCleared, sceneBlocksClearedFluid);
    }

    /**
     * Last tick the arena cut may wait for its footprint: the warmup end minus
     * {@link #SCENE_STAGE_RESERVE_TICKS}, but never before the first cut tick plus the
     * verification delay.
     */
    private static int stageDeadlineTick() {
        // With a 20 s warmup this is max(62, 280) = 280. With a 5 s warmup it is max(62, -20) =
        // 62, the floor that still leaves the earliest cut time for its verification delay.
        return Math.max(SCENE_STAGE_EARLIEST_TICK + SCENE_VERIFY_DELAY_TICKS,
            WARMUP_SECS * 20 - SCENE_STAGE_RESERVE_TICKS);
    }

    /**
     * Counts the client chunks covering the arena footprint around the player and how many of
     * them are loaded; returns the number still missing.
     */
    private static int noteFootprint(Minecraft mc) {
        final BlockPos caret = mc.player.blockPosition();
        int total = 0;
        int loaded = 0;
        // Chunk indices come from an arithmetic shift by 4, which floors negatives correctly. A
        // player at x 5 spans x -15 to 25, chunks -1 to 1, three columns; at x 0 the span -20 to
        // 20 covers chunks -2 to 1, four columns.
        for (int cx = (caret.getX() - ARENA_HALF) >> 4; cx <= (caret.getX() + ARENA_HALF) >> 4; cx++) {
            for (int cz = (caret.getZ() - ARENA_HALF) >> 4; cz <= (caret.getZ() + ARENA_HALF) >> 4; cz++) {
                total++;
                // getChunkNow returns null for a chunk the client does not hold, and that counts
                // the chunk as missing.
                if (mc.level.getChunkSource().getChunkNow(cx, cz) != null) loaded++;
            }
        }
        sceneChunksInFootprint = total;
        sceneChunksLoaded = loaded;
        return total - loaded;
    }

    /** {@code [non-air, fluid]} block counts over the arena volume, as the client sees it. */
    private static int[] countArenaNonAir(Minecraft mc) {
        // Walks the same 41 by 41 by 9 box that arenaFill clears, relative to the player's current
        // block position. A block with a non-empty fluid state, waterlogged ones included, counts
        // as both non-air and fluid.
        final BlockPos caret = mc.player.blockPosition();
        // One mutable position is reused, so the 15,129-step loop allocates nothing per block.
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int total = 0;
        int fluid = 0;
        for (int dx = -ARENA_HALF; dx <= ARENA_HALF; dx++)
            for (int dz = -ARENA_HALF; dz <= ARENA_HALF; dz++)
                for (int dy = 0; dy <= ARENA_HEIGHT; dy++) {
                    p.set(caret.getX() + dx, caret.getY() + dy, caret.getZ() + dz);
                    final BlockState state = mc.level.getBlockState(p);
                    if (!state.isAir()) {
                        total++;
                        if (!state.getFluidState().isEmpty()) fluid++;
                    }
                }
        return new int[] {total, fluid};
    }

    /**
     * {@code [width, height]} of the current video mode of the window's monitor;
     * {@code -1,-1} when there is no monitor to ask.
     */
    private static int[] monitorMode(Minecraft mc) {
        // Any exception from the monitor lookup, or a null mode, yields {-1, -1}, and callers read
        // a negative width as no monitor to compare against.
        try {
            final VideoMode mode = MonitorGeometry.currentMode(mc.getWindow().findBestMonitor());
            return mode == null ? new int[] {-1, -1}
                : new int[] {mode.getWidth(), mode.getHeight()};
        } catch (Exception probeFailed) {
            return new int[] {-1, -1};
        }
    }

    /**
     * Whether the window is fullscreen at monitor resolution. A monitor that cannot be read
     * satisfies the check.
     */
    private static boolean fullscreenSatisfied(Minecraft mc) {
        final Window window = mc.getWindow();
        if (!window.isFullscreen()) return false;
        final int[] mode = monitorMode(mc);
        // A negative width means the mode could not be read, and the check passes on the window's
        // fullscreen flag alone.
        if (mode[0] < 0) return true;
        // One pixel of height is tolerated.
        return window.getWidth() >= mode[0] && window.getHeight() >= mode[1] - 1;
    }

    /**
     * In the armored scene each zombie takes the set at its index modulo three, so consecutive
     * zombies cycle iron, diamond and gold. The fifth entry of each set is the main-hand item.
     */
    private static final String[][] ARMOR_SETS = {
        {"iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots", "iron_sword"},
        {"diamond_helmet", "diamond_chestplate", "diamond_leggings", "diamond_boots", "diamond_axe"},
        {"golden_helmet", "golden_chestplate", "golden_leggings", "golden_boots", "golden_sword"}
    };

    /** Summons of the hard and armored scenes: zombie rings, armor stands, drops and item frames. */
    private static List<String> sceneCommands() {
        // The capacity is sized to the exact command count, one command per entity.
        final List<String> out = new ArrayList<>(SCENE_ZOMBIES + SCENE_ARMOR_STANDS + SCENE_ITEMS + SCENE_FRAMES);
        for (int i = 0; i < SCENE_ZOMBIES; i++) {
            // The first half forms an inner ring of radius 9 at 6-degree steps. The second half
            // forms an outer ring of radius 15 shifted by 3 degrees, so each outer zombie sits
            // between two inner ones.
            final boolean inner = i < SCENE_ZOMBIES / 2;
            final String position = ring(inner ? 9.0 : 15.0, i * 6.0 + (inner ? 0.0 : 3.0), 0.5);
            final String equipment;
            if (ARMORED_SCENE) {
                final String[] set = ARMOR_SETS[i % ARMOR_SETS.length];
                equipment = "equipment:{head:{id:\"minecraft:" + set[0] + "\",count:1},chest:{id:\"minecraft:" + set[1]
                    + "\",count:1},legs:{id:\"minecraft:" + set[2] + "\",count:1},feet:{id:\"minecraft:" + set[3]
                    + "\",count:1},mainhand:{id:\"minecraft:" + set[4]
                    + "\",count:1},offhand:{id:\"minecraft:shield\",count:1}}";
            } else {
                equipment = "equipment:{head:{id:\"minecraft:golden_helmet\",count:1},mainhand:{id:\"minecraft:iron_sword\",count:1}}";
            }
            // NoAI, NoGravity and Invulnerable keep each zombie where it was summoned and alive
            // for the whole run, so the entity load stays the same from frame to frame.
            out.add("summon minecraft:zombie " + position
                + " {NoAI:1b,PersistenceRequired:1b,Invulnerable:1b,Silent:1b,NoGravity:1b," + equipment + "}");
        }
        for (int i = 0; i < SCENE_ARMOR_STANDS; i++) {
            // Armor stands sit at radius 12, between the two zombie rings, offset 1.5 degrees from
            // the inner ring.
            out.add("summon minecraft:armor_stand " + ring(12.0, i * 6.0 + 1.5, 0.5)
                + " {ShowArms:1b,NoGravity:1b,Invulnerable:1b,Silent:1b,equipment:{mainhand:{id:\"minecraft:diamond_sword\",count:1},offhand:{id:\"minecraft:shield\",count:1},head:{id:\"minecraft:carved_pumpkin\",count:1}}}");
        }
        final String[] drops = ARMORED_SCENE
            ? new String[] {"minecraft:diamond", "minecraft:redstone", "minecraft:iron_ingot",
                "minecraft:golden_apple", "minecraft:emerald", "minecraft:gold_ingot", "minecraft:lapis_lazuli",
                "minecraft:quartz"}
            : new String[] {"minecraft:diamond", "minecraft:redstone", "minecraft:iron_ingot",
                "minecraft:golden_apple"};
        // Drops alternate between radius 7 and radius 18 by index parity. Eighty drops at 4.5
        // degrees and 120 at 3 degrees both span the full 360 degrees.
        final double dropStep = ARMORED_SCENE ? 3.0 : 4.5;
        for (int i = 0; i < SCENE_ITEMS; i++) {
            // Age -32768 keeps an item from ever despawning and PickupDelay 32767 blocks pickup,
            // so the drops neither vanish nor end up in the player's inventory.
            out.add("summon minecraft:item " + ring(i % 2 == 0 ? 7.0 : 18.0, i * dropStep, 1.0)
                + " {NoGravity:1b,Invulnerable:1b,Age:-32768s,PickupDelay:32767s,Item:{id:\""
                + drops[i % drops.length] + "\",count:64}}");
        }
        final String[] framed = ARMORED_SCENE
            ? new String[] {"minecraft:golden_apple", "minecraft:diamond_sword", "minecraft:shield",
                "minecraft:redstone", "minecraft:bow", "minecraft:netherite_pickaxe", "minecraft:trident",
                "minecraft:elytra"}
            : new String[] {"minecraft:golden_apple", "minecraft:diamond_sword", "minecraft:shield",
                "minecraft:redstone"};
        for (int i = 0; i < SCENE_FRAMES; i++) {
            // Ten frames per row at x -5 to 4, with rows from y 1 upward, hung at z 19 just in
            // front of the stone wall at z 20. Facing 2 turns them north, back toward the player,
            // and ItemRotation cycles through its eight values.
            out.add("summon minecraft:item_frame ~" + (i % 10 - 5) + " ~" + (i / 10 + 1)
                + " ~19 {Facing:2b,Fixed:1b,Invulnerable:1b,ItemRotation:" + i % 8 + "b,Item:{id:\""
                + framed[i % framed.length] + "\",count:1}}");
        }
        return out;
    }

    /**
     * Summons of the occluded scene: the first quarter of each kind goes into the doorway's
     * line of sight, the rest behind the walls.
     */
    private static List<String> occludedCommands() {
        final List<String> out = new ArrayList<>(SCENE_ZOMBIES + SCENE_ARMOR_STANDS + SCENE_ITEMS + SCENE_FRAMES);
        // Both counters run across all four kinds, so each entity takes the next free slot.
        // Exactly 75 visible entities meet 75 lane slots (5 x 5 x 3), and 225 hidden ones fit
        // within 256 hidden slots, so no two entities share a position.
        int lane = 0;
        int hidden = 0;
        for (int i = 0; i < SCENE_ZOMBIES; i++) {
            // The first quarter of each kind goes to lanes: 30 zombies, 15 stands and 20 drops,
            // followed by the 10 visible frames handled separately below.
            final String position = i < SCENE_ZOMBIES / OCCLUDED_VISIBLE_EVERY ? lanePos(lane++) : hiddenPos(hidden++);
            out.add("summon minecraft:zombie " + position
                + " {NoAI:1b,PersistenceRequired:1b,Invulnerable:1b,Silent:1b,NoGravity:1b,equipment:{head:{id:\"minecraft:golden_helmet\",count:1},mainhand:{id:\"minecraft:iron_sword\",count:1}}}");
        }
        for (int i = 0; i < SCENE_ARMOR_STANDS; i++) {
            final String position = i < SCENE_ARMOR_STANDS / OCCLUDED_VISIBLE_EVERY ? lanePos(lane++) : hiddenPos(hidden++);
            out.add("summon minecraft:armor_stand " + position
                + " {ShowArms:1b,NoGravity:1b,Invulnerable:1b,Silent:1b,equipment:{mainhand:{id:\"minecraft:diamond_sword\",count:1},offhand:{id:\"minecraft:shield\",count:1},head:{id:\"minecraft:carved_pumpkin\",count:1}}}");
        }
        final String[] drops = {"minecraft:diamond", "minecraft:redstone", "minecraft:iron_ingot", "minecraft:golden_apple"};
        for (int i = 0; i < SCENE_ITEMS; i++) {
            final String position = i < SCENE_ITEMS / OCCLUDED_VISIBLE_EVERY ? lanePos(lane++) : hiddenPos(hidden++);
            out.add("summon minecraft:item " + position
                + " {NoGravity:1b,Invulnerable:1b,Age:-32768s,PickupDelay:32767s,Item:{id:\""
                + drops[i % drops.length] + "\",count:64}}");
        }
        final String[] framed = {"minecraft:golden_apple", "minecraft:diamond_sword", "minecraft:shield",
            "minecraft:redstone"};
        // Visible frames are placed on a grid of their own instead of lane slots: 40 / 4 = 10.
        final int visibleFrames = SCENE_FRAMES / OCCLUDED_VISIBLE_EVERY;
        for (int i = 0; i < SCENE_FRAMES; i++) {
            // Even indices hang on the left (-x), odd ones on the right, so frames come in
            // mirrored pairs.
            final int side = i % 2 == 0 ? -1 : 1;
            final int x;
            final int y;
            final int z;
            // The ten visible frames pair up by side, with k from 0 to 4. k 0 to 2 hang at x ±3
            // and heights 0, 2 and 4; k 3 and 4 hang at x ±5 and heights 1 and 3, all at z 6, just
            // in front of the near wall at 7.
            if (i < visibleFrames) {
                // On the camera side of the near wall.
                final int k = i / 2;
                x = side * (k < 3 ? 3 : 5);
                y = k < 3 ? 2 * k : 2 * (k - 3) + 1;
                z = 6;
            } else {
                // Between the walls, beside the doorway.
                final int k = (i - visibleFrames) / 2;
                x = side * (7 + k % 5);
                y = 1 + 2 * (k / 5);
                z = 13;
            }
            out.add("summon minecraft:item_frame ~" + x + " ~" + y + " ~" + z
                + " {Facing:2b,Fixed:1b,Invulnerable:1b,ItemRotation:" + i % 8 + "b,Item:{id:\""
                + framed[i % framed.length] + "\",count:1}}");
        }
        return out;
    }

    /**
     * Reads the slot as a mixed-radix number: depth changes fastest, then x fraction, then height.
     * Slot 7 gives depth index 2 (10.6), x index 1 (-0.075) and height index 0, an offset of about
     * -0.8 across, 0.5 up and 10.6 deep.
     */
    private static String lanePos(int slot) {
        final double z = OCCLUDED_LANE_Z[slot % OCCLUDED_LANE_Z.length];
        final double x = OCCLUDED_LANE_X[slot / OCCLUDED_LANE_Z.length % OCCLUDED_LANE_X.length];
        final double y = OCCLUDED_LANE_Y[slot / (OCCLUDED_LANE_Z.length * OCCLUDED_LANE_X.length) % OCCLUDED_LANE_Y.length];
        return offset(x * z, y, z);
    }

    /**
     * Same decomposition over 8 depths, 8 fractions and 4 heights, 256 slots. Slot 9 gives depth
     * 10.0 and fraction -0.75, which puts the entity 7.5 blocks to the side.
     */
    private static String hiddenPos(int slot) {
        final double z = OCCLUDED_HIDDEN_Z[slot % OCCLUDED_HIDDEN_Z.length];
        final double x = OCCLUDED_HIDDEN_X[slot / OCCLUDED_HIDDEN_Z.length % OCCLUDED_HIDDEN_X.length];
        final double y = OCCLUDED_HIDDEN_Y[slot / (OCCLUDED_HIDDEN_Z.length * OCCLUDED_HIDDEN_X.length)
            % OCCLUDED_HIDDEN_Y.length];
        return offset(x * z, y, z);
    }

    private static String offset(double x, double y, double z) {
        // Locale.ROOT keeps the decimal separator a dot, which the command parser expects; a comma
        // locale would garble every coordinate.
        return String.format(Locale.ROOT, "~%.2f ~%.2f ~%.2f", x, y, z);
    }

    /** Pins the camera facing the doorway. */
    private static void occludedTick(Minecraft mc) {
        // Reapplied every tick so the view cannot drift. Yaw 0 faces +Z toward the walls and pitch
        // 0 keeps the view level with the doorways.
        mc.player.setYRot(OCCLUDED_YAW);
        mc.player.setYHeadRot(OCCLUDED_YAW);
        mc.player.setXRot(0f);
    }

    /** Places the player on the journey line for this tick, in flight. */
    private static void journeyTick(Minecraft mc) {
        final Abilities abilities = mc.player.getAbilities();
        // Flight is switched on once and kept on, so gravity cannot pull the player below the
        // fixed height between ticks.
        if (!abilities.flying) {
            abilities.flying = true;
        }
        // Clearing velocity and snapping the position every tick makes the path a pure function of
        // inWorldTicks. At 1.6 blocks per tick, tick 100 is 160 blocks past the start along +Z.
        mc.player.setDeltaMovement(Vec3.ZERO);
        final double z = journeyStartZ + JOURNEY_SPEED * inWorldTicks;
        // Yaw 0 faces +Z, the direction of travel, and the pitch stays at JOURNEY_PITCH for the
        // whole flight.
        mc.player.snapTo(journeyStartX, JOURNEY_Y, z, 0f, JOURNEY_PITCH);
    }

    /** Relative position on a circle around the player. */
    private static String ring(double radius, double degrees, double y) {
        // Angles are measured from +X toward +Z: 90 degrees at radius 9 yields "~0.00 ~y ~9.00".
        final double radians = Math.toRadians(degrees);
        return String.format(Locale.ROOT, "~%.2f ~%.2f ~%.2f",
            radius * Math.cos(radians), y, radius * Math.sin(radians));
    }

    /** Leaves the world (saving), then stops the game; gives up after {@link #QUIT_GIVE_UP_TICKS}. */
    private static void quitTick(Minecraft mc) {
        // The give-up counter runs first, so a disconnect that never finishes still ends in a
        // stop.
        if (++quitTicks > QUIT_GIVE_UP_TICKS) {
            DorlavioClient.LOGGER.warn("Dorlavio bench: world did not unload in time \u2014 stopping anyway");
            mc.stop();
            return;
        }
        // While a level exists, the game disconnects once and then waits for the level to go. The
        // first tick that finds no level stops the game.
        if (mc.level != null) {
            if (leaving) return;
            leaving = true;
            DorlavioClient.LOGGER.info("Dorlavio bench: leaving the world (saving)");
            try {
                mc.disconnectWithSavingScreen();
            } catch (Throwable t) {
                DorlavioClient.LOGGER.warn("Dorlavio bench: clean disconnect failed ({}) \u2014 stopping", t.toString());
                // If the saving disconnect throws, the game is stopped directly instead of being
                // left in the world.
                mc.stop();
            }
            return;
        }
        DorlavioClient.LOGGER.info("Dorlavio bench: shutting down");
        mc.stop();
    }

    /** Output file: the prefix as given if absolute, otherwise inside the game directory. */
    private static File outFile(Minecraft mc, String suffix) {
        // With the default stem the files are dorlavio-bench.json and dorlavio-bench-frames.csv in
        // the game directory; an absolute stem writes exactly there.
        final File direct = new File(OUT_PREFIX + suffix);
        return direct.isAbsolute() ? direct : new File(mc.gameDirectory, OUT_PREFIX + suffix);
    }

    /** Writes the report and the frame CSV at the end of the measured window. */
    private static void finish(Minecraft mc) {
        if (reported) return;
        // Latched before any work, so a re-entrant call, or an abort during report building,
        // cannot produce a second report.
        reported = true;
        // This sorted copy feeds every percentile, low and stutter figure below, while the CSV
        // keeps the recording order.
        final long[] sorted = Arrays.copyOf(frames, frameCount);
        Arrays.sort(sorted);
        // avgFps divides frames by their own summed duration, not by the nominal window length, so
        // frames dropped as warmup or beyond array capacity do not dilute it.
        final double totalSec = Arrays.stream(sorted).sum() / 1e9;
        // The CSV is written first so its file name, or "" on failure, can be put into the report.
        final String framesFile = writeFrames(mc);
        final JsonObject report = new JsonObject();
        report.addProperty("schema", 4);
        report.addProperty("label", LABEL);
        report.add("context", context(mc));
        addDisplay(report, mc);
        report.addProperty("framesFile", framesFile);
        report.addProperty("world", WORLD);
        report.addProperty("scene", SCENE);
        addSceneStage(report);
        report.addProperty("shadersActive", IrisCompat.shadersActive());
        report.addProperty("seed", SEED);
        report.addProperty("warmupSecs", WARMUP_SECS);
        report.addProperty("measureSecs", MEASURE_SECS);
        report.addProperty("frames", frameCount);
        report.addProperty("avgFps", round1(frameCount / totalSec));
        report.addProperty("p50FrameMs", round2(percentile(sorted, 0.5) / 1_000_000.0));
        report.addProperty("p99FrameMs", round2(percentile(sorted, 0.99) / 1_000_000.0));
        report.addProperty("p999FrameMs", round2(percentile(sorted, 0.999) / 1_000_000.0));
        // These two invert single percentile frames: a 99th-percentile frame of 12.5 ms gives 80.0
        // fps.
        report.addProperty("p1Fps", round1(1e9 / percentile(sorted, 0.99)));
        report.addProperty("pointOnePercentLowFps", round1(1e9 / percentile(sorted, 0.999)));
        report.addProperty("onePercentLowAvgFps", round1(onePercentLowAvgFps(sorted)));
        report.addProperty("onePercentLowIntegralFps", round1(onePercentLowIntegralFps(sorted)));
        report.addProperty("stallCount", stallCount);
        report.addProperty("stallTotalMs", round1(stallTotalNanos / 1_000_000.0));
        report.addProperty("maxFrameMs", round2(maxFrameNanos / 1_000_000.0));
        final double[] stutter = stutterShares(sorted);
        report.addProperty("stutterFramePct", round2(stutter[0]));
        report.addProperty("stutterTimePct", round2(stutter[1]));
        // The helpers each add their own block, and most of them leave theirs out when the source
        // did not run, so the key set varies from run to run.
        addGpuTimer(report);
        addRenderOnly(report);
        addTerrainSpike(report);
        addTerrainMultiDraw(report);
        addChunkChurn(report);
        addChunkCoalesce(report);
        addDistantHorizons(report);
        addEntityCull(report);
        addAdaptive(report);
        // The jvm block needs both a baseline taken on the first measured frame and a recorder
        // still running; otherwise it is left out.
        if (jfrBase != null && DorlavioJfr.running()) {
            // Subtracting the baseline leaves only the events that happened inside the measured
            // window.
            final DorlavioJfr.Snapshot jfr = DorlavioJfr.snapshot().minus(jfrBase);
            final JsonObject jvm = new JsonObject();
            jvm.addProperty("gcPauseCount", jfr.gcPauseCount());
            jvm.addProperty("gcPauseTotalMs", round2(jfr.gcPauseTotalMs()));
            jvm.addProperty("vmOpTotalMs", round2(jfr.vmOpTotalMs()));
            jvm.addProperty("compileTotalMs", round2(jfr.compileTotalMs()));
            jvm.addProperty("deoptCount", jfr.deoptCount());
            jvm.addProperty("allocationStallCount", jfr.allocationStallCount());
            jvm.addProperty("monitorWaitTotalMs", round2(jfr.monitorWaitTotalMs()));
            report.add("jvm", jvm);
        }
        // The definitions travel inside each report, so its fields can be read without this
        // source. The unconditional ones describe fields every report carries.
        final JsonObject definitions = new JsonObject();
        definitions.addProperty("p1Fps", "1e9 / (99th-percentile frame time)");
        definitions.addProperty("onePercentLowAvgFps", "1e9 / mean(slowest 1% of frames)");
        definitions.addProperty("onePercentLowIntegralFps",
            "slowest frames covering 1% of measured time: frames / their summed seconds (time-weighted; reviewer standard)");
        definitions.addProperty("stutterPct",
            "frames slower than 2.5x mean frame time (CapFrameX rule), as share of frames / of time");
        definitions.addProperty("renderOnly",
            "per frame: frameNanos - presentWaitNanos - fenceWaitNanos, i.e. the frame with the two blocking waits of its own tail removed (GpuSurface.present = glfwSwapBuffers, and CommandEncoder.submit = the unconditional frame-completion fence). Both calls sit inside the span logFrameDuration reports, so the subtraction is exact, not a correlation.");
        definitions.addProperty("uncappedEquivalentFps",
            "RENDER THROUGHPUT WITHOUT PRESENT SYNC - the number that makes engine work comparable when the driver syncs. 1e9 / mean(renderOnly). It is what the frame rate would approach if presentation never blocked; it is NOT a frame rate anyone will see. On a synced system avgFps pins to the panel (~refresh Hz) no matter what the engine does, so avgFps cannot score an engine change and this can. Compare it BETWEEN runs, never against avgFps.");
        definitions.addProperty("presentWaitAvgMs",
            "mean time per frame inside GpuSurface.present() (glfwSwapBuffers). Large = the driver is pacing us to the panel (vsync/FIFO) or the GPU queue is full.");
        definitions.addProperty("fenceWaitAvgMs",
            "mean time per frame inside CommandEncoder.submit(): 26.2 creates a glFenceSync every frame and then blocks, untimed, on the fence two submits back (MAX_SUBMITS_IN_FLIGHT=2) before rotating transient memory. CPU time paid for GPU back-pressure - the Sodium #3890 suspect. Counted apart from presentWait because the two have different causes and different fixes.");
        definitions.addProperty("renderOnlyClampedFrames",
            "frames whose measured waits came out longer than the frame itself (a wait span straddling the frame edge: resize, device loss). Clamped to 1 ns of render time. A run with more than a handful has a broken subtraction - distrust uncappedEquivalentFps for it.");
        definitions.addProperty("presentTimerActive",
            "false = the waits were NOT measured (timer off, or a drop older than 26.2 where neither target exists), and every renderOnly/*Wait figure above is frameNanos passed through unchanged. Tells 'not measured' apart from 'measured zero'.");
        definitions.addProperty("gpuBusyAvgMs",
            "mean GPU-timeline span of a frame, in ms, from vanilla's TimerQuery ring (3 rotations of GL_TIMESTAMP query pairs, polled non-blockingly - GlQueryPool asks GL_QUERY_RESULT_AVAILABLE and returns empty rather than stalling). The pair brackets top-of-runTick to the blit into the window surface, i.e. it ENDS BEFORE submit() and present() - so it does not overlap fenceWaitAvgMs or presentWaitAvgMs and can be compared against them directly. Strictly it is GPU frame SPAN: a render thread that starves the GPU mid-frame inflates it with GPU idle.");
        definitions.addProperty("gpuUtilAvgPercent",
            "gpuBusy summed over the measured frames as a share of THOSE frames' wall clock. -1 = NOT MEASURED, and gpuTimer.source says why. Reports written before this metric was fixed carry 0.0 here and that 0.0 is not a measurement: vanilla stamps Minecraft.gpuUtilization with a literal 0.0 at the top of every unprofiled runTick, and Dorlavio's frame tap (HEAD of logFrameDuration) read the field between that reset and the tail assignment. Distrust any archived gpuUtilAvgPercent that is not accompanied by a gpuTimer block.");
        definitions.addProperty("gpuTimer",
            "THE SECOND WITNESS. Read it against presentWaitAvgMs/fenceWaitAvgMs, because the pair can refute each other: high gpuBusy with ~0 waits = the GPU works in parallel and finishes early, so GPU work exists but is not the bottleneck; high gpuBusy AND high fenceWait = the CPU really is blocked on GPU back-pressure, i.e. GPU-bound; low gpuBusy with high presentWait = nobody is working and the time goes into panel sync (vsync/FIFO), a presentation problem; low on both with renderOnlyP50Ms carrying the frame = render-thread-bound. gateHits counts the frames SINCE LAUNCH on which Dorlavio forced vanilla's profiling gate open - 0 means this mechanism never fired and no GPU figure may be credited to it. ringResults (also since launch) counts distinct results the query ring actually produced. frames is window-scoped: the frames whose value entered the two averages above; frames far below the report's total frame count means the ring was dead for most of the window and the averages describe the rest.");
        // Definitions for terrainSpike, terrainMultiDraw, chunkChurn, chunkCoalesce, entityCull
        // and adaptive are each added only when that block is in this report, so no definition
        // describes a block that was left out.
        if (report.has("terrainSpike")) {
            definitions.addProperty("terrainSpike",
                "Dorlavio Terrain Renderer, Spike 0: what the vanilla terrain draw path cost while Dorlavio's behaviour-identical replacement drove it (H1 prepareChunkRenders, H2 renderGroup). Present only when that path actually ran - it yields to Sodium and to drops other than 26.2, so an absent block means NOT MEASURED, never 'terrain was free'. Every figure is a mean over terrainSpike.frames measured frames, summed per frame rather than sampled from an average.");
            definitions.addProperty("terrainSpike.submitShareOfRenderPct",
                "THE ABORT CRITERION of the terrain strand: terrain submission (both renderGroup calls) as a share of renderOnly, i.e. of the render thread's frame time with the present and fence blocks already subtracted. The blueprint's rule is 'below 15 % Spike 1 is NOT started' - a real multi-draw can only compress what terrain submission costs, so anything under that share caps the whole strand's upside below noise. Divided by renderOnly and not by the wall-clock frame, because on a vsynced box the wall clock is set by the panel: identical engine work would score ~29 % uncapped and ~12 % at 144 Hz, and the criterion would measure the monitor.");
            definitions.addProperty("terrainSpike.drawsPerGroup",
                "draws / drawGroups, both counted per frame. A 'draw' is one RenderPass.Draw record, which executeDrawMultiple turns into exactly one glDrawElements plus one glBindBufferRange; a 'group' is the backing buffer those draws share. So this ratio is the theoretical ceiling of Spike 1's batching - the factor by which a multi-draw could collapse the call count - readable before a line of Spike 1 exists. 1.0 means there is nothing to batch.");
            definitions.addProperty("terrainSpike.sectionsDrawnAvg",
                "sections that contributed at least one draw, against sectionsVisibleAvg walked out of visibleSections. The gap is the culling graph's slack: sections held visible whose mesh has nothing for any layer, i.e. work the visibility pass hands over for free.");
            definitions.addProperty("terrainSpike.terrainShareOfRenderPct",
                "prepare + submit as a share of renderOnly, i.e. everything the terrain path costs the render thread rather than only the part the abort criterion is phrased against. Reported beside it because prepare (the per-frame draw-list rebuild) is terrain work a later spike could also attack, and quoting only submit would understate the strand's total ceiling. Both shares inherit presentTimerActive: with the timer inactive nothing was subtracted from the frame time and both are therefore too small.");
            definitions.addProperty("terrainSpike.submitMaxTableCreates",
                "THE FALSIFIER for the open 89-112 ms submitMaxMs outlier (report-messungen.md 2026-08-30 2.3). That outlier appeared on EVERY B run of the Spike-1a A/B, never in the warmup, and did not worsen the tail; the standing explanation was a growth-driven re-creation of the multi-draw section table, which fits a cadence of once per 60 s flight. This is how many section tables were created ON THE FRAME THAT SET submitMaxMs - captured at that moment, because both numbers are published at the same frame edge and reading them apart would give two facts about two frames. ZERO HERE KILLS THE HYPOTHESIS, however suggestive terrainMultiDraw.tableCreates looks. -1 = the terrain path never ran, which is not the same statement as 'created none'.");
        }
        if (report.has("terrainMultiDraw")) {
            definitions.addProperty("terrainMultiDraw.uploadMaxMs",
                "THE REFUTER of the buffer-re-creation story, from the other side. Every allocation the multi-draw path makes - the section tables, the native draw-argument scratch, the texel staging buffer - happens inside endFrame(), i.e. in H1's upload pass, while submitMaxMs times H2's renderGroup. A cost paid where it happens therefore lands HERE. If a ~90 ms frame exists and it sits in uploadMaxMs rather than submitMaxMs, the cost was never in the submission at all; if uploadMaxMs stays small while submitMaxMs spikes, the only remaining connection is a DEFERRED driver stall - on GL, deleting a buffer that queued commands still reference is a place a driver may synchronise. Neither reading is available from one timer alone, which is why there are two.");
            definitions.addProperty("terrainMultiDraw.tableCreates",
                "Section-table (re)creations over the measured window, all groups, with the wall time they cost (tableCreateTotalMs) and the worst single one (tableCreateMaxMs). Tables grow in powers of two and are never shrunk, so a settled scene should reach a handful and stop - tableBytesMax says what they settled at. A count that keeps climbing over a 60 s window is thrashing and a finding of its own. scratchGrows is the same statement for the native scratch (ensureDrawCapacity plus ensureStaging), kept apart because those are host allocations and the table is a GPU object, and the two fail differently.");
        }
        if (report.has("chunkChurn")) {
            definitions.addProperty("chunkChurn",
                "PHASE BREAKDOWN of the burst frames (docs/research/2026-08-25-chunk). Four timers that between them cover every phase a burst millisecond can be in: our own packet drain on the game thread, Sodium's unbudgeted chunk-event drain, its upload/result pass, and the blocking cull call. Every timer runs unconditionally, whatever the levers are set to - a phase timer that only ran when a lever was on could never ELIMINATE a phase, which is what this block is for. Keys are written per source: the Sodium ones need Sodium loaded and the compat mixins applied, the packetDrain ones need perf.packetBudget on and gameplay in progress. A MISSING key means not measured; a key reading 0 means measured and empty, and those two must never be confused because the second one is a result.");
            definitions.addProperty("chunkChurn.cullBlockedCount",
                "times readRenderListFromTree found no valid cull tree and called consumeCullTaskResults(true), which skips the isDone() check and does a Future.get() on the single async cull thread. It is the only call site that passes true, so this is exactly 'how often the render thread took the blocking path'. RESULT ON THE JOURNEY ROUTE: 0 on every side - report \u00a75.3 is retired for this scene, and cullTreeSlack cannot be what moves it. Kept because a measured zero every run is what keeps a thesis retired, and another scene (world entry, teleport) may still light it up.");
            definitions.addProperty("chunkChurn.cullBlockedTotalMs",
                "summed wall time inside those calls. NOT all of it is waiting: the same span also consumes the finished result (three map puts and the task-list swap), and a pass that found no pending task at all lands as a ~0 ms sample rather than being dropped.");
            definitions.addProperty("chunkChurn.chunkEventsTotalMs",
                "time in SodiumWorldRenderer.processChunkEvents - step 2 of setupTerrain and the only step there with no budget of any kind. Its whole body is beforeSectionUpdates() plus one ChunkTracker.forEachEvent that drains the load AND unload queues to empty, and every chunk it hands over costs 24 onSectionAdded calls (region lookup, RenderSection allocation, a redundant getChunk, connectNeighborNodes, markGraphDirty). A 65-column chunk row arriving in one server flush lands here as one lump, so chunkEventsMaxMs is the direct test of report \u00a78.6: if the worst single call is a burst frame, chunkEventBudget is the next lever.");
            definitions.addProperty("chunkChurn.chunkBuildsTotalMs",
                "time in RenderSectionManager.processChunkBuilds - step 8: collect finished meshes, upload them (where GlBufferArena.resize can copy every segment of a 256-section region synchronously, report \u00a74), then destroy the outputs. A frame that spends its milliseconds HERE rather than in chunkEvents points at the arena rather than the tracker, which is the one distinction that decides between two very different next levers. Its 'no results' early return lands as a ~0 ms sample - the phase ran and cost nothing, which is not the same as not running.");
            definitions.addProperty("chunkChurn.packetDrainTotalMs",
                "time in OUR budgeted PacketProcessor drain (PacketProcessorMixin), summed over the window, plus packetDrainMaxMs for the worst single frame and packetDrainMaxHandled for the most packets one drain got through. This is the current prime suspect and it is our own code: the drain used to consult its 3 ms deadline only every 32 packets, and a chunk row is ~65 columns flushed together, each a synchronous handleLevelChunkWithLight (PalettedContainer.read, initializeLightSources = 256 column scans, block-entity NBT) at [INFERENZ] 200-400 us. That is 6-13 ms allowed to run PAST the deadline before it was looked at. The check is now every 4 packets; packetDrainMaxMs against 3 ms is the verdict on whether that was the burst. NOT comparable to a perf.packetBudget-off run, which is vanilla's unbounded drain, a third behaviour that reports no key at all.");
            definitions.addProperty("chunkChurn.submitCount",
                "entries taken off the DeferredTaskList, i.e. iterations of submitDeferredSectionTasks - each one a LevelSlice.prepare with 27 ClonedChunkSectionCache.acquire calls on the main thread. RESULT ON THE JOURNEY ROUTE: submitMaxPerFrame hit 60 with chunkSubmitBudget ON, i.e. all 60 fitted inside the lever's own 1.5 ms deadline and the lows did not move. That caps the whole per-submit cost including clones at ~25 us against \u00a73's 27 x 5-15 us estimate, and removes this loop from the list of things that can carry a 10-20 ms frame.");
            definitions.addProperty("chunkChurn.packetDrainVanillaTotalMs",
                "the SAME measurement for the drain we did NOT budget - vanilla's unbounded while(!empty) loop, timed unconditionally since 2026-08-30. Until then packetDrain* was fed only from inside the budgeted branch, so the OFF side of a perf.packetBudget A/B carried no witness of the mechanism under test at all - and the OFF side is exactly the half the old -27,8 avg verdict was supposed to be about. A report that is silent on one side cannot tell 'did not help' from 'did nothing'. packetDrainVanillaMaxQueued is the queue depth seen at HEAD, which is a LOWER BOUND on the work done and not the same statement as packets handled: vanilla drains until empty while netty threads may still be enqueueing.");
            definitions.addProperty("chunkChurn.packetDrainForced",
                "drains that ran to the end of the queue REGARDLESS of the deadline, because 8 consecutive deferrals had already happened (the anti-starvation backstop). THIS IS THE COUNTER THAT REFUTES packetDrainDeferred: many deferrals read as 'the budget is working', and the same run with an equally high forced count means the work was not spread at all, only pushed into an unbudgeted catch-up frame. That is the shape the 2026-08-25 journey data showed (packetDrainMax 13-23 ms against a 3 ms budget) and could not name.");
        }
        if (report.has("chunkCoalesce")) {
            definitions.addProperty("chunkCoalesce",
                "Punkt 6: the two levers aimed at the SUBMIT AMPLIFICATION (117k vs 48k submits over one journey run, factor 2.4). chunkChurn says where the burst milliseconds are; this block says whether the levers fired. Counting is unconditional on both sides, acting is not - so the OFF side still reports how much there was to fold. A MISSING key is not measured; a key reading 0 is a result, and by the campaign rule a zero falsifies the SCENE before it falsifies the lever.");
            definitions.addProperty("chunkCoalesce.coalesced",
                "THE saved-work counter of chunkRebuildDedup: rebuild requests that hit a section already inside the 50 ms window. Sodium's upgradePendingUpdate already folds requests that arrive while a section is still PENDING (javap, offsets 18-25) - these are the ones that arrive AFTER it was submitted and would each have become another mesh job. Its falsifier is chunkChurn.submitCount: if duplicates are being dropped, that number MUST fall. Predicted before the run: coalesced/farRequests 0.4-0.7, submitCount -45..-60 %. Below -15 % the lever failed whatever the frametimes say.");
            definitions.addProperty("chunkCoalesce.farRequests",
                "scheduleRebuild requests that were neither IMPORTANT nor within 4 sections (64 blocks) of the camera, i.e. the population this lever is allowed to touch. Readable on the OFF side, which is the point: it says how much there was to fold before anything folded it. Zero here with requests > 0 means a building scene, not a travelling one - a verdict on the scene.");
            definitions.addProperty("chunkCoalesce.heldNow",
                "positions still inside the window when the report was written; together with droppedOnReset (discarded by a RenderSectionManager.destroy) and overflow (let through because the 16384 cap was hit) THE NON-DAMAGE WITNESS. The books have to balance: parked == released + heldNow + droppedOnReset. A large heldNow means requests were swallowed and never given back - exactly the failure mode a rebuild dedup can have, and the reason it ships OFF until the owner has looked at the picture.");
            definitions.addProperty("chunkCoalesce.eventQueuedMax",
                "largest load queue a single ChunkTracker.forEachEvent had to swallow - the loss chunkEventBudget exists to cap, measured on both sides. eventProcessedMax is what was actually processed in one call; with the lever on it must fall well below eventQueuedMax, or the cap never bound. Its falsifier is chunkChurn.chunkEventsMaxMs: if work was deferred out of the worst frame, that phase timer MUST get shorter. eventBacklogMax must not grow across the run - a rising backlog would mean chunks arrive permanently later rather than more evenly. The unload queue is never capped: late unloading keeps sections and GL arenas alive and would eat this strand's own win.");
        }
        if (report.has("entityCull")) {
            definitions.addProperty("entityCull",
                "Dorlavio EntityCull (Welle 6, Saeule 4). Present only when the worker ran; absent means the switch was off, NOT that nothing was culled.");
            definitions.addProperty("entityCull.checked",
                "Entities the render thread asked about across the measured window (sum over frames, so it scales with both entity count and fps).");
            definitions.addProperty("entityCull.culled",
                "Of those, how many were dropped because the occlusion pass proved them hidden. THE number that decides whether this run's frametimes mean anything: zero here falsifies the SCENE, not the lever \u2014 it says the culler ran and found nothing behind geometry. 'hard' and 'armored' are expected to sit at ~0 by construction (they stage an air arena); 'occluded' is the scene built to make this non-zero.");
            definitions.addProperty("entityCull.culledSharePct",
                "culled / checked as a percentage \u2014 the scene-independent read of the same pair, and what to compare across scenes.");
            definitions.addProperty("entityCull.culledMaxPerFrame",
                "Busiest single frame. Kept apart from the average for the reason every Max in this report is: a 60 s mean divides away exactly the frames the 1%-lows are made of.");
            definitions.addProperty("entityCull.workerPassMaxMs",
                "Worst single occlusion pass on the background worker. The cost side of the trade \u2014 off the render thread, but on the same CPU, so a pass that grows into the frame budget is a finding even though it never blocks.");
        }
        if (report.has("adaptive")) {
            definitions.addProperty("adaptive",
                "DORLAVIO ADAPTIVE WAS REGULATING DURING THIS RUN (Engine-Plan Saeule 3). The block is present only when the fps-target governor actually engaged - switch on, a target set (or a framerate cap to inherit), a shader pack actually driving the frame, and gameplay rather than a loading screen. Read the fps figures of this run accordingly: they were NOT produced at fixed quality. A run without this block regulated nothing at all; there is no zero-filled variant, because a governor that did not run and a governor that changed nothing are different facts.");
            definitions.addProperty("adaptive.msPerRung",
                "wall time the measured window spent on each ladder rung. rung0 = the player's own settings, rung1 = Shadow Governor on (the inner loop, which then regulates the Iris shadow cull radius by itself), rung2 = plus the shadow-pass animation skip, rung3 = the Dorlavio Fast preset and is never non-zero in this build (it is an unwired hook - a pack-option change costs a full Iris pipeline rebuild, see notes-adaptive-fast-preset.md). This is the distribution the run's avg and lows are an average OVER: 55 of 60 seconds on rung 2 is a rung-2 measurement, not a comparison against fixed settings.");
            definitions.addProperty("adaptive.steps",
                "every ladder change, in order: atMs relative to the first measured frame, direction, the rungs it moved between, the reason ('p95 over budget' = the 120-frame p95 exceeded 1.10x budget, 'panic' = 8 consecutive frames over 2x budget, 'headroom' = p95 under 0.80x budget for 10 uninterrupted seconds), and the p95/budget pair that decided it. Line these timestamps up against the frames CSV to see what the step did: the 3 s settle window after each one means the frames immediately following a step are deliberately NOT part of the next decision. A high stepCount at a steady target is the signature of a pumping regulator and is a bug report, not a tuning result. A 'panic' step may carry p95Ms 0: that path is decided from raw consecutive frames rather than from the percentile, and the window is deliberately empty for the first 120 frames after any step.");
            definitions.addProperty("adaptive.finalRung",
                "where the ladder settled. With an unchanged scene and target this is the closest thing the suite produces to 'what this machine can hold at this target' - but it is a result of THIS scene, and the ladder only has rungs that act on the Iris shadow pass, so a no-shader run can never report anything but 0 (the governor idles there by construction).");
        }
        definitions.addProperty("display",
            "WHAT THE FRAMES WERE DRAWN INTO. requested is the harness' order, achieved is the window read back - and those are two statements, not one. Until 2026-08-31 only the order existed and the mod logged its own success: on 2026-08-30 nineteen consecutive sides ran 854x480 windowed while the log of every one of them said 'forced fullscreen at native resolution', and the 5.06x pixel difference against the sides before them is the entire '27 % Gauntlet baseline jump'. A fullscreen side that cannot reach fullscreen is now REFUSED (aborted), the same hardness as the scene gate. widthAtMeasure/widthAtReport bracket the measured window: if they differ, the frames in one file were drawn at two resolutions and no percentile over them is meaningful. monitorWidth/-Height of -1 means there was no monitor to ask, NOT a zero-sized one. Counted unconditionally, on both sides, fullscreen ordered or not - a witness that only runs when the lever is on cannot tell 'did not help' from 'did nothing'.");
        // The sceneStage definition follows the same rule, keyed on the staged-scene flag that
        // addSceneStage uses.
        if (STAGED_SCENE) {
            definitions.addProperty("sceneStage.blocksCleared",
                "non-air blocks inside the staged arena the instant before it was cut, counted on the client over the same volume the /fill clears. It is a property of the SCENE, not of anything measured in it: runs whose counts differ staged different scenes and their frame numbers are not comparable, however alike the labels are. Constant across the runs of a comparison is the pass condition.");
        }
        report.add("metricDefinitions", definitions);
        // Render distance, operating system and Java version are added after the definitions, so
        // they appear at the end of the JSON.
        report.addProperty("renderDistance", mc.options.renderDistance().get());
        report.addProperty("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        report.addProperty("java", System.getProperty("java.version"));
        // A failed write is only logged. The summary lines below still print, and the quit request
        // still follows.
        try {
            Files.writeString(outFile(mc, ".json").toPath(),
                new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception e) {
            DorlavioClient.LOGGER.warn("bench report write failed: {}", e.toString());
        }
        // The log lines read their values back from the report object, so the log and the file
        // always show the same rounded numbers.
        DorlavioClient.LOGGER.info(
            "DORLAVIO BENCH DONE: {} frames, avg {} fps, 1% low (integral) {} fps, 0.1% low {} fps, {} stalls",
            frameCount, report.get("avgFps"), report.get("onePercentLowIntegralFps"),
            report.get("pointOnePercentLowFps"), stallCount);
        if (report.has("display")) {
            final JsonObject display = report.getAsJsonObject("display");
            DorlavioClient.LOGGER.info(
                "Dorlavio bench display: {}x{} at measure start, {}x{} at report, fullscreen requested={}"
                    + " achieved={} after {} attempt(s), monitor {}x{}",
                display.get("widthAtMeasure"), display.get("heightAtMeasure"),
                display.get("widthAtReport"), display.get("heightAtReport"), display.get("requested"),
                display.get("achieved"), display.get("attempts"), display.get("monitorWidth"),
                display.get("monitorHeight"));
        }
        if (report.has("sceneStage")) {
            final JsonObject stage = report.getAsJsonObject("sceneStage");
            DorlavioClient.LOGGER.info(
                "Dorlavio bench scene stage: {} blocks cleared, {} left in the arena, cut at tick {} after"
                    + " {} ticks of waiting ({} of {} chunks loaded)",
                stage.get("blocksCleared"), stage.get("residualNonAir"), stage.get("stagedTick"),
                stage.get("waitedTicks"), stage.get("chunksLoaded"), stage.get("chunksInFootprint"));
        }
        DorlavioClient.LOGGER.info(
            "Dorlavio bench render-only: uncapped-equivalent {} fps (p50 {} ms, p99 {} ms), present wait"
                + " {} ms/frame, fence wait {} ms/frame",
            report.get("uncappedEquivalentFps"), report.get("renderOnlyP50Ms"),
            report.get("renderOnlyP99Ms"), report.get("presentWaitAvgMs"), report.get("fenceWaitAvgMs"));
        // addGpuTimer adds gpuTimer unconditionally, so this lookup needs no has check, unlike the
        // blocks that follow.
        final JsonObject gpu = report.getAsJsonObject("gpuTimer");
        DorlavioClient.LOGGER.info(
            "Dorlavio bench GPU timer: {} ms/frame GPU span = {}% of the frame ({} frames, {} gate hits,"
                + " {} ring results) \u2014 {}",
            report.get("gpuBusyAvgMs"), report.get("gpuUtilAvgPercent"), gpu.get("frames"),
            gpu.get("gateHits"), gpu.get("ringResults"), gpu.get("source").getAsString());
        if (report.has("terrainSpike")) {
            final JsonObject terrain = report.getAsJsonObject("terrainSpike");
            DorlavioClient.LOGGER.info(
                "Dorlavio bench terrain spike: submit {} ms/frame = {}% of render time (max {} ms), {} draws"
                    + " / {} groups = {}x headroom, {}/{} sections",
                terrain.get("submitAvgMs"), terrain.get("submitShareOfRenderPct"),
                terrain.get("submitMaxMs"), terrain.get("drawsAvg"), terrain.get("drawGroupsAvg"),
                terrain.get("drawsPerGroup"), terrain.get("sectionsDrawnAvg"), terrain.get("sectionsVisibleAvg"));
        }
        // This line mixes the two blocks, so it prints only when both exist.
        if (report.has("terrainMultiDraw") && report.has("terrainSpike")) {
            final JsonObject md = report.getAsJsonObject("terrainMultiDraw");
            final JsonObject terrain = report.getAsJsonObject("terrainSpike");
            DorlavioClient.LOGGER.info(
                "Dorlavio bench terrain alloc: {} table creates ({} ms total, worst {} ms), {} B held, {}"
                    + " scratch grows \u00b7 upload {} ms/frame (worst {}) \u00b7 worst submit frame"
                    + " created {} table(s)",
                md.get("tableCreates"), md.get("tableCreateTotalMs"), md.get("tableCreateMaxMs"),
                md.get("tableBytesMax"), md.get("scratchGrows"), md.get("uploadAvgMs"), md.get("uploadMaxMs"),
                terrain.get("submitMaxTableCreates"));
        }
        if (report.has("chunkChurn")) {
            final JsonObject churn = report.getAsJsonObject("chunkChurn");
            // Each churn line is gated on a key its group writes, matching the per-source gating
            // in addChunkChurn.
            if (churn.has("cullBlockedCount")) {
                DorlavioClient.LOGGER.info(
                    "Dorlavio bench chunk phases: events {} ms (max {}) \u00b7 builds {} ms (max {}) \u00b7"
                        + " cull {} blocks / {} ms (max {}) \u00b7 {} submits (max {}/frame)",
                    churn.get("chunkEventsTotalMs"), churn.get("chunkEventsMaxMs"),
                    churn.get("chunkBuildsTotalMs"), churn.get("chunkBuildsMaxMs"), churn.get("cullBlockedCount"),
                    churn.get("cullBlockedTotalMs"), churn.get("cullBlockedMaxMs"), churn.get("submitCount"),
                    churn.get("submitMaxPerFrame"));
            }
            if (churn.has("packetDrainTotalMs")) {
                DorlavioClient.LOGGER.info(
                    "Dorlavio bench packet drain: {} ms total, worst frame {} ms / {} packets (budget {} ms)",
                    churn.get("packetDrainTotalMs"), churn.get("packetDrainMaxMs"),
                    churn.get("packetDrainMaxHandled"),
                    round2(PacketDrainBudget.budgetNanos() / 1_000_000.0));
            }
        }
        if (report.has("entityCull")) {
            final JsonObject cull = report.getAsJsonObject("entityCull");
            DorlavioClient.LOGGER.info(
                "Dorlavio bench entity cull: {} of {} checks culled ({}%), {}/frame avg, max {}/frame \u00b7"
                    + " worst worker pass {} ms",
                cull.get("culled"), cull.get("checked"), cull.get("culledSharePct"),
                cull.get("culledPerFrameAvg"), cull.get("culledMaxPerFrame"), cull.get("workerPassMaxMs"));
        }
        if (report.has("adaptive")) {
            final JsonObject adaptive = report.getAsJsonObject("adaptive");
            DorlavioClient.LOGGER.info(
                "Dorlavio bench adaptive: target {} fps, {} ladder steps, final rung {} \u2014 ms per rung {}",
                adaptive.get("targetFps"), adaptive.get("stepCount"), adaptive.get("finalRung"),
                adaptive.get("msPerRung"));
        }
        // The quit is requested only after every write and log line is done.
        if (QUIT_AFTER) {
            quitRequested = true;
        }
    }

    /** Writes the measured frame durations as CSV; returns the file name, or "" on failure. */
    private static String writeFrames(Minecraft mc) {
        // Unlike the JSON, nothing is written here on abort, because abortRun never calls this
        // method.
        final File file = outFile(mc, "-frames.csv");
        // Pre-sized at about eight characters per sample. The file is one header line followed by
        // one nanosecond value per line, in recording order.
        final StringBuilder body = new StringBuilder(frameCount * 8 + 16);
        body.append("frameNanos\n");
        for (int i = 0; i < frameCount; i++) {
            body.append(frames[i]).append('\n');
        }
        try {
            Files.writeString(file.toPath(), body);
            // Only the file name is returned, which locates the CSV relative to the JSON, since
            // both use the same stem and directory.
            return file.getName();
        } catch (Exception e) {
            DorlavioClient.LOGGER.warn("bench frame log write failed: {}", e.toString());
            return "";
        }
    }

    /** Run context: window, hardware, shader state and a few client options. */
    private static JsonObject context(Minecraft mc) {
        final JsonObject ctx = new JsonObject();
        // Every read sits in one try block, so the first failure skips the remaining fields and
        // records an error field instead of losing the report.
        try {
            final Window window = mc.getWindow();
            ctx.addProperty("windowWidth", window.getWidth());
            ctx.addProperty("windowHeight", window.getHeight());
            ctx.addProperty("fullscreen", window.isFullscreen());
            ctx.addProperty("focused", mc.isWindowActive());
            // -1 when the rate cannot be read, so the field is always present.
            ctx.addProperty("monitorRefreshHz", monitorRefreshHz(window));
            final HardwareProbe probe = HardwareProbe.get();
            ctx.addProperty("gpu", probe.gpuName);
            ctx.addProperty("backend", probe.backendName);
            ctx.addProperty("cpuCores", probe.cores);
            ctx.addProperty("systemRamGib", probe.systemRamGib);
            // The pack name is read only when shaders are on; otherwise an empty string is
            // written.
            final boolean shaders = IrisCompat.present() && IrisCompat.shadersEnabled();
            ctx.addProperty("shadersOn", shaders);
            ctx.addProperty("shadersActive", IrisCompat.shadersActive());
            ctx.addProperty("shaderPack", shaders ? IrisCompat.currentPack() : "");
            ctx.addProperty("entityDistance", mc.options.entityDistanceScaling().get());
            ctx.addProperty("guiScale", mc.options.guiScale().get());
        } catch (Throwable t) {
            ctx.addProperty("error", t.toString());
        }
        return ctx;
    }
}
