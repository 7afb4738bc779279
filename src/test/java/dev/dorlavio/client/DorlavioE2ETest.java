package dev.dorlavio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The self-test tour (-Ddorlavio.e2e=true) walks its default tour to the end on the stand-in. */
class DorlavioE2ETest {
    static List<String> log;

    @Test
    void theDefaultTourEndsWithEveryStepOk() {
        System.setProperty("dorlavio.e2e", "true");
        // The property and the capture both come before boot, so the tour's first lines are seen.
        log = TestClient.captureLog();
        Minecraft mc = TestClient.boot();

        // Each step has a tick cap; the tour fails at the first marker it does not reach.
        fastUntil(mc, "Dorlavio e2e: layout share roundtrip", 700);
        // The server policy step waits out ServerPolicy's one-policy-a-second window: real time.
        TestClient.tickUntil(() -> logged("Dorlavio e2e: server policy"), 60);
        fastUntil(mc, "Dorlavio e2e: crosshair proof done", 1200);

        List<String> steps = log.stream().filter(l -> l.startsWith("Dorlavio e2e:")).toList();
        // Compared with an empty list, so a failure prints the failed steps.
        assertEquals(List.of(), steps.stream().filter(l -> l.contains("FAILED")).toList());
        for (String step : List.of("server policy OK", "layout share roundtrip OK", "pack screen takeover OK",
                "video screen takeover OK", "pvp preset apply OK", "slider drag OK", "crosshair defaults OK",
                "crosshair circle OK", "crosshair charge OK", "crosshair vanilla passthrough OK")) {
            // Matched by substring, because each line carries the e2e prefix before the step name.
            assertTrue(steps.stream().anyMatch(l -> l.contains(step)), step + " in " + steps);
        }
        // The pack from the Modrinth replacement was installed and switched on.
        assertTrue(steps.stream().anyMatch(l -> l.startsWith("Dorlavio e2e: selected packs now") && l.contains("file/")),
                steps::toString);
        assertTrue(Files.isRegularFile(TestClient.gameDir().resolve("screenshots/dorlavio-hud.png")));
    }

    private static boolean logged(String prefix) {
        return log.stream().anyMatch(l -> l.startsWith(prefix));
    }

    /** Ticks without waiting until the tour logs {@code prefix}. */
    private static void fastUntil(Minecraft mc, String prefix, int maxTicks) {
        // Calls runTick(true) back to back, without the 50 ms sleep tickUntil adds per tick.
        for (int i = 0; i < maxTicks && !logged(prefix); i++) mc.runTick(true);
        assertTrue(logged(prefix), prefix + " not reached; log: " + log);
    }
}
