package dev.dorlavio.client.features;

import static dev.dorlavio.client.features.Modules.key;
import static dev.dorlavio.client.features.Modules.set;
import static dev.dorlavio.client.features.Modules.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.presence.DorlavioUsers;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.GameType;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Modules and widgets against game state the test sets: the server played on, fire, a shield, other users. */
class FeatureStateTest {
    static Minecraft mc;
    /**
     * Taken before boot so the session widget's uptime can be checked against it.
     */
    static long bootedAt;

    @BeforeAll
    static void boot() {
        bootedAt = System.currentTimeMillis();
        mc = TestClient.boot();
        mc.enterWorld("state", GameType.SURVIVAL);
        TestClient.ticks(2);
    }

    static Item item(String id) {
        return new Item(Identifier.withDefaultNamespace(id), 64, 0);
    }

    @Test
    void serverRulesApplyByTheServersAddress() {
        set("freecam", true);
        set("mlgcobweb", true);
        set("serveraddress", true);
        // Capitals, a trailing dot and a port still match the rule's host. The widget shows the
        // address as typed.
        TestClient.input("connect Play.Hypixel.net.:25565");
        TestClient.ticks(1);
        assertEquals("Play.Hypixel.net.:25565", shown("serveraddress"));
        // blocked there, and a flagged module is held off unless the user keeps it
        assertFalse(FeaturesManager.byId("freecam").enabled());
        assertFalse(FeaturesManager.byId("mlgcobweb").enabled());
        FeaturesConfig.get().setOption("mlgcobweb", "flagged", "keep");
        // Setting the option to keep brings the module back at once, without a tick.
        assertTrue(FeaturesManager.byId("mlgcobweb").enabled());
        // a lookalike host is no rule's
        TestClient.input("connect nothypixel.net");
        TestClient.ticks(1);
        assertTrue(FeaturesManager.byId("freecam").enabled());
        // Re-entering the world drops the connection for later tests.
        mc.enterWorld("state", GameType.SURVIVAL);
        FeaturesConfig.get().setOption("mlgcobweb", "flagged", "off");
        set("freecam", false);
        set("mlgcobweb", false);
    }

    @Test
    void lowFireAndLowShieldLowerTheFirstPersonPasses() {
        var frame = mc.gameRenderer.featureRenderDispatcher();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.player.setRemainingFireTicks(100);
        // Blocking is told by the item's use animation, so any item answering BLOCK serves as the
        // shield.
        Item shield = new Item(Identifier.withDefaultNamespace("shield"), 1, 336) {
            @Override
            public ItemUseAnimation getUseAnimation(ItemStack stack) {
                return ItemUseAnimation.BLOCK;
            }
        };
        mc.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(shield, 1));
        mc.player.startUsingItem(InteractionHand.MAIN_HAND);
        TestClient.ticks(1);
        // In JOML, m30 and m31 hold the pose's x and y translation.
        float fireY = frame.lastFramePose("submitCustomGeometry").m31();
        Matrix4f hand = new Matrix4f(frame.lastFramePose("submitItem"));
        set("lowfire", true);
        set("lowshield", true);
        TestClient.ticks(1);
        // the default heights: flames 0.25 lower; the blocking right arm 0.12 lower, 0.06 outward
        assertEquals(fireY - 0.25f, frame.lastFramePose("submitCustomGeometry").m31(), 1e-5f);
        assertEquals(hand.m31() - 0.12f, frame.lastFramePose("submitItem").m31(), 1e-5f);
        assertEquals(hand.m30() + 0.06f, frame.lastFramePose("submitItem").m30(), 1e-5f);
        // a shield held but not raised stays where it was
        mc.player.stopUsingItem();
        TestClient.ticks(1);
        // Not raised, the pose equals the one from before the modules were on, entry for entry.
        assertEquals(hand, frame.lastFramePose("submitItem"));
        set("lowfire", false);
        set("lowshield", false);
        mc.player.setRemainingFireTicks(0);
        mc.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }

    @Test
    void dorlavioUsersWearTheBadgeInThePlayerListAndOnTheirNameTag() {
        UUID id = UUID.randomUUID();
        RemotePlayer pal = new RemotePlayer(mc.level, new GameProfile(id, "Pal"));
        pal.setPos(3, ClientLevel.SURFACE_Y, 3);
        mc.level.addEntity(pal);
        // The player list draws from the connection's player info, so the remote player is added
        // there as well as to the level.
        mc.getConnection().addPlayerInfo(new PlayerInfo(pal.getGameProfile(), false));
        set("namebadge", true);
        // Tab is held so the list is drawn in the frames compared.
        TestClient.input("press tab");
        TestClient.ticks(1);
        int[] list = playerList();
        assertEquals("Pal", nameTag(pal));
        DorlavioUsers.markDorlavioUsers(List.of(id));
        TestClient.ticks(1);
        // Marking the user changes pixels in the list strip; only that some change happened is
        // checked.
        assertFalse(Arrays.equals(list, playerList()));
        assertEquals(DorlavioUsers.badge().getString() + "Pal", nameTag(pal));
        // the name tag's badge follows the module
        set("namebadge", false);
        TestClient.ticks(1);
        assertEquals("Pal", nameTag(pal));
        TestClient.input("release tab");
        mc.level.removeEntity(pal.getId());
    }

    /** The top-centre strip of the window, where the player list is drawn. */
    static int[] playerList() {
        BufferedImage f = GuiGraphicsExtractor.framebuffer();
        // For a 1920×1080 frame this reads x 640 to 1279 over rows 0 to 134.
        int w = f.getWidth() / 3;
        return f.getRGB(w, 0, w, f.getHeight() / 8, null, 0, w);
    }

    /** The name tag the frame extracted for that player. */
    static String nameTag(RemotePlayer player) {
        // Tags are matched by how the name ends, so one with the badge in front is still found.
        // The result is null when no state carries a tag.
        return mc.gameRenderer.gameRenderState().levelRenderState.entityRenderStates.stream()
                .filter(s -> s.nameTag != null && s.nameTag.getString().endsWith(player.getGameProfile().name()))
                .map(s -> s.nameTag.getString()).findFirst().orElse(null);
    }

    @Test
    void worldWidgetsReadTheWorld() throws Exception {
        for (String id : List.of("clock", "daycounter", "infohud", "saturation", "itemcounter", "iteminfo", "mlgcobweb")) {
            set(id, true);
        }
        FeaturesConfig.get().setOption("clock", "ingame", "true");
        FeaturesConfig.get().setOption("infohud", "day", "true");
        // the server's time sync: noon of the fourth day
        new ClientboundSetTimePacket(100_000L, 3 * 24000L + 6000L).handle(mc.getConnection());
        mc.player.getFoodData().setSaturation(7.5f);
        mc.player.setYRot(90f);
        ItemStack dirt = new ItemStack(item("dirt"), 5);
        mc.player.setItemSlot(EquipmentSlot.MAINHAND, dirt);
        // 5 in hand plus 7 in slot 20 make the 12 the item counter shows.
        mc.player.getInventory().setItem(20, new ItemStack(dirt.getItem(), 7));
        // ten blocks above the floor, eight fallen
        mc.player.setPos(0.5, ClientLevel.SURFACE_Y + 10, 0.5);
        // 10 blocks in tenths is 100; times 4 plus 1 for armed gives the 401 below.
        mc.player.fallDistance = 8;
        Thread.sleep(200); // the world clock is re-read every 200 ms
        TestClient.ticks(1);
        // the in-game part of the clock's key: the world ticks in steps of 16
        assertEquals(78000 / 16, (Long) key("clock") % 1_000_003L / 8);
        // 78000 is 3 × 24000 + 6000. The day counter counts from 1, so "4day", while the info
        // HUD's day=3 counts from 0; 6000 is 12:00.
        assertEquals("4day", shown("daycounter"));
        assertTrue(shown("infohud").contains("facing=W  270°;") && shown("infohud").contains("day=3  ·  12:00;"),
                shown("infohud"));
        // 7.5 in tenths, times 4 above the units and meter bits
        assertEquals("300", shown("saturation"));
        assertEquals("12/" + dirt.getHoverName().getString() + "/in", shown("itemcounter"));
        // armed, 10.0 blocks to the floor in tenths times 4
        assertEquals("401", shown("mlgcobweb"));
        // a new item in hand brings up its card
        ItemStack sword = new ItemStack(item("diamond_sword"), 1);
        mc.player.setItemSlot(EquipmentSlot.MAINHAND, sword);
        TestClient.ticks(1);
        assertTrue(shown("iteminfo").startsWith(sword.getHoverName().getString() + " 0 "), shown("iteminfo"));
        mc.player.fallDistance = 0;
        mc.player.setPos(0.5, ClientLevel.SURFACE_Y, 0.5);
        mc.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }

    @Test
    void clientWidgetsReadTheClient() throws Exception {
        for (String id : List.of("fps", "ping", "keystrokes", "session", "memory", "packdisplay")) set(id, true);
        // (key + 1) / 4096 / 40 gives the latency back: 42 × 40 × 4096 − 1 is 6,881,279.
        mc.getConnection().getPlayerInfo(mc.player.getUUID()).setLatency(42);
        Files.createDirectories(mc.getResourcePackDirectory().resolve("Bare Bones"));
        // The § colour code in the folder name is dropped by the widget.
        Files.createDirectories(mc.getResourcePackDirectory().resolve("§6Faithful"));
        mc.getResourcePackRepository().reload();
        // The last selected pack is the top one. Vanilla is not counted among the others, so three
        // selected packs show "+1".
        mc.getResourcePackRepository().setSelected(List.of("vanilla", "file/Bare Bones", "file/§6Faithful"));
        TestClient.input("press w");
        TestClient.input("press space");
        TestClient.ticks(1);
        // Waits for a nonzero rate so the fps key isn't checked against zero.
        TestClient.tickUntil(() -> mc.getFps() > 0, 40);
        // fps is the key's top field, a hundred thousand above the 1% low, over 30 bits of columns
        assertEquals(mc.getFps(), Math.round(((Long) key("fps") >> 30) / 1e5));
        // ping × 40 sample slots × 4096, less one for the hidden tick column
        assertEquals(42, ((Long) key("ping") + 1) / 4096 / 40);
        // the pressed cells (W first, space last) above nine glide levels a cell, the CPS below
        assertEquals(0b1000001, ((Long) key("keystrokes") - 1) / 1_000_000L / 4_782_969L);
        long session = (Long) key("session");
        // The key's remainder is the wall clock in minutes, and its quotient is the minutes since
        // boot, within one minute.
        assertEquals(System.currentTimeMillis() / 60_000L, session % 1_000_000_007L);
        assertEquals((System.currentTimeMillis() - bootedAt) / 60_000f, session / 1_000_000_007L, 1f);
        Runtime rt = Runtime.getRuntime();
        // The percent of max heap in use, with 10 points of slack since the heap changes between
        // the two reads.
        assertEquals((rt.totalMemory() - rt.freeMemory()) * 100 / rt.maxMemory(), (Long) key("memory") / 100_000L, 10);
        // the top pack, its colour code dropped, and the count of the others
        TestClient.tickUntil(() -> shown("packdisplay").equals("Faithful  +1"), 40);
        TestClient.input("release w");
        TestClient.input("release space");
    }
}
