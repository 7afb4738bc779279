/*
 * Drives the HUD editor and the emote wheel through TestClient's text input commands, then checks
 * the results against DorlavioHud.LAST_RECTS and FeaturesConfig. The editor test is one long
 * sequence in which every step starts from the layout the step before left behind, so moving or
 * removing a step changes the coordinates later steps use. Rects are float arrays of x, y, width
 * and height, in the same pixels as the window width they are compared with.
 */
package dev.dorlavio.client.ui;

import static dev.dorlavio.client.ui.Ui.click;
import static dev.dorlavio.client.ui.Ui.get;
import static dev.dorlavio.client.ui.Ui.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.emotes.Emote;
import dev.dorlavio.client.emotes.EmoteEngine;
import dev.dorlavio.client.features.DorlavioHud;
import dev.dorlavio.client.features.FeaturesConfig;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.HudModule;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class HudEditorTest {
    /**
     * Returns a copy, so a rect kept in a local keeps its values whatever later frames do to the
     * map.
     */
    private static float[] fps() {
        return DorlavioHud.LAST_RECTS.get("fps").clone();
    }

    private static void input(String format, Object... args) {
        // Locale.ROOT keeps %.1f printing a dot decimal under any default locale. Two ticks let
        // the game handle the input before the next step reads the result.
        TestClient.input(String.format(Locale.ROOT, format, args));
        TestClient.ticks(2);
    }

    private static void pause() throws InterruptedException {
        Thread.sleep(300); // apart enough not to make a double click
    }

    @Test
    void editorDragsSnapsScalesResetsRemovesAndSharesTheLayout() throws InterruptedException {
        Minecraft mc = TestClient.boot();
        mc.enterWorld("editor", GameType.CREATIVE);
        // Right shift opens the main menu; its editRect button then opens the editor.
        TestClient.input("key right.shift");
        TestClient.ticks(2);
        click((float[]) get(screen(), "editRect"));
        assertInstanceOf(HudEditorScreen.class, screen());
        HudModule fps = (HudModule) FeaturesManager.byId("fps");
        FeaturesConfig config = FeaturesConfig.get();

        // Dropped 3 px right of the centre line, it snaps onto it.
        float[] r = fps();
        // The drag starts at the widget's centre and ends 3 px right of the window's centre at y
        // 200. When snapped, x equals (fbW - width) / 2; for example, 854 wide and a 100 px widget
        // gives 377.
        int fbW = mc.getWindow().getWidth();
        input("drag %.1f %.1f %.1f 200", r[0] + r[2] / 2, r[1] + r[3] / 2, fbW / 2f + 3);
        r = fps();
        assertEquals((fbW - r[2]) / 2f, r[0], 0.5f);

        // Two scroll notches over the widget raise its scale by 0.1 above the default, and its
        // drawn width grows.
        input("scroll %.1f %.1f 2", r[0] + r[2] / 2, r[1] + r[3] / 2);
        assertEquals(fps.defaultScale() + 0.1f, config.placement(fps).scale, 1e-4f);
        assertTrue(fps()[2] > r[2], "scaled up on screen");
        // The pause keeps the first click from pairing with earlier input. The two clicks after it
        // are close enough to count as a double click, which resets the scale.
        pause();
        input("click %.1f %.1f", r[0] + 4, r[1] + 4);
        input("click %.1f %.1f", r[0] + 4, r[1] + 4);
        assertEquals(fps.defaultScale(), config.placement(fps).scale, 1e-4f, "double click resets");

        pause();
        // Empties the clipboard first, so a non-blank value afterwards must come from the copy
        // button.
        mc.keyboardHandler.setClipboard("");
        click((float[]) get(screen(), "copyRect"));
        String code = mc.keyboardHandler.getClipboard();
        assertFalse(code.isBlank());
        float before = config.placement(fps).x;
        r = fps();
        pause();
        // Moves the widget to about (120, 300) so the paste has a visible change to undo.
        input("drag %.1f %.1f 120 300", r[0] + r[2] / 2, r[1] + r[3] / 2);
        assertTrue(Math.abs(config.placement(fps).x - before) > 1f);
        pause();
        click((float[]) get(screen(), "pasteRect"));
        assertEquals(before, config.placement(fps).x, 0.01f, "the pasted code puts it back");

        r = fps();
        // Hovering first makes the widget the target of the delete key, which turns the module
        // off; undo turns it back on.
        input("move %.1f %.1f", r[0] + r[2] / 2, r[1] + r[3] / 2);
        TestClient.input("key delete");
        assertFalse(fps.enabled());
        TestClient.ticks(2);
        pause();
        click((float[]) get(screen(), "undoRect"));
        assertTrue(fps.enabled());

        // Scaled up past the width of a small window, the widget still drags, pinned to the left edge.
        r = fps();
        // Forty notches make the widget very large. The window is then made 10 px narrower than
        // the widget, so the widget cannot fit.
        input("scroll %.1f %.1f 40", r[0] + r[2] / 2, r[1] + r[3] / 2);
        mc.getWindow().setWindowed((int) fps()[2] - 10, 480);
        TestClient.ticks(2);
        r = fps();
        assertTrue(r[2] > mc.getWindow().getWidth(), "wider than the window");
        pause();
        // Dragging 30 px right and 150 px down leaves x pinned at 0 while y still moves by the
        // full 150.
        input("drag %.1f %.1f %.1f %.1f", r[0] + r[2] / 2, r[1] + r[3] / 2, r[0] + r[2] / 2 + 30, r[1] + r[3] / 2 + 150);
        assertEquals(0f, fps()[0], 0.5f);
        assertEquals(r[1] + 150, fps()[1], 0.5f);
        // Restores the 854 by 480 window so other tests keep their size.
        mc.getWindow().setWindowed(854, 480);
        // Escape leaves the editor for the main menu, not for the game.
        TestClient.input("key escape");
        assertInstanceOf(DorlavioScreen.class, screen());
        mc.setScreenAndShow(null);
    }

    @Test
    void wheelPlaysTheHoveredEmoteOnRelease() {
        Minecraft mc = TestClient.boot();
        // Tests share one booted client, so a world is entered only if none is loaded yet.
        if (mc.player == null) mc.enterWorld("wheel", GameType.CREATIVE);
        Emote first = EmoteEngine.wheel().get(0);
        TestClient.input("press b");
        TestClient.ticks(2);
        assertInstanceOf(EmoteWheelScreen.class, screen());
        // The wheel's outer radius is 0.31 of the smaller window side. The pointer goes to 0.7 of
        // that radius straight above the centre; for 854 by 480 that is 148.8 and 104.2 px.
        float outer = Math.min(mc.getWindow().getWidth(), mc.getWindow().getHeight()) * 0.31f;
        input("move %.1f %.1f", mc.getWindow().getWidth() / 2f, mc.getWindow().getHeight() / 2f - outer * 0.7f);
        // Releasing the key closes the wheel and plays the hovered slot; the test expects that
        // slot to be wheel entry 0.
        TestClient.input("release b");
        assertNull(screen());
        assertEquals(first, EmoteEngine.active());
        EmoteEngine.stop();
    }
}
