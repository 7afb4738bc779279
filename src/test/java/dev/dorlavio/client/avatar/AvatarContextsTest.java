/*
 * Adds a remote player beside the local one and ticks the client. Each player must get an avatar
 * context that records body yaw per tick and an idle timer. When the local player is replaced by a
 * new object under the same id, the existing context must read the new object. When an entity is
 * removed, its context must be dropped.
 */
package dev.dorlavio.client.avatar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import dev.dorlavio.client.TestClient;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class AvatarContextsTest {

    @Test
    void everyPlayerGetsATickedContextAndLeaversAreDropped() {
        Minecraft mc = TestClient.boot();
        mc.enterWorld("Avatars", GameType.SURVIVAL);
        LocalPlayer player = mc.player;
        RemotePlayer friend = new RemotePlayer(mc.level, new GameProfile(UUID.randomUUID(), "Friend"));
        // The friend takes the id after the local player's so the two entities never share an id.
        friend.setId(player.getId() + 1);
        mc.level.addEntity(friend);
        player.yBodyRot = 30f;
        TestClient.ticks(2);
        AvatarContext own = AvatarContexts.find(player.getId());
        assertNotNull(AvatarContexts.find(friend.getId()));
        assertEquals(30.0, own.query(AvatarQuery.BODY_Y_ROTATION));

        // The controller keeps the body yaw of this tick and the ten before, and counts idle seconds.
        player.yBodyRot = 90f;
        TestClient.ticks(1);
        // Step 0 is this tick's yaw and step 1 is the previous tick's. The value 30 comes from the
        // two earlier ticks.
        assertEquals(90.0, own.tickStep(0));
        assertEquals(30.0, own.tickStep(1));
        assertEquals(0.0, own.contextValue("afk_timer"));
        // After twenty more ticks the idle timer reads one second. Step 10 is still 90 because the
        // yaw has been 90 for all of the last eleven ticks.
        TestClient.ticks(20);
        assertEquals(90.0, own.tickStep(10));
        assertEquals(1.0, own.contextValue("afk_timer"), 1e-9);

        // Respawned in the same level, the player is a new object under the same id: the context reads it.
        LocalPlayer respawned = new LocalPlayer(mc.level, player.connection, player.getGameProfile());
        respawned.setId(player.getId());
        mc.level.addEntity(respawned);
        mc.player = respawned;
        respawned.yBodyRot = 150f;
        TestClient.ticks(1);
        // "own" is the context object fetched before the respawn, and it now reports the new
        // player's yaw of 150.
        assertEquals(150.0, own.query(AvatarQuery.BODY_Y_ROTATION));

        mc.level.removeEntity(friend.getId());
        TestClient.ticks(1);
        assertNull(AvatarContexts.find(friend.getId()));
        // Only the local player's context remains once the friend has left.
        assertEquals(1, AvatarContexts.size());
    }
}
