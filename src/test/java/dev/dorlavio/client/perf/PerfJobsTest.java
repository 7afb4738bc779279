/*
 * Drives each performance job of the client through the running game. PerfTweaks reads the perf
 * module's options from features.json and picks up changes on later ticks. Most tests switch one
 * option with perf(), watch the job's own counters or the game's visible state, and set the option
 * back at the end so later tests find it as before. world() boots the client and enters a creative
 * world. The log captured before all tests lets the startup and join clocks be checked by the
 * prefix of their lines.
 */
package dev.dorlavio.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.features.DorlavioHud;
import dev.dorlavio.client.features.FeaturesConfig;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The perf jobs as the client runs them, each through its mixin on the stand-in's own paths. */
class PerfJobsTest {
	/**
	 * Filled from the moment captureLog runs, so each test searches every line logged since the
	 * first test here began.
	 */
	private static List<String> log;

	@BeforeAll
	static void captureLog() {
		log = TestClient.captureLog();
	}

	/**
	 * Each call enters the world again, so a test starts in a loaded level with a connection and a
	 * player.
	 */
	private static Minecraft world() {
		Minecraft mc = TestClient.boot();
		mc.enterWorld("perf", GameType.CREATIVE);
		return mc;
	}

	/** Sets a perf option as the settings screen does and waits for PerfTweaks' next re-read. */
	private static void perf(String key, String value, BooleanSupplier applied) {
		// The new value is not seen at once; up to 80 ticks are run until applied reports it.
		FeaturesConfig.get().setOption("perf", key, value);
		TestClient.tickUntil(applied, 80);
	}

	@Test
	void perfSettingsAreReadWithDefaultsAndReReadWhenTheFileChanges() throws Exception {
		// One tick lets PerfTweaks make its first read. With no file the defaults are compositor
		// on, state pool off and 60 Hz.
		TestClient.ticks(1);
		assertTrue(PerfTweaks.hudCompositor());
		assertFalse(PerfTweaks.renderStatePool());
		assertEquals(60, PerfTweaks.hudCompositorHz());
		Path file = TestClient.gameDir().resolve("config/dorlavio/features.json");
		Files.createDirectories(file.getParent());
		// The file is written directly rather than through setOption, so the re-read is shown to
		// follow the file itself.
		Files.writeString(file, "{\"modules\":{\"perf\":{\"options\":{\"renderStatePool\":\"true\",\"hudCompositorHz\":\"500\"}}}}");
		TestClient.tickUntil(PerfTweaks::renderStatePool, 80);
		// 500 Hz was asked for and 240 comes back, so the rate is capped. hudCompositor stays on
		// because a key missing from the file keeps its default.
		assertEquals(240, PerfTweaks.hudCompositorHz());
		assertTrue(PerfTweaks.hudCompositor());
		perf("renderStatePool", "false", () -> !PerfTweaks.renderStatePool());
		perf("hudCompositorHz", "60", () -> PerfTweaks.hudCompositorHz() == 60);
	}

	@Test
	void levelLoadingScreenClosesAtOnceAndOnlyThenWithTheSettingOff() {
		Minecraft mc = world();
		// With instant close on by default, no screen is left once the world is entered.
		assertNull(mc.gui.screen());
		perf("joinInstantClose", "false", () -> !PerfTweaks.joinInstantClose());
		mc.enterWorld("perf", GameType.CREATIVE);
		// With the setting off, the loading screen shows and must still close by itself within 60
		// ticks.
		assertInstanceOf(LevelLoadingScreen.class, mc.gui.screen());
		TestClient.tickUntil(() -> mc.gui.screen() == null, 60);
		perf("joinInstantClose", "true", PerfTweaks::joinInstantClose);
	}

	@Test
	void joinAndStartupClocksLogTheirLines() throws Exception {
		Minecraft mc = TestClient.boot();
		mc.setScreenAndShow(new TitleScreen());
		// The title screen is shown twice, but the count of 1 shows only the first arrival logs
		// the startup line.
		mc.setScreenAndShow(new TitleScreen());
		assertEquals(1, log.stream().filter(l -> l.startsWith("startup: game-to-title")).count());
		// A save folder named clock with a level.dat gives openWorld a world to open.
		Path save = Files.createDirectories(TestClient.gameDir().resolve("saves/clock"));
		Files.writeString(save.resolve("level.dat"), "CREATIVE");
		// Leaves any current world first, so the join clock runs from the menu.
		if (mc.level != null) mc.disconnectFromWorld(Component.literal("back to the menu"));
		mc.createWorldOpenFlows().openWorld("clock", () -> { });
		assertNull(mc.gui.screen());
		// The join line is tagged [singleplayer]; the whole log is the failure message.
		assertTrue(log.stream().anyMatch(l -> l.startsWith("join: click-to-ingame") && l.endsWith("[singleplayer]")), log.toString());
	}

	/** A packet whose handling takes a millisecond, as a burst of chunk data would. */
	private record SlowPacket(int[] handled) implements Packet<ClientGamePacketListener> {
		@Override
		public void handle(ClientGamePacketListener listener) {
			handled[0]++;
			// Busy-waits on nanoTime for a full millisecond, so each packet costs real time
			// against the drain's budget.
			long until = System.nanoTime() + 1_000_000L;
			while (System.nanoTime() < until) Thread.onSpinWait();
		}
	}

	@Test
	void packetDrainStopsAtItsBudgetAndDefersTheRest() {
		Minecraft mc = world();
		ClientPacketListener connection = mc.getConnection();
		int[] handled = {0};
		// 40 packets of 1 ms each are far more than one drain's budget can take.
		for (int i = 0; i < 40; i++) connection.packetProcessor().scheduleIfPossible(connection, new SlowPacket(handled));
		connection.packetProcessor().processQueuedPackets();
		// 3 ms budget, checked every 4th packet: one drain handles 4 or 8, the rest waits.
		assertTrue(handled[0] >= 4 && handled[0] < 40, "handled " + handled[0]);
		int first = handled[0];
		// A second drain picks up deferred packets, so handled must grow.
		connection.packetProcessor().processQueuedPackets();
		assertTrue(handled[0] > first);
		TestClient.tickUntil(() -> handled[0] == 40, 20);
		// With the budget off, one drain takes everything.
		perf("packetBudget", "false", () -> !PerfTweaks.packetBudget());
		// handled keeps counting from 40, so reaching 80 after a single drain means all 40 new
		// packets went through at once.
		for (int i = 0; i < 40; i++) connection.packetProcessor().scheduleIfPossible(connection, new SlowPacket(handled));
		connection.packetProcessor().processQueuedPackets();
		assertEquals(80, handled[0]);
		perf("packetBudget", "true", PerfTweaks::packetBudget);
	}

	@Test
	void passengersOfAnUnknownVehicleWaitForItsSpawn() {
		Minecraft mc = world();
		ClientPacketListener connection = mc.getConnection();
		// Vehicle 4242 does not exist yet, so the player cannot be seated. The link must be kept
		// rather than dropped.
		connection.handleSetEntityPassengersPacket(new ClientboundSetPassengersPacket(4242, new int[] {mc.player.getId()}));
		assertFalse(mc.player.isPassenger());
		// Once 4242 spawns, the held link is applied and the player rides it.
		connection.handleAddEntity(new ClientboundAddEntityPacket(4242, UUID.randomUUID(), 0.5, -60, 0.5));
		assertSame(mc.level.getEntity(4242), mc.player.getVehicle());
	}

	@Test
	void everyFrameDurationReachesTheHudFeed() {
		world();
		long frames = PresentTimer.frames();
		TestClient.ticks(130);
		// The frame counter moves exactly once per tick: 130 ticks add 130.
		assertEquals(frames + 130, PresentTimer.frames());
		assertTrue(DorlavioHud.maxFrameMs() > 0);
		// The 1% low is recomputed at most once a second.
		TestClient.tickUntil(() -> DorlavioHud.onePercentLowFps() > 0, 40);
		// The runTick gate hook has run; the stand-in's timer query never has a reading.
		assertFalse(GpuFrameTimer.source().contains("never ran"), GpuFrameTimer.source());
		// -1 stands for no GPU reading.
		assertEquals(-1L, DorlavioHud.gpuFrameNanos());
	}

	@Test
	void hudCompositorCapturesAndReplaysOnlyWhileOn() {
		Minecraft mc = world();
		TestClient.ticks(2);
		long captures = HudCompositor.captures();
		// Two ticks are enough for at least one capture, and the compositor reports itself
		// engaged.
		assertTrue(captures > 0 && HudCompositor.engaged());
		// A frame with no tick in between replays the capture.
		long cached = HudCompositor.cachedFrames();
		mc.runTick(false);
		// The replay adds one cached frame without a new capture.
		assertEquals(cached + 1, HudCompositor.cachedFrames());
		assertEquals(captures, HudCompositor.captures());
		perf("hudCompositor", "false", () -> !PerfTweaks.hudCompositor());
		captures = HudCompositor.captures();
		cached = HudCompositor.cachedFrames();
		TestClient.ticks(2);
		mc.runTick(false);
		// With the compositor off, neither counter moves across ticks or extra frames.
		assertEquals(captures, HudCompositor.captures());
		assertEquals(cached, HudCompositor.cachedFrames());
		perf("hudCompositor", "true", PerfTweaks::hudCompositor);
	}

	@Test
	void renderStatePoolReusesEntityStatesOnlyWhileOn() {
		Minecraft mc = world();
		// Third-person view puts the player's own entity on screen, which gives the pool states to
		// reuse.
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		perf("renderStatePool", "true", PerfTweaks::renderStatePool);
		long reused = RenderStatePool.reuseCount();
		TestClient.ticks(3);
		assertTrue(RenderStatePool.reuseCount() > reused, RenderStatePool.summary());
		perf("renderStatePool", "false", () -> !PerfTweaks.renderStatePool());
		reused = RenderStatePool.reuseCount();
		TestClient.ticks(3);
		assertEquals(reused, RenderStatePool.reuseCount());
		// Puts the camera back for later tests.
		mc.options.setCameraType(CameraType.FIRST_PERSON);
	}

	@Test
	void entityBuriedInTheFloorIsCulledOnlyWhileOn() {
		Minecraft mc = world();
		// Entity 777 is placed at y -80, inside the floor. Its render state is found below by that
		// height.
		mc.getConnection().handleAddEntity(new ClientboundAddEntityPacket(777, UUID.randomUUID(), 0.5, -80, 0.5));
		// The same list reference is read after each tick below.
		List<EntityRenderState> states = mc.gameRenderer.gameRenderState().levelRenderState.entityRenderStates;
		TestClient.ticks(1);
		assertTrue(states.stream().anyMatch(s -> s.y == -80), "extracted while the cull is off");
		perf("dorlavioEntityCull", "true", PerfTweaks::dorlavioEntityCull);
		// Waits until a frame reports a cull, then runs one more tick so the extraction reflects
		// it.
		TestClient.tickUntil(() -> DorlavioEntityCull.lastFrameCulled() > 0, 100);
		TestClient.ticks(1);
		assertTrue(states.stream().noneMatch(s -> s.y == -80), "culled entity not extracted");
		perf("dorlavioEntityCull", "false", () -> !PerfTweaks.dorlavioEntityCull());
		TestClient.ticks(1);
		assertTrue(states.stream().anyMatch(s -> s.y == -80));
	}

	@Test
	void guiStrataFastPathAnswersAsTheScanOnAndOff() throws Exception {
		TestClient.boot();
		// The method is reached by reflection with access checks turned off.
		Method navigate = GuiRenderState.class.getDeclaredMethod("navigateToAboveHighestElementWithIntersectingBounds", ScreenRectangle.class);
		navigate.setAccessible(true);
		// The same cases run with the fast path on and off, and both must give the same answers.
		for (String on : List.of("true", "false")) {
			perf("guiStrataFastPath", on, () -> PerfTweaks.guiStrataFastPath() == Boolean.parseBoolean(on));
			GuiRenderState state = new GuiRenderState();
			// Two 10 by 10 boxes, at x 0 to 10 and x 20 to 30.
			state.addGuiElement(new GuiElementRenderState.Plain(null, new ScreenRectangle(0, 0, 10, 10)));
			state.addGuiElement(new GuiElementRenderState.Plain(null, new ScreenRectangle(20, 0, 10, 10)));
			// Each query is asked twice, so repeated calls on one state must agree.
			for (int pass = 0; pass < 2; pass++) {
				// x 25 to 35 overlaps the second box, so the result is true. x 12 to 18 falls in
				// the gap and y 40 to 50 lies below both, so those are false.
				assertEquals(true, navigate.invoke(state, new ScreenRectangle(25, 5, 10, 10)), on);
				assertEquals(false, navigate.invoke(state, new ScreenRectangle(12, 0, 6, 10)), on);
				assertEquals(false, navigate.invoke(state, new ScreenRectangle(0, 40, 50, 10)), on);
			}
		}
		perf("guiStrataFastPath", "true", PerfTweaks::guiStrataFastPath);
	}

	@Test
	void guiItemResolvesAreCachedOnlyWhileOn() {
		Minecraft mc = world();
		// A stone item with stack size 64, used in a stack of 3.
		ItemStack stack = new ItemStack(new Item(Identifier.withDefaultNamespace("stone"), 64, 0), 3);
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc, new GuiRenderState(), 0, 0);
		graphics.item(stack, 0, 0);
		// After one draw, a lookup with the same arguments finds an entry.
		assertNotNull(GuiItemResolveCache.lookup(stack, mc.level, mc.player, 0));
		perf("guiItemResolveCache", "false", () -> !PerfTweaks.guiItemResolveCache());
		// Clears what was stored while the cache was on, so a null after the next draw shows
		// nothing new was stored.
		GuiItemResolveCache.invalidate();
		graphics.item(stack, 0, 0);
		assertNull(GuiItemResolveCache.lookup(stack, mc.level, mc.player, 0));
		perf("guiItemResolveCache", "true", PerfTweaks::guiItemResolveCache);
	}

	@Test
	void junctionSafeFilesCreateFoldersBehindASymlink() throws Exception {
		Path root = Files.createTempDirectory("junction");
		Path real = Files.createDirectories(root.resolve("real"));
		// Folders and files created through the link must appear under the real directory.
		Path link = Files.createSymbolicLink(root.resolve("link"), real);
		JunctionSafeFiles.createDirectories(link.resolve("saves/world"));
		assertTrue(Files.isDirectory(real.resolve("saves/world")));
		JunctionSafeFiles.createFile(link.resolve("saves/world/level.dat"));
		assertTrue(Files.isRegularFile(real.resolve("saves/world/level.dat")));
	}

	@Test
	void windowsTimerAndBorderlessFullscreenDoNothingOffWindows() {
		Minecraft mc = TestClient.boot();
		// No thread named dorlavio-timer-restore may exist when not on Windows.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("dorlavio-timer-restore")));
		var window = mc.getWindow();
		window.toggleFullScreen();
		assertTrue(window.isFullscreen());
		// Fullscreen is reached without a soft screen, so the borderless path was not taken.
		assertFalse(window.isSoftScreen());
		window.toggleFullScreen();
		assertFalse(window.isFullscreen());
	}
}
