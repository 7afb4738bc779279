/*
 * Runs the emote jobs in a booted survival world. Emote data and ownership come from a local
 * presence service, whose address is set as a system property before boot. The v2 document probe
 * is turned on so v2 documents are requested first. Tests start and stop emotes through
 * EmoteEngine and the wheel screen. They read the result from the player renderer's PlayerModel
 * rotations or from EmoteEngine.sample weights. Engine state, the open screen and the camera type
 * are shared across tests. After each test the screen is closed, the emote stopped and eight ticks
 * run, so every test starts from rest.
 */
package dev.dorlavio.client.emotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.emotes.engine.EmoteAvatar;
import dev.dorlavio.client.store.ContentManifest;
import dev.dorlavio.client.store.Entitlements;
import dev.dorlavio.client.ui.EmoteWheelScreen;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.presence.PresenceService;

/** The emote jobs and rules, in the booted game: the wheel, the engine's ticks and each frame's player models. */
class EmotesTest {
    /**
     * Records the emote each profile has published and counts requests per path; it can also grant
     * items.
     */
    static PresenceService service;
    static Minecraft mc;

    @BeforeAll
    static void boot() throws Exception {
        // Port 0 lets the system pick a free port; base() is the address the client is given.
        service = PresenceService.start(0);
        System.setProperty("dorlavio.presence", service.base());
        // v2 documents are asked for first, as for an emote the manifest marks as v2.
        System.setProperty("dorlavio.emotes.v2probe", "true");
        mc = TestClient.boot();
        mc.enterWorld("Emotes", GameType.SURVIVAL);
        // Waits up to 200 ticks for the wave emote to be unlocked, since several tests play it.
        TestClient.tickUntil(() -> Entitlements.unlocked("wave"), 200);
    }

    @AfterEach
    void rest() {
        mc.setScreenAndShow(null);
        EmoteEngine.stop();
        // Eight ticks are more than the five-tick blend-out, so the previous emote is fully gone
        // and the camera restored.
        TestClient.ticks(8);
    }

    @Test
    void theWheelPlaysABuiltInInThirdPersonAndABusyPlayerIsRefused() {
        // Starting in first person makes the switch to third person during play, and back
        // afterwards, visible.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        TestClient.input("press b");
        TestClient.ticks(2);
        assertTrue(EmoteWheelScreen.isShowing());
        // Sector 0 is straight above the centre; releasing the key plays the hovered emote.
        int w = mc.getWindow().getWidth(), h = mc.getWindow().getHeight();
        // Puts the cursor above the centre by a fifth of the shorter side. For an 854 by 480
        // window that is (427, 240 - 96) = (427, 144), inside sector 0.
        TestClient.input("move " + w / 2 + " " + (int) (h / 2 - Math.min(w, h) * 0.2));
        TestClient.ticks(1);
        TestClient.input("release b");
        // Releasing the key starts the emote at once, with no tick needed, and the camera moves to
        // third person.
        assertSame(EmoteEngine.wheel().get(0), EmoteEngine.active());
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.getCameraType());
        // Six ticks are past the three-tick ease-in, so the pose is at full strength.
        TestClient.ticks(6);
        assertTrue(motion(model()) > 0.1f, "the player model is not posed");

        EmoteEngine.stop();
        // Seven ticks cover the five-tick blend-out, after which the engine is idle and first
        // person is back.
        TestClient.ticks(7);
        assertNull(EmoteEngine.active());
        assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());

        List<String> log = TestClient.captureLog();
        // Riding another entity makes the player busy, so the play below must be refused and
        // logged.
        mc.player.startRiding(new RemotePlayer(mc.level, new GameProfile(UUID.randomUUID(), "Mount")));
        EmoteEngine.play(EmoteCatalog.byId("wave"));
        mc.player.startRiding(null);
        assertNull(EmoteEngine.active());
        assertTrue(log.contains("Dorlavio emote: wave not started (player is busy)"), log::toString);
    }

    @Test
    void aMovementKeyStopsTheEmoteWithABlendOutAndPublishesTheStop() {
        UUID own = mc.getUser().getProfileId();
        EmoteEngine.play(EmoteCatalog.byId("t_pose"));
        TestClient.ticks(3); // keys pressed in the first two ticks are drained, not counted
        // Waits until the service shows t_pose for this profile, meaning the start has been
        // published.
        TestClient.tickUntil(() -> "t_pose".equals(service.emoteOf(own)), 200);
        TestClient.input("key w");
        TestClient.ticks(3);
        // Three ticks into the five-tick blend-out, the sampled weight lies strictly between 0 and
        // 1.
        float w = EmoteEngine.sample(state(), new EmotePose());
        assertTrue(w > 0f && w < 1f, "blend-out weight " + w);
        TestClient.ticks(4);
        assertNull(EmoteEngine.active());
        // The stop is published as well, and the service's entry for this profile is cleared.
        TestClient.tickUntil(() -> service.emoteOf(own) == null, 200);
    }

    @Test
    void anEmotecraftDocumentParsesAndPlays() {
        // With degrees true, roll 90 becomes π/2 radians and bend 45 becomes π/4. Both keyframes
        // are equal, so the pose holds steady while it loops.
        EmoteData.accept("dab", """
                {"emote": {"degrees": true, "endTick": 20, "isLoop": true, "moves": [
                  {"tick": 0, "rightArm": {"roll": 90, "bend": 45}}, {"tick": 20, "rightArm": {"roll": 90, "bend": 45}}]},
                 "cinder": {"raw": true}}""");
        EmoteEngine.play(EmoteCatalog.byId("dab"));
        TestClient.ticks(6);
        // Only the size of the z rotation is checked, not its sign.
        assertEquals(Math.PI / 2, Math.abs(model().rightArm.zRot), 1e-3);
        // the bend is an angle too, in the document's degrees
        EmotePose pose = new EmotePose();
        EmoteEngine.sample(state(), pose);
        assertEquals(Math.PI / 4, pose.rArmBend, 1e-3);
    }

    @Test
    void aV2ClipPlaysThroughItsAvatarWithAPropAndAParticle() {
        // format_version at the head marks this as a v2 clip. The prop is held from frame 0 to 40,
        // and a particle fires at frame 2.
        EmoteData.accept("floss", """
                {"format_version": 1, "length": 40, "loop": true,
                 "bones": {"right_arm": {"rotation": {"z": [{"frame": 0, "value": 90, "interp": "LINEAR"}]}}},
                 "events": [{"type": "prop", "prop": "wand", "bone": "right_hand", "from": 0, "to": 40},
                            {"type": "particle", "effect": "spark", "bone": "right_hand", "frame": 2}]}""");
        assertNotNull(EmoteData.clip("floss"));
        EmoteEngine.play(EmoteCatalog.byId("floss"));
        TestClient.ticks(6);
        // The v2 avatar is looked up by the player's entity id.
        EmoteAvatar avatar = EmoteEngine.v2Avatar(mc.player.getId());
        // The skin model's pose setup handed its vanilla pose to the avatar as the base.
        assertTrue(avatar.playing() && avatar.baseValid());
        assertTrue(avatar.particleCount() > 0);
        List<String> submitted = new ArrayList<>();
        // The wand prop produces exactly one call, a custom geometry submission.
        avatar.submitProps(new PoseStack(), recorder(submitted), 0xF000F0, 0);
        assertEquals(List.of("submitCustomGeometry"), submitted);

        // Stopped by moving, it fades out once: the pose never comes back to full strength.
        TestClient.input("key w");
        TestClient.ticks(1);
        // The weight is checked on each of eight ticks; it must never climb back to 1 while
        // fading.
        for (int i = 0; i < 8; i++) {
            assertTrue(avatar.weight() < 1f, "weight " + avatar.weight() + " " + i + " ticks into the blend-out");
            TestClient.ticks(1);
        }
        assertFalse(avatar.playing());
    }

    @Test
    void theWheelLayoutIsKeptInTheCosmeticsFile() throws Exception {
        Emote tPose = EmoteCatalog.byId("t_pose");
        // The toggle runs twice, so the wheel and the saved file end as they began.
        boolean had = EmoteEngine.onWheel(tPose);
        EmoteEngine.toggleWheel(tPose);
        assertEquals(!had, EmoteEngine.onWheel(tPose));
        String ids = EmoteEngine.wheel().stream().map(Emote::id).collect(Collectors.joining(","));
        // The wheel is saved as its ids joined by commas in one quoted string.
        assertTrue(Files.readString(TestClient.gameDir().resolve("config/dorlavio/cosmetics.json")).contains('"' + ids + '"'));
        EmoteEngine.toggleWheel(tPose);
        assertEquals(had, EmoteEngine.onWheel(tPose));
    }

    @Test
    void previewsPoseTheWheelsMiniatures() {
        TestClient.input("key b");
        TestClient.ticks(2);
        assertTrue(EmoteWheelScreen.isShowing());
        AvatarRenderState preview = state();
        // While the wheel is open, a render state carrying a sector's preview id gets that
        // sector's emote pose.
        preview.id = -1000500; // the first sector's preview id
        PlayerModel model = model();
        model.setupAnim(preview);
        assertTrue(motion(model) > 0.1f, "the preview is not posed");
        // Once the wheel is closed, the same preview id poses nothing, so the summed rotation is
        // exactly 0.
        TestClient.input("key escape");
        TestClient.ticks(1);
        preview = state();
        preview.id = -1000500;
        model.setupAnim(preview);
        assertEquals(0f, motion(model));
    }

    // ---- rules ----

    @Test
    void aPlayerFallingMoreThanOneAndAHalfBlocksIsRefused() {
        // Exactly 1.5 blocks of falling is still allowed; 1.6 is refused.
        mc.player.fallDistance = 1.5;
        EmoteEngine.play(EmoteCatalog.byId("wave"));
        assertNotNull(EmoteEngine.active());
        EmoteEngine.stop();
        TestClient.ticks(7);
        mc.player.fallDistance = 1.6;
        EmoteEngine.play(EmoteCatalog.byId("wave"));
        // The fall distance is reset before the assertion so later tests start on the ground.
        mc.player.fallDistance = 0;
        assertNull(EmoteEngine.active());
    }

    @Test
    void aOneShotEndsByItselfWhileALoopPlaysOn() {
        EmoteEngine.play(EmoteCatalog.byId("wave")); // one-shot, 52 ticks
        // Fifty ticks is short of the 52-tick length, so the emote is still active.
        TestClient.ticks(50);
        assertNotNull(EmoteEngine.active());
        // Ten more ticks reach 60, past 52 ticks plus the five-tick blend-out (57), so it has
        // ended.
        TestClient.ticks(10);
        assertNull(EmoteEngine.active());
        EmoteEngine.play(EmoteCatalog.byId("t_pose")); // loops every 40 ticks
        // Ninety ticks is more than two 40-tick loops, yet the looping emote is still active.
        TestClient.ticks(90);
        assertNotNull(EmoteEngine.active());
    }

    @Test
    void theWeightEasesInOverThreeTicksAndOutOverFive() {
        EmoteEngine.play(EmoteCatalog.byId("t_pose"));
        // The player's tick count at start serves as the age the weights are measured from.
        float start = mc.player.tickCount;
        assertEquals(0f, weightAt(start));
        // The ease-in is linear over 3 ticks: at 1.5 ticks the weight is 1.5 / 3 = 0.5.
        assertEquals(0.5f, weightAt(start + 1.5f), 1e-6f);
        assertEquals(1f, weightAt(start + 3f), 1e-6f);
        // Four ticks pass the ease-in, so the blend-out starts from full weight.
        TestClient.ticks(4);
        EmoteEngine.stop();
        float stop = mc.player.tickCount;
        // The blend-out is linear over 5 ticks: at 2.5 ticks the weight is 1 - 2.5 / 5 = 0.5.
        assertEquals(0.5f, weightAt(stop + 2.5f), 1e-6f);
        assertEquals(0f, weightAt(stop + 5f));
    }

    @Test
    void onlyAFormatVersionAtTheHeadMarksAV2Document() {
        // The key is the first thing in the document, so it is read as a v2 clip.
        EmoteData.accept("fresh", "{\"format_version\": 1, \"length\": 10}");
        assertNotNull(EmoteData.clip("fresh"));
        // Past the first 160 characters the key no longer counts: an Emotecraft document.
        EmoteData.accept("orange_justice", "{\"name\": \"" + "x".repeat(160) + "\", "
                + "\"emote\": {\"endTick\": 10, \"moves\": []}, \"format_version\": 1}");
        // The 160-character name pushes format_version past the checked head, so the document
        // loads as an Emotecraft one with no v2 clip.
        assertTrue(EmoteData.isLoaded("orange_justice"));
        assertNull(EmoteData.clip("orange_justice"));
    }

    @Test
    void anUnusableV2DocumentFallsBackToTheV1Document() {
        // The stand-in serves griddy a v2 document without a length, and an Emotecraft one.
        service.grant(mc.getUser().getProfileId(), "griddy");
        // Waits for the grant to show up in the client's entitlements before asking for the data.
        TestClient.tickUntil(() -> Entitlements.owns("griddy"), 200);
        EmoteData.ensure("griddy");
        TestClient.tickUntil(() -> EmoteData.isLoaded("griddy"), 100);
        assertNull(EmoteData.clip("griddy"));
        // Two requests on the same path: the v2 attempt, then the v1 document used once the v2 one
        // proves unusable.
        assertEquals(2, service.hits("/v1/emote-data/griddy"));
    }

    @Test
    void aDocumentWhoseHashDiffersFromTheManifestIsRefused() throws Exception {
        String doc = "{\"emote\": {\"endTick\": 10, \"moves\": []}}";
        // The manifest hash is the lowercase hex SHA-256 of the document's UTF-8 bytes.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(doc.getBytes(StandardCharsets.UTF_8)));
        List<ContentManifest.EmoteMeta> served = ContentManifest.current().emotes();
        try {
            // The manifest entry's hash does not match this document, so accepting it loads
            // nothing.
            EmoteCatalog.applyManifest(withHashed(served, "0".repeat(64)));
            EmoteData.accept("hashed", doc);
            assertFalse(EmoteData.isLoaded("hashed"));
            // The correct hash in uppercase is accepted, so the comparison ignores letter case.
            EmoteCatalog.applyManifest(withHashed(served, hash.toUpperCase()));
            EmoteData.accept("hashed", doc);
            assertTrue(EmoteData.isLoaded("hashed"));
        } finally {
            // The served manifest is restored even if an assertion fails, so other tests see the
            // original catalog.
            EmoteCatalog.applyManifest(served);
        }
    }

    static List<ContentManifest.EmoteMeta> withHashed(List<ContentManifest.EmoteMeta> served, String contentHash) {
        List<ContentManifest.EmoteMeta> metas = new ArrayList<>(served);
        // A copy of the served list with one extra GESTURE entry for hashed. The content hash is
        // the second-to-last argument.
        metas.add(new ContentManifest.EmoteMeta("hashed", "Hashed", Emote.Category.GESTURE, false, 10f, false, 1f,
                null, true, null, false, null, contentHash, ""));
        return metas;
    }

    // ---- helpers ----

    static PlayerModel model() {
        // The player renderer is a living-entity renderer whose model is the PlayerModel the tests
        // inspect.
        return (PlayerModel) ((LivingEntityRenderer<?, ?, ?>) mc.getEntityRenderDispatcher().getRenderer(mc.player)).getModel();
    }

    @SuppressWarnings("unchecked")
    static AvatarRenderState state() {
        var renderer = (EntityRenderer<LocalPlayer, AvatarRenderState>) (Object) mc.getEntityRenderDispatcher().getRenderer(mc.player);
        // Partial tick 0; weightAt overrides the age anyway.
        return renderer.createRenderState(mc.player, 0f);
    }

    static float weightAt(float age) {
        AvatarRenderState s = state();
        // Sample weights depend on the state's age, so setting it measures the weight at any
        // moment without running ticks.
        s.ageInTicks = age;
        return EmoteEngine.sample(s, new EmotePose());
    }

    /** Summed rotation of the six vanilla parts: 0 at rest. */
    static float motion(PlayerModel m) {
        // Absolute values stop rotations in opposite directions from cancelling out.
        float sum = 0f;
        for (ModelPart p : List.of(m.head, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg)) {
            sum += Math.abs(p.xRot) + Math.abs(p.yRot) + Math.abs(p.zRot);
        }
        return sum;
    }

    static SubmitNodeCollector recorder(List<String> calls) {
        // Records the name of every method called on the collector and returns null from each.
        return (SubmitNodeCollector) Proxy.newProxyInstance(EmotesTest.class.getClassLoader(),
                new Class<?>[] {SubmitNodeCollector.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
    }
}
