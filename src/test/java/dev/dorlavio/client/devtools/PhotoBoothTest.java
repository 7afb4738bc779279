package dev.dorlavio.client.devtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.dorlavio.client.TestClient;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The photo booth (-Ddorlavio.photobooth=<dir>) runs its item list and quits; the world is not drawn, so photos are blank. */
class PhotoBoothTest {
    @Test
    void theItemIsShotAndTheGameQuits() throws Exception {
        Path out = Files.createTempDirectory("dorlavio-photobooth");
        System.setProperty("dorlavio.photobooth", out.toString());
        // Limits the booth to one item, so only bear_beanie.png is expected.
        System.setProperty("dorlavio.photobooth.only", "bear_beanie");
        Minecraft mc = TestClient.boot();
        // The booth waits for its encoder threads while ticks run: bounded by wall-clock time, not ticks.
        long deadline = System.nanoTime() + 120_000_000_000L;
        while (mc.isRunning() && System.nanoTime() < deadline) mc.runTick(true);
        assertFalse(mc.isRunning(), "the booth quits when done");
        assertTrue(Files.isRegularFile(out.resolve("bear_beanie.png")));
        // the studio's settings are put back before the options are saved
        assertEquals(12, mc.options.renderDistance().get());
        assertEquals(0.5, mc.options.gamma().get());
        assertTrue(mc.options.pauseOnLostFocus);
    }
}
