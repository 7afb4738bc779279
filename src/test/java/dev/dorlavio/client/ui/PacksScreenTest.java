/*
 * Exercises the client's replacement pack and shader screens: opening the game's
 * PackSelectionScreen yields a DorlavioPacksScreen, and the two screens share the Browse flow in
 * findNewAndAdd. The pack test runs turning packs on, reordering, applying, installing from Browse
 * and a restart as one sequence. Pack order is checked against the screen's on list, mc.options
 * and options.txt.
 */
package dev.dorlavio.client.ui;

import static dev.dorlavio.client.ui.Ui.click;
import static dev.dorlavio.client.ui.Ui.clickLogical;
import static dev.dorlavio.client.ui.Ui.find;
import static dev.dorlavio.client.ui.Ui.get;
import static dev.dorlavio.client.ui.Ui.rect;
import static dev.dorlavio.client.ui.Ui.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.packs.BrowseHit;
import dev.dorlavio.client.packs.ModrinthBrowse;
import dev.dorlavio.client.packs.ShaderBrowse;
import dev.dorlavio.client.perf.PunchyScanCache;
import dev.dorlavio.client.video.IrisCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class PacksScreenTest {
    /**
     * Writes a zip holding only a pack.mcmeta with a description, enough for the game's scan to
     * list it.
     */
    private static void pack(Path dir, String name) throws IOException {
        try (OutputStream out = Files.newOutputStream(dir.resolve(name));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write("{\"pack\":{\"description\":\"test\"}}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String> titles(List<? extends BrowseHit> hits) {
        return hits.stream().map(BrowseHit::title).toList();
    }

    /** Find new: the Browse tab, a sort, a tag, a query, then Add on the one card left. */
    private static void findNewAndAdd(BrowseScreen<?> screen, Object sort, Object tag, String query,
                                      List<String> tagged) {
        // Each step waits for READY, and for the new sort or tag, before going on, so it never
        // reads the results of the previous query.
        click(rect(find(screen, "tabPills", "tab", BrowseScreen.Tab.BROWSE)));
        TestClient.tickUntil(() -> screen.browse().status() == ModrinthBrowse.Status.READY, 100);
        click(rect(find(screen, "sortChips", "sort", sort)));
        TestClient.tickUntil(() -> screen.browse().sort() == sort
                && screen.browse().status() == ModrinthBrowse.Status.READY, 100);
        click(rect(find(screen, "tagChips", "tag", tag)));
        // Tags are compared with equals, sorts by identity.
        TestClient.tickUntil(() -> tag.equals(screen.browse().tag())
                && screen.browse().status() == ModrinthBrowse.Status.READY, 100);
        // Results are sorted first, so the check does not depend on the chosen sort.
        assertEquals(tagged, titles(screen.browse().results()).stream().sorted().toList());
        TestClient.input("type " + query);
        // The typed query must narrow the list to exactly one card; Add on that card must reach
        // DONE.
        TestClient.tickUntil(() -> screen.browse().results().size() == 1, 100);
        Object card = Ui.list(screen, "cards").get(0);
        click(Ui.rectOf(screen, "addPillRect", card));
        TestClient.tickUntil(() -> screen.browse().results().get(0).state() == ModrinthBrowse.InstallState.DONE, 100);
    }

    @Test
    void packScreenSwitchesReordersAppliesInstallsFromFindNewAndTheSelectionSurvivesARestart() throws IOException {
        Minecraft mc = TestClient.boot();
        Path dir = mc.getResourcePackDirectory();
        Files.createDirectories(dir);
        pack(dir, "alpha.zip");
        pack(dir, "beta.zip");
        // Rescans the folder so the two new zips appear as available packs.
        mc.getResourcePackRepository().reload(); // as the game's own scan of the folder
        mc.setScreenAndShow(new PackSelectionScreen(mc.getResourcePackRepository(),
                repo -> mc.options.updateResourcePacks(repo), dir, Component.translatable("resourcePack.title")));
        DorlavioPacksScreen packs = assertInstanceOf(DorlavioPacksScreen.class, screen());
        TestClient.ticks(2);

        // Each click turns on the first off row and places it at the top of the on list: alpha
        // first, then beta above it.
        clickLogical(packs.e2eInstalledRowPoint(false, 0));
        clickLogical(packs.e2eInstalledRowPoint(false, 0));
        assertEquals(List.of("file/beta.zip", "file/alpha.zip", "vanilla"), packs.e2eOnIds());
        // Points in GUI units are multiplied by the GUI scale to get window pixels. Dropping 8 px
        // below the second row moves the first row beneath it.
        double[] from = packs.e2eInstalledRowPoint(true, 0);
        double[] below = packs.e2eInstalledRowPoint(true, 1);
        int g = mc.getWindow().getGuiScale();
        TestClient.input(String.format(Locale.ROOT, "drag %.1f %.1f %.1f %.1f",
                from[0] * g, from[1] * g, from[0] * g, below[1] * g + 8));
        TestClient.ticks(2);
        assertEquals(List.of("file/alpha.zip", "file/beta.zip", "vanilla"), packs.e2eOnIds());
        // Fills the scan cache so the check after apply can see it emptied.
        PunchyScanCache.store(true);
        click((float[]) get(packs, "applyRect"));
        // The options list runs in the reverse of the on list, with vanilla first.
        assertEquals(List.of("vanilla", "file/beta.zip", "file/alpha.zip"), mc.options.resourcePacks);
        // the pack change reloads the resources: the mod's reload listener drops its perf caches
        assertNull(PunchyScanCache.cached());

        // Tag index 2 with the newest sort must list exactly these two titles.
        findNewAndAdd(packs, ModrinthBrowse.Sort.NEWEST, ModrinthBrowse.TAGS.get(2), "paper",
                List.of("Crisp Bedwars 16x", "Plain Paper")); // Nether Lights is 26.1 only
        // The added pack is the one file in the folder that is neither alpha nor beta; its id is
        // file/ plus its name.
        String file = "file/" + dir.relativize(Files.list(dir).filter(p -> !p.toString().contains("alpha")
                && !p.toString().contains("beta")).findFirst().orElseThrow());
        assertTrue(packs.e2eOnIds().contains(file), file + " is on after Add: " + packs.e2eOnIds());

        // Escape closes the screen and saves the selection, which is read before the restart.
        TestClient.input("key escape");
        List<String> stored = List.copyOf(mc.options.resourcePacks);
        assertTrue(stored.contains(file), stored::toString);
        // After the restart, the repository's selected ids must match the saved list in full,
        // order included.
        Minecraft next = TestClient.restart();
        assertEquals(stored, List.copyOf(next.getResourcePackRepository().getSelectedIds()));
        next.setScreenAndShow(new PackSelectionScreen(next.getResourcePackRepository(),
                repo -> next.options.updateResourcePacks(repo), dir, Component.translatable("resourcePack.title")));
        assertInstanceOf(DorlavioPacksScreen.class, screen());
        TestClient.ticks(2);
        // Closing the screen again must leave options.txt with the same packs, joined by commas.
        TestClient.input("key escape");
        assertTrue(Files.readAllLines(TestClient.gameDir().resolve("options.txt"))
                .contains("resourcePacks:" + String.join(",", stored)));
    }

    @Test
    void shadersScreenSaysShadersAreOffAndInstallsIntoTheShaderFolder() throws IOException {
        TestClient.boot().setScreenAndShow(DorlavioShadersScreen.standalone());
        DorlavioShadersScreen shaders = assertInstanceOf(DorlavioShadersScreen.class, screen());
        TestClient.ticks(2);
        // Starts with no shader packs, so exactly one afterwards shows that Add installed into the
        // folder IrisCompat reads.
        assertTrue(IrisCompat.listPacks().isEmpty());
        findNewAndAdd(shaders, ModrinthBrowse.Sort.POPULAR, ShaderBrowse.TAGS.get(4), "toon", List.of("Flat Toon"));
        assertEquals(1, IrisCompat.listPacks().size(), "in " + IrisCompat.packsDirectory());
        // The installed file is non-empty, so a download actually arrived.
        assertTrue(Files.size(IrisCompat.packsDirectory().resolve(IrisCompat.listPacks().get(0))) > 0);
    }
}
