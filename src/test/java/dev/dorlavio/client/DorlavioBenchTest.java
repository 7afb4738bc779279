package dev.dorlavio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The benchmark (-Ddorlavio.bench=<seconds>) stages its scene, writes its report and quits. */
class DorlavioBenchTest {
    @Test
    void theHardSceneIsStagedMeasuredReportedAndTheGameQuits() throws Exception {
        // Set before boot, which starts the client only once in this JVM.
        System.setProperty("dorlavio.bench", "1");
        System.setProperty("dorlavio.bench.warmup", "5");
        System.setProperty("dorlavio.bench.quit", "true");
        System.setProperty("dorlavio.bench.scene", "hard");
        Minecraft mc = TestClient.boot();
        // The measured window is wall-clock time; ticks run without waiting until the bench quits.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (mc.isRunning() && System.nanoTime() < deadline) mc.runTick(true);
        // The loop above gives up after 60 s, so a bench that never quits fails here.
        assertFalse(mc.isRunning(), "the bench quits after reporting");

        Path dir = TestClient.gameDir();
        JsonObject report = JsonParser.parseString(Files.readString(dir.resolve("dorlavio-bench.json")))
                .getAsJsonObject();
        // A report marked aborted fails, and the message shows the whole report.
        assertFalse(report.has("aborted"), report::toString);
        // The footprint's chunks were present and the arena above the flat floor was air.
        JsonObject stage = report.getAsJsonObject("sceneStage");
        assertEquals(stage.get("chunksInFootprint").getAsInt(), stage.get("chunksLoaded").getAsInt());
        assertEquals(0, stage.get("blocksCleared").getAsInt());
        int frames = report.get("frames").getAsInt();
        assertTrue(frames > 0);
        // The frame CSV holds one line per frame plus one more.
        assertEquals(frames + 1, Files.readAllLines(dir.resolve("dorlavio-bench-frames.csv")).size());
    }
}
