/*
 * Boots the test client once into a survival world and drives modules through the game hooks they
 * join, checking what each changes. The checks cover the gizmos a frame collects, the gamma option
 * and the saved options file, the tick-rate estimate, the screenshot chat message's click actions,
 * the player's own name tag, and the screen HUD elements see under the editor. All tests share the
 * one client in mc. Most of them turn their modules back off or close their screen at the end, so
 * later tests start from the defaults.
 */
package dev.dorlavio.client.features;

import static dev.dorlavio.client.features.Modules.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.ui.HudEditorScreen;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The module hooks the game joins through the mixins, in a world of the booted client. */
class FeatureHooksTest {
    /**
     * Set once by boot and shared by every test in the class, so state one test leaves behind is
     * what the next one sees.
     */
    static Minecraft mc;

    @BeforeAll
    static void boot() {
        mc = TestClient.boot();
        mc.enterWorld("hooks", GameType.SURVIVAL);
        // Two ticks after entering, so the tests start with the world already ticking.
        TestClient.ticks(2);
    }

    @Test
    void chunkBordersAndBlockOverlayJoinTheFramesGizmos() {
        // x 20.5 lies in chunk 1 and z 5.5 in chunk 0, which gives the bounds the vertical-line
        // check expects.
        mc.player.setPos(20.5, -60, 5.5);
        // Set by hand so the block overlay has an aimed block: the one just below the player's
        // feet.
        mc.hitResult = new BlockHitResult(new Vec3(20.5, -60, 5.5), Direction.UP, new BlockPos(20, -61, 5), false);
        set("chunkborders", true);
        set("blockoverlay", true);
        TestClient.ticks(1);
        // The box check expects block x 20 to start at 19.996 and the block's top, -60, to end at
        // -59.996, an outset of 0.004 on each face.
        List<Object> drawn = Gizmos.collected();
        // the camera's chunk spans x 16..32, z 0..16: its corner verticals run the world's height
        assertTrue(drawn.stream().anyMatch(o -> o instanceof Gizmos.Line l
                && l.from().x == 32 && l.from().z == 16 && l.to().x == 32 && l.to().y > l.from().y));
        // the aimed block, boxed a hair past its faces
        assertTrue(drawn.stream().anyMatch(o -> o instanceof Gizmos.Cuboid c
                && Math.abs(c.box().minX - 19.996) < 1e-6 && Math.abs(c.box().maxY + 59.996) < 1e-6));
        set("chunkborders", false);
        set("blockoverlay", false);
        TestClient.ticks(1);
        // An empty collection one tick after both are off shows that gizmos do not carry over from
        // earlier frames and that neither module draws while off.
        assertTrue(Gizmos.collected().isEmpty());
    }

    @Test
    void fullbrightBoostsGammaButSavesAndRestoresThePlayersOwn() throws Exception {
        // 0.3 is the player's own value, which the module must keep behind its boost.
        mc.options.gamma().set(0.3);
        set("fullbright", true);
        TestClient.ticks(1);
        assertEquals(8.0, mc.options.gamma().get());
        mc.options.save();
        String saved = Files.readString(mc.gameDirectory.toPath().resolve("options.txt"));
        // Saving while boosted must still write the player's 0.3; the file text is the failure
        // message, so a failure shows what was written.
        assertTrue(saved.contains("gamma:0.3"), saved);
        assertEquals(8.0, mc.options.gamma().get());
        set("fullbright", false);
        // Checked with no tick in between, so the restore happens when the toggle is switched off.
        assertEquals(0.3, mc.options.gamma().get());
    }

    @Test
    void theServersTimePacketsGiveTheHudsTickEstimateANumber() {
        set("ping", true);
        // Options are set as strings; this one turns on the tick estimate in the ping widget.
        FeaturesConfig.get().setOption("ping", "tps", "true");
        // Cleared so that an estimate left by earlier ticks cannot end the wait at once.
        TpsTracker.reset();
        // the server sends the time every 20 ticks; the estimate needs three gaps between them
        TestClient.tickUntil(() -> TpsTracker.tps() > 0f, 400);
        // The estimate must not exceed the server's 20 ticks per second.
        assertTrue(TpsTracker.tps() <= 20f);
        assertTrue(((HudModule) FeaturesManager.byId("ping")).visible(mc));
        set("ping", false);
    }

    @Test
    void screenshotKeyMessageGetsShareActionsAndTheCopyClickIsTaken() throws InterruptedException {
        TestClient.input("key f2");
        TestClient.ticks(1);
        List<Component> chat = mc.gui.hud.getChat().messages();
        Component message = chat.get(chat.size() - 1);
        assertTrue(message.getString().contains("Screenshot saved "), message.getString());
        // visit stops at the first styled part whose click event is a Custom one; orElseThrow
        // fails the test when the message has no such part.
        Style copy = message.visit((style, text) -> style.getClickEvent() instanceof ClickEvent.Custom
                ? Optional.of(style) : Optional.<Style>empty(), Style.EMPTY).orElseThrow();
        Screen screen = new Screen(Component.empty()) { };
        // An empty anonymous Screen is enough to route the style through the click handler; true
        // means the handler took the click.
        assertTrue(screen.handleComponentClicked(copy));
        // the copy runs on its worker; the clipboard is read only once it has ended, since reading
        // it while the worker sets it can deadlock inside AWT
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker.getName().equals("dorlavio-screenshot-copy")) {
                assertTrue(worker.join(Duration.ofSeconds(30)), "the copy ends");
            }
        }
        // then the image is on the clipboard, or its path where there is none
        TestClient.tickUntil(() -> mc.keyboardHandler.getClipboard().endsWith(".png") || imageOnClipboard(), 60);
        // other clicks stay vanilla's
        assertFalse(screen.handleComponentClicked(Style.EMPTY));
    }

    /**
     * Any Throwable, such as one from a headless AWT with no system clipboard, counts as no image,
     * so the path check can still pass.
     */
    static boolean imageOnClipboard() {
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor);
        } catch (Throwable headless) {
            return false;
        }
    }

    @Test
    void selfTagShowsYourOwnNameOnlyInThirdPerson() {
        var renderer = mc.getEntityRenderDispatcher().getRenderer(mc.player);
        // Third person, where the module is meant to show the tag.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        set("selftag", false);
        assertNull(renderer.createRenderState(mc.player, 0f).nameTag);
        set("selftag", true);
        assertNotNull(renderer.createRenderState(mc.player, 0f).nameTag);
        // The camera is left in first person after this test.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        assertNull(renderer.createRenderState(mc.player, 0f).nameTag);
        set("selftag", false);
    }

    @Test
    void hudEditorPassSeesNoScreen() {
        List<Screen> seen = new ArrayList<>();
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("cinder", "test_screen_probe"),
                (graphics, delta) -> seen.add(mc.gui.screen()));
        HudEditorScreen editor = new HudEditorScreen(null);
        mc.setScreenAndShow(editor);
        TestClient.ticks(1);
        // The HUD pass saw no screen even though the editor is the open screen.
        assertNull(seen.get(seen.size() - 1));
        assertEquals(editor, mc.gui.screen());
        mc.setScreenAndShow(null);
    }
}
