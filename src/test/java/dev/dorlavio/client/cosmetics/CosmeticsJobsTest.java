/*
 * Boots the client once and writes a presets file before the first tick. It then enters a creative
 * world in third person, and each test drives the cosmetics jobs through that live game. The tests
 * cover the jar's data pieces, equipping and saving a loadout, outfit presets, fit codes and
 * companions. The booted client, the captured log and the config folder are shared statics, and
 * the equipped loadout carries over from test to test. Most tests therefore set a known loadout
 * before they check anything. Rendering is checked by handing the player's renderer a proxy
 * collector that records what it submits, rather than by drawing.
 */
package dev.dorlavio.client.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.avatar.AvatarContext;
import dev.dorlavio.client.avatar.AvatarContexts;
import dev.dorlavio.client.cosmetics.data.DataCosmetic;
import dev.dorlavio.client.cosmetics.data.DataCosmeticLoader;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cosmetics jobs in the booted game: the jar's pieces, wearing them, presets, fit codes, companions. */
class CosmeticsJobsTest {
    /**
     * Every log line since boot; the tests search it for the loader's messages by prefix.
     */
    static List<String> log;
    static Minecraft mc;
    /**
     * The client's config folder inside the game directory, holding fits.json and cosmetics.json.
     */
    static Path config;

    @BeforeAll
    static void boot() throws Exception {
        mc = TestClient.boot();
        log = TestClient.captureLog();
        // Saved before the first tick, which installs the jar's pieces and only then reads the presets.
        config = TestClient.gameDir().resolve("config/dorlavio");
        Files.createDirectories(config);
        // Two presets, schema 1: a full outfit, then one naming gone_hat, which no catalog piece
        // has. This is why preset 1 reads back empty and the saved file later shows it as {}.
        Files.writeString(config.resolve("fits.json"), """
                {"schema": 1, "fits": [{"head": "bear_beanie", "back": "ember_wings"}, {"head": "gone_hat"}]}""");
        mc.enterWorld("Cosmetics", GameType.CREATIVE);
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // Two ticks leave the first tick's work (installing pieces, then reading presets) done
        // before any test runs.
        TestClient.ticks(2);
    }

    @Test
    void theJarsPiecesLoadOnTheFirstTick() {
        assertInstanceOf(DataCosmetic.class, CosmeticsCatalog.byId("bear_beanie"));
        assertEquals(CosmeticSlot.BACK, CosmeticsCatalog.byId("ember_wings").slot());
        // Each jar piece logs its bone count on load; both pieces here have 3 bones.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Dorlavio data cosmetic bear_beanie loaded — 3 bones")), log::toString);
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Dorlavio data cosmetic ember_wings loaded — 3 bones")), log::toString);
    }

    @Test
    void aWornPieceIsSavedReReadFromTheFileAndSubmittedByTheLayer() throws Exception {
        // An empty loadout must submit no custom geometry, so anything counted below comes from
        // the pieces equipped in this test.
        CosmeticsManager.setEquipped(new Loadout(Map.of()));
        assertEquals(0, submitted().size());

        CosmeticsManager.setEquipped(CosmeticSlot.HEAD, "bear_beanie");
        Path file = config.resolve("cosmetics.json");
        // No tick runs between the equip and this read, so the save has already reached the file.
        // The compact form "head":"bear_beanie", with no spaces, is what the edit below depends
        // on.
        assertTrue(Files.readString(file).contains("\"head\":\"bear_beanie\""), () -> read(file));
        // Edited by hand: the file is watched and re-read.
        Files.writeString(file, read(file).replace("\"loadout\":{", "\"loadout\":{\"back\":\"ember_wings\","));
        // Moves the modification time 5 seconds ahead so the hand edit cannot share a timestamp
        // with the client's own save moments earlier.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5_000));
        // Waits at most 60 ticks for the re-read to equip the wings.
        TestClient.tickUntil(() -> "ember_wings".equals(CosmeticsManager.ownLoadout().idFor(CosmeticSlot.BACK)), 60);
        // The edited file still holds the head entry, so the re-read keeps the beanie as well.
        assertEquals("bear_beanie", CosmeticsManager.ownLoadout().idFor(CosmeticSlot.HEAD));

        TestClient.ticks(10);
        List<String> types = submitted();
        // The beanie's and the wings' geometry, and the wings' embers (an additive particle pass).
        assertTrue(types.stream().filter("RenderType[entity_cutout]"::equals).count() >= 2, types::toString);
        assertTrue(types.contains("RenderType[eyes]"), types::toString);
        AvatarRenderState state = renderState();
        assertFalse(state.showHat, "the beanie hides the hat layer");
        assertFalse(state.showCape, "the wings replace the cape");
    }

    @Test
    void outfitPresetsKeepTheJarsPiecesAndApply() throws Exception {
        assertEquals("bear_beanie", OutfitPresets.get(0).idFor(CosmeticSlot.HEAD));
        assertEquals("ember_wings", OutfitPresets.get(0).idFor(CosmeticSlot.BACK));
        // Preset 1 named only gone_hat; with that piece dropped, nothing is left.
        assertTrue(OutfitPresets.isEmpty(1), "an unknown piece is dropped");
        CosmeticsManager.setEquipped(new Loadout(Map.of()));
        // apply returns how many pieces it equipped: 2 for beanie plus wings.
        assertEquals(2, OutfitPresets.apply(0));
        assertEquals("ember_wings", CosmeticsManager.ownLoadout().idFor(CosmeticSlot.BACK));
        // Saving to index 2 skips index 1, which stays empty.
        OutfitPresets.save(2, new Loadout(Map.of(CosmeticSlot.HEAD, "bear_beanie")));
        // The file then holds preset 0 unchanged, index 1 as {} and the new preset last. The
        // unknown gone_hat is no longer written.
        assertTrue(read(config.resolve("fits.json")).contains("{\"head\":\"bear_beanie\",\"back\":\"ember_wings\"},{},{\"head\":\"bear_beanie\"}"),
                () -> read(config.resolve("fits.json")));
    }

    @Test
    void fitCodesRoundTripAndRefuseBadOnes() {
        CosmeticsManager.setEquipped(new Loadout(Map.of(CosmeticSlot.HEAD, "bear_beanie", CosmeticSlot.BACK, "ember_wings")));
        // Exports the loadout just set, beanie and wings.
        String code = FitShare.export();
        assertTrue(code.startsWith(FitShare.PREFIX), code);
        CosmeticsManager.setEquipped(new Loadout(Map.of()));
        // Applying the code to an empty loadout equips both pieces again, so it returns 2.
        assertEquals(2, FitShare.apply(code));
        assertEquals("bear_beanie", CosmeticsManager.ownLoadout().idFor(CosmeticSlot.HEAD));
        // '*' is not a base64 character, so the text after the prefix cannot be decoded.
        assertEquals(FitShare.NOT_A_CODE, FitShare.apply(FitShare.PREFIX + "not*base64"));
        // ember_wings exists but is a BACK piece; placed in HEAD it counts as an unknown piece,
        // just like an id that exists nowhere.
        assertEquals(FitShare.UNKNOWN_PIECE, FitShare.apply(FitShare.export(new Loadout(Map.of(CosmeticSlot.HEAD, "ember_wings")))));
        assertEquals(FitShare.UNKNOWN_PIECE, FitShare.apply(FitShare.export(new Loadout(Map.of(CosmeticSlot.HEAD, "no_such_hat")))));
        // The wings equipped by the good code above are still on, so neither refused code touched
        // the loadout.
        assertEquals("ember_wings", CosmeticsManager.ownLoadout().idFor(CosmeticSlot.BACK), "a refused code equips nothing");
    }

    @Test
    void aWornCompanionFollowsItsOwner() {
        installPet("walk_pet");
        CosmeticsManager.setEquipped(new Loadout(Map.of(CosmeticSlot.COMPANION, "walk_pet")));
        // Five ticks let the companion settle beside the player before the move.
        TestClient.ticks(5);
        LocalPlayer player = mc.player;
        // Jumps the owner 6 blocks along x in one step.
        player.setPos(player.getX() + 6, player.getY(), player.getZ());
        // After one tick the distance variable is still above 3: the companion has seen the jump
        // but not yet closed it.
        TestClient.ticks(1);
        AvatarContext ctx = AvatarContexts.find(player.getId());
        assertTrue(ctx.variable("walk_pet_companion_distance") > 3, "the companion did not notice its owner left");
        // Forty more ticks are enough for it to come within 1 block.
        TestClient.ticks(40);
        assertTrue(ctx.variable("walk_pet_companion_distance") < 1, "the companion did not catch up");
    }

    @Test
    void aPreviewedCompanionTicksToo() {
        installPet("preview_pet");
        // With nothing worn, any companion distance can only come from the previewed loadout.
        CosmeticsManager.setEquipped(new Loadout(Map.of()));
        TestClient.ticks(1);
        // Preview ticking is turned off again in the finally block so it does not carry into other
        // tests.
        CosmeticsManager.setPreviewTicking(true);
        try {
            // The preview loadout is keyed by this id, and the render state below is given the
            // same id so the frame renders the preview.
            int sentinel = CosmeticsManager.PREVIEW_ID_BASE;
            CosmeticsManager.setPreview(sentinel, new Loadout(Map.of(CosmeticSlot.COMPANION, "preview_pet")));
            AvatarRenderState preview = renderState();
            preview.id = sentinel;
            // One frame is submitted for the preview id; the recorded render types are not
            // checked.
            submit(preview, recorder(new ArrayList<>()));
            TestClient.ticks(1);
            LocalPlayer player = mc.player;
            // Moves the player 6 blocks the other way from the walk test.
            player.setPos(player.getX() - 6, player.getY(), player.getZ());
            TestClient.ticks(1);
            // The preview tick publishes into the owner's live context.
            assertTrue(AvatarContexts.find(player.getId()).variable("preview_pet_companion_distance") > 3);
        } finally {
            CosmeticsManager.setPreviewTicking(false);
        }
    }

    // ---- helpers ----

    /** A companion built from data, as a pack would carry it. */
    static void installPet(String id) {
        // The loader reads files through a name lookup; files::get returns null for any name not
        // in the map. The texture is borrowed from ember_wings.
        Map<String, byte[]> files = Map.of(
                "cosmetic.json", ("{\"id\": \"" + id + "\", \"slot\": \"companion\"}").getBytes(StandardCharsets.UTF_8),
                "model.geo.json", """
                        {"format_version": "1.12.0", "minecraft:geometry": [{"description": {"identifier": "geometry.test_pet"},
                         "bones": [{"name": "pet", "pivot": [0, 0, 0], "cubes": [{"origin": [-2, 0, -2], "size": [4, 4, 4], "uv": [0, 0]}]}]}]}
                        """.getBytes(StandardCharsets.UTF_8),
                "texture.png", resource("/assets/cinder/cosmetics/ember_wings/texture.png"));
        // Installs the single piece as a pack named after its own id.
        CosmeticsCatalog.installPack(id, List.of(DataCosmeticLoader.load(id, files::get)));
    }

    @SuppressWarnings("unchecked")
    static AvatarRenderState renderState() {
        // The cast goes through Object because the dispatcher's return type does not carry these
        // generic arguments.
        var renderer = (EntityRenderer<LocalPlayer, AvatarRenderState>) (Object) mc.getEntityRenderDispatcher().getRenderer(mc.player);
        // Partial tick 1, the end of the current tick.
        return renderer.createRenderState(mc.player, 1f);
    }

    /** The render types of the custom geometry the player's renderer submits in one frame. */
    static List<String> submitted() {
        List<String> types = new ArrayList<>();
        // A fresh render state for the local player, submitted once into a recorder that fills
        // this list.
        submit(renderState(), recorder(types));
        return types;
    }

    @SuppressWarnings("unchecked")
    static void submit(AvatarRenderState state, SubmitNodeCollector collector) {
        var renderer = (EntityRenderer<LocalPlayer, AvatarRenderState>) (Object) mc.getEntityRenderDispatcher().getRenderer(mc.player);
        renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
    }

    static SubmitNodeCollector recorder(List<String> types) {
        // A dynamic proxy stands in for the collector. Each submitCustomGeometry call adds its
        // second argument, the render type, in string form. order returns the proxy itself so that
        // chained calls reach it too. Every other method returns null.
        return (SubmitNodeCollector) Proxy.newProxyInstance(CosmeticsJobsTest.class.getClassLoader(),
                new Class<?>[] {SubmitNodeCollector.class}, (proxy, method, args) -> {
                    if (method.getName().equals("submitCustomGeometry")) types.add(String.valueOf(args[1]));
                    return method.getName().equals("order") ? proxy : null;
                });
    }

    static byte[] resource(String name) {
        // A missing resource gives a null stream; the NullPointerException from readAllBytes is
        // caught and rethrown like an I/O failure.
        try (var in = CosmeticsJobsTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(Path file) {
        // Wrapping the checked exception lets this be used inside lambdas and assertion message
        // suppliers.
        try {
            return Files.readString(file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
