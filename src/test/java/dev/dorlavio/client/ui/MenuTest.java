/*
 * Checks the main menu's tabs by clicking rects read from screen fields through the Ui helpers,
 * then inspecting config, loadout, outfit and emote state. OrderAnnotation runs the seven tests in
 * their Order numbers, and they share one booted client and world. The menu helpers open and close
 * the screen around each test, and test 5 puts the GUI scale back to auto once it is done.
 */
package dev.dorlavio.client.ui;

import static dev.dorlavio.client.ui.Ui.click;
import static dev.dorlavio.client.ui.Ui.find;
import static dev.dorlavio.client.ui.Ui.get;
import static dev.dorlavio.client.ui.Ui.rect;
import static dev.dorlavio.client.ui.Ui.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.OutfitPresets;
import dev.dorlavio.client.emotes.Emote;
import dev.dorlavio.client.emotes.EmoteEngine;
import dev.dorlavio.client.features.DorlavioHud;
import dev.dorlavio.client.features.FeaturesConfig;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.ui.slate.UiScale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The first test enters the world that later tests reuse, so the order is required.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    private static DorlavioScreen openMenu() {
        // The key toggles the menu, so it is pressed only when the menu is not already open;
        // pressing it on an open menu closes it.
        if (!(screen() instanceof DorlavioScreen)) TestClient.input("key right.shift");
        TestClient.ticks(3);
        return assertInstanceOf(DorlavioScreen.class, screen());
    }

    private static Minecraft inWorld() {
        Minecraft mc = TestClient.boot();
        if (mc.player == null) mc.enterWorld("menu", GameType.SURVIVAL);
        return mc;
    }

    private static void close() {
        // Closes by setting no screen rather than by key, so it works whatever screen is showing.
        TestClient.boot().setScreenAndShow(null);
        TestClient.ticks(1);
    }

    @Test
    @Order(1)
    void pauseMenuButtonAndRightShiftOpenTheMenu() {
        inWorld();
        TestClient.ticks(2);
        TestClient.input("key escape");
        PauseScreen pause = assertInstanceOf(PauseScreen.class, screen());
        // The button is found by its translation key, because its label text may vary.
        AbstractWidget open = pause.widgets().stream()
                .filter(w -> w.getMessage().getContents() instanceof TranslatableContents tc
                        && tc.getKey().equals("menu.dorlavio.open"))
                .findFirst().orElseThrow();
        // Widget positions are in GUI units; adding 5 lands inside the button, and doubling turns
        // the point into window pixels at a GUI scale of 2. For example, a button at (100, 80) is
        // clicked at (210, 170).
        TestClient.input("click " + (open.getX() + 5) * 2 + " " + (open.getY() + 5) * 2);
        assertInstanceOf(DorlavioScreen.class, screen());
        TestClient.input("key right.shift");
        assertNull(screen(), "the menu key closes the menu");
        openMenu();
        close();
    }

    @Test
    @Order(2)
    void modsTabTogglesAModuleAndChangesItsOption() {
        DorlavioScreen menu = openMenu();
        FeaturesConfig config = FeaturesConfig.get();
        // A row reaching below the list's bottom takes no click on its hidden part.
        float bottom = (float) get(menu, "modsY") + (float) get(menu, "modsH");
        Object hidden = Ui.list(menu, "moduleRows").stream()
                .filter(row -> (float) get(row, "y") + (float) get(row, "baseH") > bottom + 4).findFirst().orElseThrow();
        String id = ((Module) get(hidden, "module")).id();
        boolean on = config.enabled(id);
        float[] r = rect(hidden);
        // Clicks a 4 px strip starting at the list's bottom edge, or at the row's top if that is
        // lower. That strip lies entirely in the hidden part, so the module's state must stay
        // unchanged.
        click(new float[] {r[0], Math.max(r[1], bottom), r[2], 4});
        assertEquals(on, config.enabled(id));

        boolean was = config.enabled("ping");
        // A click on the row body toggles the module.
        click(rect(find(menu, "moduleRows", "module", "ping")));
        assertEquals(!was, config.enabled("ping"));

        click((float[]) get(find(menu, "moduleRows", "module", "fps"), "chevron"));
        // Rows are laid out anew each frame while the panel opens.
        TestClient.tickUntil(() -> (float) get(find(menu, "moduleRows", "module", "fps"), "expand") >= 0.997f, 40);
        // The option line is matched by its option object, which is looked up by the key
        // frametime.
        Object line = find(find(menu, "moduleRows", "module", "fps"), "lines", "option", FeaturesManager.byId("fps").optionList().stream()
                .filter(o -> o.key.equals("frametime")).findFirst().orElseThrow());
        click((float[]) get(line, "toggle"));
        // The toggle stores the option as the string "true".
        assertEquals("true", config.option(FeaturesManager.byId("fps"), "frametime"));
        close();
    }

    @Test
    @Order(3)
    void searchFindsModulesOptionsCosmeticsAndEmotes() {
        DorlavioScreen menu = openMenu();
        // The query "1% lows" names no module, so the fps row must be reached through one of its
        // options.
        TestClient.input("type 1% lows");
        TestClient.ticks(2);
        find(menu, "moduleRows", "module", "fps"); // by its option's label
        TestClient.input("key ctrl+backspace");
        TestClient.input("type beanie");
        TestClient.ticks(2);
        // A jump chip switches the menu to the section holding that result.
        click(rect(find(menu, "jumpChips", "label", "Bear Beanie")));
        assertEquals("COSMETICS", get(menu, "section").toString());
        // Closes and reopens before searching for the emote.
        close();
        menu = openMenu();
        TestClient.input("type griddy");
        TestClient.ticks(2);
        click(rect(find(menu, "jumpChips", "label", "Griddy")));
        assertEquals("EMOTES", get(menu, "section").toString());
        close();
    }

    @Test
    @Order(4)
    void profileCopyThenPasteRestores() {
        Minecraft mc = TestClient.boot();
        DorlavioScreen menu = openMenu();
        // Copying puts the profile code on the clipboard.
        click((float[]) get(menu, "copyProfileRect"));
        String code = mc.keyboardHandler.getClipboard();
        assertFalse(code.isBlank());
        boolean was = FeaturesConfig.get().enabled("cps");
        click(rect(find(menu, "moduleRows", "module", "cps")));
        assertEquals(!was, FeaturesConfig.get().enabled("cps"));
        // Pasting restores cps to its state before the toggle, and the clipboard then holds a
        // different code.
        click((float[]) get(menu, "pasteProfileRect"));
        assertEquals(was, FeaturesConfig.get().enabled("cps"));
        assertFalse(code.equals(mc.keyboardHandler.getClipboard()), "the replaced profile is left to undo");
        close();
    }

    /** The slip: the ghost was sized and placed with the menu's scale, the HUD draws with its own. */
    @Test
    @Order(5)
    void aWidgetDraggedOutLandsWhereDroppedAtItsGhostSize() {
        Minecraft mc = inWorld(); // the HUD draws in a world
        // GUI scale 1 gives the HUD a smaller scale than the menu's, which the next line confirms
        // before the drag.
        mc.options.guiScale().set(1); // the HUD's scale (0.75) now differs from the menu's (0.85)
        mc.resizeGui();
        assertTrue(UiScale.hud(mc.getWindow()) < UiScale.menu(mc.getWindow(), 752f, 504f));
        DorlavioScreen menu = openMenu();
        Object row = find(menu, "moduleRows", "module", "coords");
        // Drags the coords row out of the menu onto the HUD, dropping it at (250, 18).
        Ui.drag(rect(row), 250, 18);
        // The ghost's width must be read before the menu closes.
        float ghostW = (float) get(menu, "ghostW");
        close();
        TestClient.ticks(2);
        float[] r = DorlavioHud.LAST_RECTS.get("coords");
        // Once drawn by the HUD, the widget's centre sits within 1.5 px of the drop point and its
        // width within 1 px of the ghost's.
        assertEquals(250f, r[0] + r[2] / 2, 1.5f);
        assertEquals(18f, r[1] + r[3] / 2, 1.5f);
        assertEquals(ghostW, r[2], 1f);
        // 0 restores the automatic GUI scale for later tests.
        mc.options.guiScale().set(0);
        mc.resizeGui();
    }

    @Test
    @Order(6)
    void cosmeticsTabWearsTakesOffTriesOnAndSavesAFit() {
        DorlavioScreen menu = openMenu();
        click(rect(find(menu, "sideItems", "slot", CosmeticSlot.HEAD)));
        TestClient.ticks(2);
        // Dragging 40 px right of the preview's centre must change the model's yaw.
        float yaw = (float) get(menu, "dragYaw");
        float[] preview = (float[]) get(menu, "previewCard");
        Ui.drag(preview, preview[0] + preview[2] / 2 + 40, preview[1] + preview[3] / 2);
        assertTrue((float) get(menu, "dragYaw") != yaw, "dragging the preview turns the model");

        // The first click wears the beanie; saving into fit 0 stores the current loadout.
        click(rect(find(menu, "cosmeticRows", "cosmetic", "bear_beanie")));
        assertEquals("bear_beanie", CosmeticsManager.ownLoadout().idFor(CosmeticSlot.HEAD));
        click((float[]) get(menu, "saveRect"));
        click(((float[][]) get(menu, "fitRects"))[0]);
        assertFalse(OutfitPresets.isEmpty(0));
        click(rect(find(menu, "cosmeticRows", "cosmetic", "bear_beanie")));
        assertNull(CosmeticsManager.ownLoadout().idFor(CosmeticSlot.HEAD), "a second click takes it off");
        // Loading fit 0 puts back the beanie that the second click took off.
        click(((float[][]) get(menu, "fitRects"))[0]);
        assertEquals("bear_beanie", CosmeticsManager.ownLoadout().idFor(CosmeticSlot.HEAD), "the saved fit");

        click(rect(find(menu, "sideItems", "slot", CosmeticSlot.BACK)));
        TestClient.ticks(2);
        // A locked item still goes on our own loadout, but only as a try-on, which the status text
        // reports.
        click(rect(find(menu, "cosmeticRows", "cosmetic", "ember_wings"))); // locked: not bought
        assertEquals("ember_wings", CosmeticsManager.ownLoadout().idFor(CosmeticSlot.BACK));
        assertTrue(((String) get(menu, "status")).startsWith("Try-on"), (String) get(menu, "status"));
        close();
    }

    @Test
    @Order(7)
    void emotesTabAddsToTheWheelAndPlays() {
        inWorld();
        DorlavioScreen menu = openMenu();
        click(rect(find(menu, "sideItems", "emoteCat", Emote.Category.DANCE)));
        TestClient.ticks(2);
        Object row = find(menu, "emoteRows", "emote", "six_seven");
        Emote emote = (Emote) get(row, "emote");
        boolean was = EmoteEngine.onWheel(emote);
        // The wheel chip toggles whether the emote is on the wheel.
        click(Ui.rectOf(menu, "wheelChipRect", row));
        assertEquals(!was, EmoteEngine.onWheel(emote));
        // Clicking the row plays the emote and closes the menu.
        click(rect(find(menu, "emoteRows", "emote", "six_seven")));
        assertEquals(emote, EmoteEngine.active());
        assertNull(screen(), "playing returns to the world");
        // Stops the emote so later tests start idle.
        EmoteEngine.stop();
    }
}
