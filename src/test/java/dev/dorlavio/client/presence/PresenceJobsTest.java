/*
 * Runs end-to-end checks of the client's presence, store, emote-data, pack, cape, hosting, Discord
 * and handshake jobs against one booted game and the service in PresenceGame. boot() runs once and
 * creates the shared Minecraft instance and a second signed-in client, pal, that every test can
 * use. Most tests act through pal.call or PresenceGame.service, then tick the game with tickUntil
 * until the client shows the change. The tests that enter another world or start an emote put the
 * pal back in the world, or stop the emote, before they end, because other tests expect the pal's
 * player to be present and idle.
 */
package dev.dorlavio.client.presence;

import static dev.dorlavio.client.TestClient.tickUntil;
import static dev.dorlavio.client.presence.PresenceGame.PAL;
import static dev.dorlavio.client.presence.PresenceGame.inWorld;
import static dev.dorlavio.client.presence.PresenceGame.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonObject;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.cosmetics.CosmeticsCatalog;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.CustomCapes;
import dev.dorlavio.client.cosmetics.RemoteLoadouts;
import dev.dorlavio.client.cosmetics.data.DataCosmetic;
import dev.dorlavio.client.cosmetics.packs.PackData;
import dev.dorlavio.client.emotes.EmoteData;
import dev.dorlavio.client.emotes.RemoteEmotes;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.store.ContentManifest;
import dev.dorlavio.client.store.Entitlements;
import dev.dorlavio.client.store.StoreCatalog;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of presence, store and Discord, through the booted game and the stand-in services. */
class PresenceJobsTest {
    /**
     * Set once in boot() and read by every test and helper; all tests share the one booted game.
     */
    static Minecraft mc;
    /**
     * A second client signed in as PAL. Its publish, check and emote calls reach the service the
     * way another player's client would.
     */
    static PresenceGame.Pal pal;

    @BeforeAll
    static void boot() throws Exception {
        // The game must boot before the pal exists and before its player is placed in the world.
        mc = PresenceGame.boot();
        pal = new PresenceGame.Pal("DorlavioPal", PAL);
        // Puts the pal's player into the loaded world, so capeOf and the remote loadout and emote
        // checks have an entity to look at.
        inWorld(PAL, "DorlavioPal");
    }

    @Test
    void signedInClientsSeeEachOtherAndOnlyOwnedPieces() throws Exception {
        UUID own = mc.getUser().getProfileId();
        // Publishes one piece the service lets others see (bear_beanie) and one it does not
        // (ember_wings), with no hosting address.
        pal.call("/v1/publish", "\"loadout\":{\"head\":\"bear_beanie\",\"back\":\"ember_wings\"},\"hosting\":null");
        // Gives our own loadout a head piece, which the pal's check below must report back.
        CosmeticsManager.setEquipped(CosmeticSlot.HEAD, "bear_beanie");
        // Both conditions must hold together: PAL is known as a Dorlavio user and its head piece
        // has arrived. The wait is bounded at 200 ticks.
        tickUntil(() -> DorlavioUsers.isDorlavioUser(PAL)
                && "bear_beanie".equals(RemoteLoadouts.loadoutFor(PAL).idFor(CosmeticSlot.HEAD)), 200);
        // ember_wings is neither free nor owned by the wearer: the service keeps it from us.
        assertNull(RemoteLoadouts.loadoutFor(PAL).idFor(CosmeticSlot.BACK));

        // The check runs from the pal's side, so the assertions below see what another client
        // receives about us.
        JsonObject seen = pal.call("/v1/check", "\"uuids\":[\"" + own + "\"],\"seen\":{}");
        assertTrue(seen.getAsJsonArray("users").toString().contains(own.toString()));
        // The loadout sits under loadouts, then our UUID as text, then data, then the slot name.
        assertEquals("bear_beanie", seen.getAsJsonObject("loadouts").getAsJsonObject(own.toString())
                .getAsJsonObject("data").get("head").getAsString());
    }

    @Test
    void remoteEmoteStartsAndStops() throws Exception {
        pal.call("/v1/emote", "\"emote\":{\"id\":\"sit\"}");
        // e2ePlaying is a test hook that reports whether PAL's emote is running on our client. A
        // null emote from the pal stops it within 100 ticks.
        tickUntil(() -> RemoteEmotes.e2ePlaying(PAL), 100);
        pal.call("/v1/emote", "\"emote\":null");
        tickUntil(() -> !RemoteEmotes.e2ePlaying(PAL), 100);
    }

    @Test
    void storeShowsManifestPricesAndOwnershipComesFromTheService() throws Exception {
        // Prices and display names come from the content manifest, so nothing can be checked until
        // it has loaded.
        tickUntil(() -> ContentManifest.current() != null, 200);
        // The label is used exactly as the manifest gives it, with a comma decimal and a euro
        // sign.
        assertEquals("7,99 €", StoreCatalog.priceLabel("ember_wings"));
        assertEquals("Storm Cloud", StoreCatalog.displayName("storm_cloud"));
        assertTrue(Entitlements.unlocked("bear_beanie"));
        assertFalse(Entitlements.unlocked("ember_wings"));
        StoreCatalog.openStore("ember_wings");
        // openStore records what it opened, and lastOpened returns that record; the URL is
        // STORE_URL plus the package path for ember_wings.
        assertEquals(StoreCatalog.STORE_URL + "/package/7657537", StoreCatalog.lastOpened().url());

        // Only the service grants; an unchanged answer keeps the owned set's instance.
        PresenceGame.service.grant(mc.getUser().getProfileId(), "dab");
        tickUntil(() -> Entitlements.owns("dab"), 100);
        // Taken after the grant has arrived, so later polls return the same answer.
        Set<String> owned = Entitlements.owned();
        ticks(40);
        // assertSame compares identity, not contents, so an equal but newly built set would fail
        // here.
        assertSame(owned, Entitlements.owned());
        // Granting dab does not unlock any other item.
        assertFalse(Entitlements.unlocked("ember_wings"));
    }

    @Test
    void lockedDataIsRefusedAndTheClientBacksOff() throws Exception {
        // A direct fetch of shuffle's data, before anyone owns it, gets HTTP 403.
        assertEquals(403, DorlavioPresence.e2eFetchStatus("shuffle"));
        tickUntil(() -> ContentManifest.current() != null, 200);
        // Pal owns and dances it, so our client wants the data and is refused.
        EmoteData.e2eReset();
        // Only the pal is granted shuffle; our client still owns nothing of it.
        PresenceGame.service.grant(PAL, "shuffle");
        pal.call("/v1/emote", "\"emote\":{\"id\":\"shuffle\"}");
        tickUntil(() -> EmoteData.e2eLastStatus() == 403, 200);
        assertFalse(EmoteData.isLoaded("shuffle"));
        // The hit count once the refusal has happened; every later request would raise it.
        int hits = PresenceGame.service.hits("/v1/emote-data/shuffle");
        // Twenty ensure calls with 5 ticks between them span 100 ticks. An equal hit count
        // afterwards shows the refused data was not asked for again in that time.
        for (int i = 0; i < 20; i++) {
            EmoteData.ensure("shuffle");
            ticks(5);
        }
        assertEquals(hits, PresenceGame.service.hits("/v1/emote-data/shuffle"));
        // Stops the pal's emote so other tests do not see it still dancing.
        pal.call("/v1/emote", "\"emote\":null");
    }

    @Test
    void discordActivityFollowsTheModule() throws Exception {
        // assumeTrue skips this test rather than failing it when the Discord endpoint could not be
        // set up.
        assumeTrue(PresenceGame.discord != null, "another program holds discord-ipc-0");
        FeaturesManager.setEnabled(FeaturesManager.byId("discord"), true);
        // The details field follows the game state: menus first, then singleplayer after entering
        // a world. Each wait allows up to 400 ticks.
        tickUntil(() -> PresenceGame.discord.lastActivity() != null
                && "In the menus".equals(PresenceGame.discord.lastActivity().get("details").getAsString()), 400);
        mc.enterWorld("Discord World", GameType.CREATIVE);
        tickUntil(() -> PresenceGame.discord.lastActivity() != null
                && "Playing Singleplayer".equals(PresenceGame.discord.lastActivity().get("details").getAsString()), 400);
        inWorld(PAL, "DorlavioPal"); // the other tests' player, in the new world
        FeaturesManager.setEnabled(FeaturesManager.byId("discord"), false);
        // Turning the module off must clear the activity, which lastActivity reports as null.
        tickUntil(() -> PresenceGame.discord.lastActivity() == null, 100);
    }

    @Test
    void aGrantedItemMakesItsPackDownloadPassItsHashAndInstall() throws Exception {
        tickUntil(() -> ContentManifest.current() != null, 200);
        // Nothing granted yet: the client fetches no pack, and the service would refuse it.
        assertEquals(0, PresenceGame.service.hits("/v1/pack-data/wave2"));
        assertEquals(403, DorlavioPresence.e2eFetchStatusPath("/v1/pack-data/wave2"));
        // The list is read only after the actions below, so it holds the lines logged from here
        // on.
        List<String> log = TestClient.captureLog();
        // A pack that differs from the one the manifest names is refused and installs nothing.
        ByteArrayOutputStream forged = new ByteArrayOutputStream();
        // A hand-built zip holding only a pack.json for wave2. Its content hash cannot match the
        // one the manifest names.
        try (ZipOutputStream zip = new ZipOutputStream(forged)) {
            zip.putNextEntry(new ZipEntry("pack.json"));
            zip.write("{\"id\": \"wave2\", \"items\": [{\"id\": \"storm_cloud\", \"data\": true}]}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Hands the bytes straight to PackData, with no download step involved.
        PackData.accept("wave2", forged.toByteArray());
        // log::toString is only called if the assertion fails, to show what was logged.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Dorlavio packs: wave2 refused — content hash")),
                log::toString);
        assertFalse(CosmeticsCatalog.isInstalled("wave2"));
        // Clears PackData's state from the refusal, so the download after the grant starts fresh.
        PackData.e2eReset();

        // wave2 carries storm_cloud, so granting that item is what makes the client fetch and
        // install the pack.
        PresenceGame.service.grant(mc.getUser().getProfileId(), "storm_cloud");
        tickUntil(() -> CosmeticsCatalog.isInstalled("wave2"), 200);
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Dorlavio packs: wave2 v1 received")), log::toString);
        // The installed pack supplies storm_cloud as a DataCosmetic, which the catalog now returns
        // for that id.
        assertInstanceOf(DataCosmetic.class, CosmeticsCatalog.byId("storm_cloud"));
    }

    @Test
    void aGivenCapeIsWornAndATooLargeOneRefused() throws Exception {
        // Nobody wears a cape until a test gives one.
        assertFalse(CustomCapes.isWearing(mc.getUser().getProfileId()));
        // A 64 by 32 PNG, small enough to be accepted.
        PresenceGame.service.giveCape(PAL, png(64, 32));
        // The id the client registers the cape texture under: namespace cinder, path capes/
        // followed by the UUID.
        Identifier texture = Identifier.fromNamespaceAndPath("cinder", "capes/" + PAL);
        // capeOf reads the texture from the player's render state, so this waits until the
        // renderer actually uses the cape.
        tickUntil(() -> texture.equals(capeOf(PAL)), 200);

        // Noise does not compress: over the 256 KB a cape may have, so it is refused and the first stays.
        int hits = PresenceGame.service.hits("/v1/cape/" + PAL);
        // 512 by 256 pixels at 4 bytes each is 524,288 raw bytes. Random pixels barely compress,
        // so the PNG stays well over 256 KB.
        PresenceGame.service.giveCape(PAL, png(512, 256));
        // Waits for at least two more fetches of the cape path and a cape still in place, showing
        // the client has already received the large one.
        tickUntil(() -> capeOf(PAL) != null && PresenceGame.service.hits("/v1/cape/" + PAL) >= hits + 2, 200);
        // Width 64 means the texture still holds the first cape, not the 512-wide one.
        assertEquals(64, ((DynamicTexture) mc.getTextureManager().getTexture(texture)).getPixels().getWidth());
    }

    @Test
    void aFriendHostingElsewhereIsPushedListedAndGoneWhenTheyStop() throws Exception {
        // A fixed UUID different from PAL and from our own, for a player who never enters our
        // world.
        UUID away = UUID.fromString("e2e00000-0000-4000-8000-000000000003");
        PresenceGame.Pal host = new PresenceGame.Pal("DorlavioAway", away);
        // An empty loadout, with a hosting address under e4mc.link.
        host.call("/v1/publish", "\"loadout\":{},\"hosting\":\"far-owl.eu.e4mc.link\"");
        // The push reaches chat as a line ending in the name, "is hosting a world", two spaces and
        // the [Join] text.
        tickUntil(() -> chat().stream().anyMatch(l -> l.endsWith("DorlavioAway is hosting a world  [Join]")), 200);
        // executeCommand returns whether the command ran; the list it prints is checked in chat on
        // the next line.
        assertTrue(ClientCommandInternals.executeCommand("dorlavio hosting"));
        assertTrue(chat().stream().anyMatch(l -> l.contains("DorlavioAway — far-owl.eu.e4mc.link")),
                chat()::toString);
        host.call("/v1/publish", "\"loadout\":{},\"hosting\":null");
        // Publishing a null hosting address removes the host.
        tickUntil(() -> !RemoteHosting.isHosting(away), 200);
    }

    @Test
    void hostsAreListedAndJoinAsksFirst() throws Exception {
        // An address outside e4mc.link never becomes a host.
        pal.call("/v1/publish", "\"loadout\":{},\"hosting\":\"evil.example.com\"");
        // The absence of something cannot be waited for, so the test ticks a fixed 60 and then
        // checks.
        ticks(60);
        assertFalse(RemoteHosting.isHosting(PAL));
        pal.call("/v1/publish", "\"loadout\":{},\"hosting\":\"quiet-fox.eu.e4mc.link\"");
        tickUntil(() -> RemoteHosting.isHosting(PAL), 100);

        assertTrue(ClientCommandInternals.executeCommand("dorlavio hosting"));
        assertTrue(chat().stream().anyMatch(l -> l.contains("DorlavioPal — quiet-fox.eu.e4mc.link")), chat()::toString);
        // A join without confirm only prints a warning; two ticks later no ConnectScreen has
        // opened.
        ClientCommandInternals.executeCommand("dorlavio join DorlavioPal");
        assertTrue(chat().stream().anyMatch(l -> l.contains("Joining DorlavioPal leaves this world.")), chat()::toString);
        ticks(2);
        assertFalse(mc.gui.screen() instanceof ConnectScreen);
        // With confirm, the client starts connecting, and the current server's ip becomes the host
        // address.
        ClientCommandInternals.executeCommand("dorlavio join DorlavioPal confirm");
        ticks(2);
        assertEquals("quiet-fox.eu.e4mc.link", mc.getCurrentServer().ip);
        // Leaves the server and re-enters a world with the pal, for the tests that run afterwards.
        mc.disconnectWithSavingScreen();
        inWorld(PAL, "DorlavioPal");
    }

    @Test
    void handshakePayloadsRoundTrip() {
        // One buffer serves all three steps. Each decode reads exactly what the encode before it
        // wrote, so the next write starts on an empty read position.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        DorlavioHelloPayload.CODEC.encode(buf, new DorlavioHelloPayload("1.2.3"));
        assertEquals("1.2.3", DorlavioHelloPayload.CODEC.decode(buf).version());

        List<UUID> users = List.of(PAL, UUID.randomUUID());
        DorlavioUsersPayload.CODEC.encode(buf, new DorlavioUsersPayload(users));
        assertEquals(users, DorlavioUsersPayload.CODEC.decode(buf).users());

        // A roster claiming more than 65,536 players fails before anything is allocated.
        buf.writeVarInt(65_537);
        assertThrows(DecoderException.class, () -> DorlavioUsersPayload.CODEC.decode(buf));
    }

    static List<String> chat() {
        // The chat messages as plain strings, for contains and endsWith checks.
        return mc.gui.hud.getChat().messages().stream().map(c -> c.getString()).toList();
    }

    /** The cape the player renderer gives a player in the world, or null. */
    @SuppressWarnings("unchecked")
    static Identifier capeOf(UUID id) {
        // Throws if the player is not in the world, rather than returning null.
        AbstractClientPlayer player = mc.level.players().stream().filter(p -> p.getUUID().equals(id)).findFirst()
                .orElseThrow();
        // The cast goes through Object because getRenderer's declared return type does not convert
        // straight to this generic type; the unchecked warning is suppressed on the method.
        var renderer = (EntityRenderer<AbstractClientPlayer, AvatarRenderState>) (Object) mc.getEntityRenderDispatcher()
                .getRenderer(player);
        // Builds a render state with partial tick 1 and reads the cape from its skin.
        ClientAsset.Texture cape = renderer.createRenderState(player, 1f).skin.cape();
        return cape == null ? null : cape.texturePath();
    }

    /** A PNG of random pixels. */
    static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Seeded with the width, so each size gives the same pixels on every run.
        Random random = new Random(width);
        for (int y = 0; y < height; y++) {
            // nextInt fills all 32 ARGB bits, alpha included, which leaves no pattern for PNG
            // compression.
            for (int x = 0; x < width; x++) image.setRGB(x, y, random.nextInt());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
