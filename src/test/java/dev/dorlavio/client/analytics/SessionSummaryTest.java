/*
 * Switches analytics on through a system property before boot. It then uses launcher input lines
 * for one zoom press and one f2 shot, shuts the client down, and reads the session JSON written
 * into the game folder.
 */
package dev.dorlavio.client.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorlavio.client.TestClient;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** {@code -Ddorlavio.analytics=true}: the session summary lands beside the game at client stop. */
class SessionSummaryTest {

    @Test
    void summaryIsWrittenAtClientStop() throws Exception {
        // The property must be set before boot so that it is in place when the client starts.
        System.setProperty("dorlavio.analytics", "true");
        Minecraft mc = TestClient.boot();
        mc.enterWorld("summary", GameType.SURVIVAL);
        TestClient.ticks(2);
        // The press, the ticks and the release together make the single zoom use counted below,
        // and the f2 key gives the single shot.
        TestClient.input("press c");
        TestClient.ticks(2);
        TestClient.input("release c");
        TestClient.input("key f2");
        TestClient.ticks(2);
        Main.shutdown(mc);
        Path file = TestClient.gameDir().resolve("dorlavio-session.json");
        JsonObject summary = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(1, summary.get("shots").getAsInt());
        assertEquals(1, summary.getAsJsonObject("features").get("zoom").getAsInt());
        // The widgets array is matched as text, so the check passes wherever a quoted "coords"
        // appears in it.
        assertTrue(summary.getAsJsonArray("widgets").toString().contains("\"coords\""), summary.toString());
    }
}
