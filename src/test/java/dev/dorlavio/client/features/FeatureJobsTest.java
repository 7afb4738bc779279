/*
 * Runs the HUD widgets and gameplay modules in a booted survival world and checks what they show
 * and where they are drawn. It also checks how they react to keys, scrolling, clicks, share codes,
 * edits to the config file, server control payloads and world lock files. The tests share one
 * static client. Those that join a server or another world re-enter the "jobs" world at the end,
 * and most clear their placements and switch their modules back off. A private helper builds share
 * codes by deflating JSON and Base64-encoding it, and layer runs a single vanilla HUD layer
 * through the Fabric registry to see whether a module draws in place of the game's element or
 * hands back to it.
 */
package dev.dorlavio.client.features;

import static dev.dorlavio.client.features.Modules.set;
import static dev.dorlavio.client.features.Modules.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.cosmetics.FitShare;
import dev.dorlavio.client.features.modules.FreecamModule;
import dev.dorlavio.client.mixin.BossHealthOverlayAccessor;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HUD widgets and gameplay modules as the booted client runs them in a world. */
class FeatureJobsTest {
    /**
     * Set once by boot and shared by every test, so a test's leftovers, such as position, options
     * and toggles, carry into later ones.
     */
    static Minecraft mc;

    @BeforeAll
    static void boot() {
        mc = TestClient.boot();
        mc.enterWorld("jobs", GameType.SURVIVAL);
        TestClient.ticks(2);
    }

    @Test
    void widgetsShowTheGameStateAndSitWhereTheyArePlaced() {
        set("effects", true);
        set("armor", true);
        // x -3.5 floors to -4 and z 1200.2 to 1200, the text the coords check expects; truncation
        // toward zero would give -3 instead.
        mc.player.setPos(-3.5, -60, 1200.2);
        mc.player.addEffect(new MobEffectInstance(new Holder.Reference<>(new MobEffect(Component.literal("Speed"), true)),
                1250, 1, true));
        mc.player.setItemSlot(EquipmentSlot.HEAD,
                new ItemStack(new Item(Identifier.withDefaultNamespace("iron_helmet"), 1, 165), 1));
        TestClient.ticks(1);
        assertTrue(shown("coords").startsWith("-4  -60  1200"), shown("coords"));
        assertEquals("Speed 21:02;", shown("effects"));
        assertTrue(shown("armor").startsWith("minecraft:iron_helmet:0!;"), shown("armor"));
        // drawn by the Dorlavio HUD element, flowed apart from each other
        float[] coords = DorlavioHud.LAST_RECTS.get("coords").clone();
        float[] fps = DorlavioHud.LAST_RECTS.get("fps");
        // Two boxes do not overlap when one lies wholly below, above, right or left of the other.
        assertTrue(coords[1] >= fps[1] + fps[3] || fps[1] >= coords[1] + coords[3] || coords[0] >= fps[0] + fps[2]
                || fps[0] >= coords[0] + coords[2], "overlap");
        // a saved placement: the top-right corner at twice the size
        FeaturesConfig.get().setPlacement("coords", HudAnchor.TOP_RIGHT, 0, 0, 2f);
        TestClient.ticks(1);
        float[] placed = DorlavioHud.LAST_RECTS.get("coords");
        // The width must grow by the placed scale over the default one: with default 1 and a first
        // width of 60, the placed width is 120, give or take 2.
        assertEquals(2f / ((HudModule) FeaturesManager.byId("coords")).defaultScale() * coords[2], placed[2], 2f);
        // Top-right at offset 0 puts the right edge on the window's width in window pixels.
        assertEquals(mc.getWindow().getWidth(), placed[0] + placed[2], 2f);
        FeaturesConfig.get().clearPlacement("coords");
    }

    @Test
    void zoomDividesTheFovWhileHeldAndScrollDeepensIt() {
        var camera = mc.gameRenderer.mainCamera();
        float fov = mc.options.fov().get();
        TestClient.input("press c");
        // The zoom eases in over ticks, hence the wait. With a 70° fov the target is 23.3°, and
        // one scroll notch deepens it to 19.8° (70 / 3.54).
        TestClient.tickUntil(() -> Math.abs(camera.calculateFov(1f) - fov / 3f) < 0.1f, 40);
        TestClient.input("scroll 100 100 1");
        TestClient.tickUntil(() -> Math.abs(camera.calculateFov(1f) - fov / 3.54f) < 0.1f, 40);
        TestClient.input("release c");
        // Checked for exact equality: on release the camera must return to the player's fov
        // itself.
        TestClient.tickUntil(() -> camera.calculateFov(1f) == fov, 40);
    }

    @Test
    void toggleSprintHoldsTheKeyAndALayoutTurningItOffReleasesIt() {
        set("sprint", true);
        TestClient.ticks(1);
        assertTrue(mc.options.keySprint.isDown());
        // Two exports taken with sprint on and off, to be applied later the other way round.
        String on = LayoutShare.export();
        set("sprint", false);
        String off = LayoutShare.export();
        set("sprint", true);
        TestClient.ticks(1);
        // Applying returns a positive count when the layout is taken and -1 for text that is no
        // layout code. Turning sprint off through a layout must also release the held key.
        assertTrue(LayoutShare.apply(off) > 0);
        assertFalse(mc.options.keySprint.isDown());
        assertFalse(FeaturesManager.byId("sprint").enabled());
        assertTrue(LayoutShare.apply(on) > 0);
        assertTrue(FeaturesManager.byId("sprint").enabled());
        assertEquals(-1, LayoutShare.apply("not a layout"));
        set("sprint", false);
    }

    @Test
    void profileCodesCarrySliderValuesAndRefuseBadCodes() {
        FeaturesConfig.get().setOption("fullbright", "level", "12");
        FeaturesConfig.get().setOption("blockoverlay", "opacity", "45");
        String code = ProfileShare.export();
        FeaturesConfig.get().setOption("fullbright", "level", "4");
        FeaturesConfig.get().setOption("blockoverlay", "opacity", "99");
        assertTrue(ProfileShare.apply(code).valid());
        assertEquals(12f, FeaturesManager.byId("fullbright").floatOption("level"));
        assertEquals(45f, FeaturesManager.byId("blockoverlay").floatOption("opacity"));
        // The prefix alone is not enough; a body that does not decode makes the result invalid.
        assertFalse(ProfileShare.apply("dorlavio-profile/1:garbage").valid());
    }

    @Test
    void profileSliderValuesOutsideTheRangeOrNotNumbersAreDropped() {
        // 99 is past the level's range, and "1e1" is no plain number even though Float.parseFloat
        // would read it as 10.
        String json = "{\"modules\":{\"fullbright\":{\"options\":{\"level\":\"99\"}},"
                + "\"blockoverlay\":{\"options\":{\"opacity\":\"1e1\"}}}}";
        ProfileShare.Result result = ProfileShare.apply(code(ProfileShare.PREFIX, json, false));
        assertTrue(result.valid());
        // both fall back to their defaults, not to a clamped or parsed value
        assertEquals(8f, FeaturesManager.byId("fullbright").floatOption("level"));
        assertEquals(20f, FeaturesManager.byId("blockoverlay").floatOption("opacity"));
    }

    /** A share code of {@code json}; with a dictionary, the stream's header asks for one. */
    private static String code(String prefix, String json, boolean dictionary) {
        // A preset dictionary set before any input makes the zlib header carry the dictionary
        // flag, so an inflater cannot go on without that dictionary.
        Deflater deflater = new Deflater();
        if (dictionary) deflater.setDictionary(new byte[] {1, 2, 3});
        deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        // 512 bytes hold the short JSON these tests use; after finish, one deflate call writes the
        // whole stream, and n is the length written.
        byte[] buf = new byte[512];
        int n = deflater.deflate(buf);
        // URL-safe Base64 without padding, right after the prefix.
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(buf, n));
    }

    @Test
    void sharedCodesPlaceAWordCoordinateAtItsDefaultAndRefuseADictionaryStream() {
        set("coords", true);
        // x is the word "left" rather than a number, and y is a number.
        String json = "{\"coords\":{\"anchor\":\"top-left\",\"x\":\"left\",\"y\":40}}";
        // The count 1 is the single module in the JSON. The word coordinate gives coords its
        // default x of 16.
        assertEquals(1, LayoutShare.apply(code("dorlavio-hud/1:", json, false)));
        assertEquals(16f, FeaturesConfig.get().placement((HudModule) FeaturesManager.byId("coords")).x);
        // The profile code wraps the same entry under "modules", and its numeric y of 40 is taken.
        assertTrue(ProfileShare.apply(code(ProfileShare.PREFIX, "{\"modules\":" + json + "}", false)).valid());
        assertEquals(40f, FeaturesConfig.get().placement((HudModule) FeaturesManager.byId("coords")).y);

        // a corrupt code whose header asks for a preset dictionary is refused, not inflated forever
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertEquals(-1, LayoutShare.apply(code("dorlavio-hud/1:", json, true)));
            assertFalse(ProfileShare.apply(code(ProfileShare.PREFIX, json, true)).valid());
            assertEquals(FitShare.NOT_A_CODE, FitShare.apply(code(FitShare.PREFIX, "{}", true)));
        });
        FeaturesConfig.get().clearPlacement("coords");
    }

    @Test
    void togglesPersistInFeaturesJsonAndAreReReadWhenItChanges() throws Exception {
        set("clock", true);
        Path file = TestClient.gameDir().resolve("config/dorlavio/features.json");
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonObject clock = root.getAsJsonObject("modules").getAsJsonObject("clock");
        assertTrue(clock.get("enabled").getAsBoolean());
        // the file is edited behind the client's back
        clock.addProperty("enabled", false);
        Files.writeString(file, root.toString());
        // The modification time is pushed 5 s ahead, so a check by file time sees this edit as
        // newer than the client's own last write even on coarse file clocks.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        TestClient.tickUntil(() -> !FeaturesManager.byId("clock").enabled(), 100);
    }

    @Test
    void aPlacementKeepsItsScaleOverARestart() {
        FeaturesConfig.get().setPlacement("fps", HudAnchor.TOP_LEFT, 10, 10, 1.15f);
        // Rereads the file in place, so the check covers what was written to disk, not the value
        // held in memory.
        FeaturesConfig.init(); // read back from features.json, as the next start does
        assertEquals(1.15f, FeaturesConfig.get().placement((HudModule) FeaturesManager.byId("fps")).scale);
        FeaturesConfig.get().clearPlacement("fps");
    }

    @Test
    void aServersControlPayloadDisablesModulesUntilALaterOneLiftsThem() throws Exception {
        set("zoom", true);
        set("clock", true);
        TestClient.input("connect localhost");
        // The payload lists the modules to disable; "v" is the payload's own field.
        TestClient.input("payload cinder:control {\"v\":1,\"disabled\":[\"zoom\",\"clock\"]}");
        TestClient.ticks(1);
        assertFalse(FeaturesManager.byId("zoom").enabled());
        assertFalse(FeaturesManager.byId("clock").enabled());
        // policies are taken at most once a second
        Thread.sleep(1000);
        // An empty list in a later payload lifts both modules.
        TestClient.input("payload cinder:control {\"disabled\":[]}");
        TestClient.ticks(1);
        assertTrue(FeaturesManager.byId("zoom").enabled());
        assertTrue(FeaturesManager.byId("clock").enabled());
        // Re-entering the world leaves the server, so later tests run in singleplayer again.
        mc.enterWorld("jobs", GameType.SURVIVAL);
    }

    @Test
    void aWorldsLockFileHoldsModulesOffInThatWorld() throws Exception {
        Path save = mc.gameDirectory.toPath().resolve("saves/locked");
        Files.createDirectories(save);
        // The lock file sits inside that world's save folder and lists the modules to block.
        Files.writeString(save.resolve("dorlavio-locks.json"), "{\"blocked\":[\"coords\"]}");
        mc.enterWorld("locked", GameType.SURVIVAL);
        TestClient.tickUntil(() -> !FeaturesManager.byId("coords").enabled(), 40);
        mc.enterWorld("jobs", GameType.SURVIVAL);
        // Back in the other world coords comes on again, so the lock does not change the saved
        // toggle.
        TestClient.tickUntil(() -> FeaturesManager.byId("coords").enabled(), 40);
    }

    @Test
    void freecamDetachesAndSteersTheCameraAndExitsOnDamage() {
        set("freecam", true);
        // Full health first, so the later drop to 15 registers as damage.
        mc.player.setHealth(20f);
        TestClient.input("key k");
        TestClient.ticks(1);
        assertTrue(FreecamModule.active());
        Vec3 start = mc.gameRenderer.mainCamera().position();
        TestClient.input("press w");
        // the flight is timed in real frames
        TestClient.tickUntil(() -> mc.gameRenderer.mainCamera().position().z - start.z > 1, 40);
        TestClient.input("release w");
        // Only the camera moved: the player's own height is unchanged.
        assertEquals(-60, mc.player.getY());
        mc.player.setHealth(15f);
        TestClient.ticks(1);
        assertFalse(FreecamModule.active());
        set("freecam", false);
    }

    @Test
    void stopwatchKeysStartStopAndReset() throws Exception {
        set("stopwatch", true);
        HudModule stopwatch = (HudModule) FeaturesManager.byId("stopwatch");
        TestClient.input("key j");
        TestClient.ticks(1);
        Thread.sleep(300);
        long running = (Long) stopwatch.contentKey(mc);
        // The key's lowest bit is the running flag; a value above 1 after the 300 ms sleep shows
        // elapsed time in the higher bits.
        assertEquals(1, running & 1);
        assertTrue(running > 1);
        TestClient.input("key j");
        TestClient.ticks(1);
        // A second press stops it and clears the flag.
        assertEquals(0, (Long) stopwatch.contentKey(mc) & 1);
        set("stopwatch", false);
    }

    @Test
    void tntTimerLabelsTheFuse() {
        PrimedTnt tnt = new PrimedTnt(mc.level);
        // 63 ticks at 20 per second is 3.15 s, shown to one decimal as "3.2".
        tnt.setFuse(63);
        var renderer = mc.getEntityRenderDispatcher().getRenderer(tnt);
        set("tnttimer", true);
        assertEquals("3.2", renderer.createRenderState(tnt, 0f).nameTag.getString());
        set("tnttimer", false);
        // Switched off, the tag falls back to the entity's own name.
        assertEquals(tnt.getName().getString(), renderer.createRenderState(tnt, 0f).nameTag.getString());
    }

    /** Runs one vanilla HUD layer with {@code vanilla} as the game's own element, as a frame does. */
    static void layer(Identifier id, HudElement vanilla) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc, new GuiRenderState(), 0, 0);
        // The registry root for the vanilla id runs the wrapped element, so the vanilla lambda
        // runs only when the module hands the layer back.
        HudElementRegistryImpl.getRoot(id).extractRenderState(graphics, mc.getDeltaTracker(), vanilla);
    }

    @Test
    void crosshairDrawsItsMarkAndHandsBackToVanillaWhenOff() {
        // A one-element array, so the lambdas can write to it.
        boolean[] vanilla = {false};
        set("crosshair", true);
        TestClient.ticks(1);
        BufferedImage frame = GuiGraphicsExtractor.framebuffer();
        int cx = frame.getWidth() / 2, cy = frame.getHeight() / 2;
        boolean marked = false;
        // Scans 13 pixels across the middle row for any colour that is not black; the alpha byte
        // is masked off.
        for (int dx = -6; dx <= 6; dx++) marked |= (frame.getRGB(cx + dx, cy) & 0xFFFFFF) != 0;
        assertTrue(marked);
        layer(VanillaHudElements.CROSSHAIR, (g, d) -> vanilla[0] = true);
        assertFalse(vanilla[0]);
        set("crosshair", false);
        layer(VanillaHudElements.CROSSHAIR, (g, d) -> vanilla[0] = true);
        assertTrue(vanilla[0]);
    }

    @Test
    void bossBarIsMovedAndScaledAsPlacedAndHiddenWhenOff() {
        var bars = ((BossHealthOverlayAccessor) mc.gui.hud.getBossOverlay()).dorlavio$events();
        // One bar in the overlay's map, so the boss-bar layer has something to draw.
        bars.put(UUID.randomUUID(), new LerpingBossEvent());
        List<Matrix3x2f> seen = new ArrayList<>();
        // Copies the pose at the time the game's element draws, since the graphics pose changes
        // afterwards.
        HudElement vanilla = (g, d) -> seen.add(new Matrix3x2f(g.pose()));
        set("bossbar", true);
        layer(VanillaHudElements.BOSS_BAR, vanilla);
        // With no placement the identity pose leaves the bar where the game draws it.
        assertEquals(new Matrix3x2f(), seen.get(0));
        FeaturesConfig.get().setPlacement("bossbar", HudAnchor.TOP_LEFT, 0, 0, 2f);
        layer(VanillaHudElements.BOSS_BAR, vanilla);
        // the natural box (centred, 3 px down) lands in the top-left corner at twice the size
        Matrix3x2f moved = seen.get(1);
        assertEquals(2f, moved.m00, 1e-4);
        int guiW = mc.getWindow().getGuiScaledWidth();
        // 182 is the bar's width in this check. With guiW 480 the natural left edge is 149, so the
        // pose must shift by -298 to land it at 0 at twice the size.
        assertEquals(0f, moved.m20 + 2f * (guiW - 182) / 2f, 1f);
        set("bossbar", false);
        layer(VanillaHudElements.BOSS_BAR, vanilla);
        // Off, the game's element is not called at all, so the list stays at two.
        assertEquals(2, seen.size());
        FeaturesConfig.get().clearPlacement("bossbar");
        set("bossbar", true);
        // Cleared, and the module is left on, so later frames draw no test bar.
        bars.clear();
    }

    @Test
    void inventorySortSendsClicksAroundLockedSlots() {
        var inventory = mc.player.getInventory();
        Item dirt = new Item(Identifier.withDefaultNamespace("dirt"), 64, 0);
        Item diamond = new Item(Identifier.withDefaultNamespace("diamond"), 64, 0);
        inventory.setItem(9, new ItemStack(diamond, 1));
        inventory.setItem(12, new ItemStack(dirt, 4));
        inventory.setItem(30, new ItemStack(dirt, 5));
        set("inventorysort", true);
        // Slot 9 is locked, so the sort must leave the diamond where it is.
        FeaturesConfig.get().setOption("inventorysort", "lockedSlots", "9");
        var screen = new AbstractContainerScreen<InventoryMenu>(mc.player.inventoryMenu, inventory, Component.empty()) { };
        mc.setScreenAndShow(screen);
        int scale = mc.getWindow().getGuiScale();
        // In the 176 by 166 inventory background, 84 is where the main rows start and 18 is the
        // slot pitch; +8 puts the pointer in the middle of the third slot of the second main row.
        int gx = (screen.width - 176) / 2 + 8 + 2 * 18 + 8, gy = (screen.height - 166) / 2 + 84 + 18 + 8;
        // Move takes window pixels, so the gui coordinates are multiplied by the gui scale.
        TestClient.input("move " + gx * scale + " " + gy * scale);
        TestClient.ticks(1);
        TestClient.input("key r");
        // Both conditions together mark the end of the click sequence: the last source stack is
        // gone and nothing is left on the cursor.
        TestClient.tickUntil(() -> inventory.getItem(30).isEmpty() && mc.player.inventoryMenu.getCarried().isEmpty(), 40);
        // the dirt poured into one stack in the first free slot; the locked diamond stays put
        assertEquals(9, inventory.getItem(10).getCount());
        assertEquals(diamond, inventory.getItem(9).getItem());
        mc.setScreenAndShow(null);
        set("inventorysort", false);
    }

    @Test
    void directionServerAndClickWidgetsReadTheGame() {
        set("direction", true);
        set("serveraddress", true);
        set("cps", true);
        // A yaw of 90 faces west, the "W" the direction widget must start with.
        mc.player.setYRot(90f);
        TestClient.input("click 10 10");
        TestClient.input("click 10 10");
        // Two clicks with the default button and one with button 1 feed the click counter.
        TestClient.input("click 10 10 1");
        TestClient.ticks(1);
        assertTrue(shown("direction").startsWith("W"), shown("direction"));
        // The world was entered locally, so no server address is shown.
        assertEquals("Singleplayer", shown("serveraddress"));
        assertEquals("201", shown("cps"));
        assertTrue(DorlavioHud.LAST_RECTS.containsKey("direction") && DorlavioHud.LAST_RECTS.containsKey("cps"));
    }
}
