/*
 * Sets the export folder and a frame count of 4, then boots the client and runs ticks until it
 * stops on its own, for at most 3000 ticks. Each of the two built-in pieces must then have a clip
 * at models/<id>.json whose id matches and whose times array holds one entry per frame.
 */
package dev.dorlavio.client.devtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonParser;

import dev.dorlavio.client.TestClient;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Model export (-Ddorlavio.export=<dir>) writes a clip per built-in cosmetic, then quits. */
class ModelExportTest {
    @Test
    void eachBuiltInCosmeticGetsItsClipAndTheGameQuits() throws Exception {
        Path out = Files.createTempDirectory("dorlavio-export");
        System.setProperty("dorlavio.export", out.toString());
        System.setProperty("dorlavio.export.frames", "4");
        Minecraft mc = TestClient.boot();
        // The cap ends the loop even if the export never quits, and the assertion after it then
        // fails.
        for (int i = 0; i < 3000 && mc.isRunning(); i++) mc.runTick(true);
        assertFalse(mc.isRunning(), "the export quits when done");

        for (String id : List.of("bear_beanie", "ember_wings")) {
            var clip = JsonParser.parseString(Files.readString(out.resolve("models/" + id + ".json"))).getAsJsonObject();
            assertEquals(id, clip.get("id").getAsString());
            // Four entries, matching dorlavio.export.frames.
            assertEquals(4, clip.getAsJsonArray("times").size());
        }
    }
}
