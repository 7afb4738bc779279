/*
 * Boots the client once for the whole class with a log capture attached, then runs forty ticks.
 * Both tests share that client and that capture. The first test reads the start-up log: the final
 * "initialized" line must be there, the features line must come before it, and no event may be at
 * ERROR level or above. The second test enters a survival world and counts lit pixels in the
 * top-left corner of the frame, where the HUD is drawn.
 */
package dev.dorlavio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.level.GameType;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client as the README starts it: every subsystem initializes, and a world shows the HUD. */
class ClientStartTest {
    static List<LogEvent> log;
    static Minecraft mc;

    @BeforeAll
    static void boot() {
        // The capture has to start before boot because captureLogEvents does not boot the client
        // and only records events logged after its appender is added.
        log = TestClient.captureLogEvents();
        mc = TestClient.boot();
        TestClient.ticks(40);
    }

    @Test
    void everySubsystemInitializesAndTheLogNamesTheModVersion() throws Exception {
        String version;
        try (var in = new InputStreamReader(ClientStartTest.class.getResourceAsStream("/fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            // The expected version comes from the packaged fabric.mod.json, so the assertion
            // follows whatever version is built.
            version = JsonParser.parseReader(in).getAsJsonObject().get("version").getAsString();
        }
        List<String> lines = log.stream().map(e -> e.getMessage().getFormattedMessage()).toList();
        // The last line of onInitializeClient: only reached when every init before it returned.
        assertTrue(lines.contains("Dorlavio mod " + version + " initialized"), lines::toString);
        // This is the index of the first features line, or -1 when there is none, which then fails
        // the check below. That line must come before the final initialized line.
        int features = lines.stream().filter(l -> l.startsWith("Dorlavio features initialized")).findFirst()
                .map(lines::indexOf).orElse(-1);
        assertTrue(features >= 0 && features < lines.indexOf("Dorlavio mod " + version + " initialized"),
                lines::toString);
        // The filter includes both ERROR and FATAL. Comparing against an empty list makes a
        // failure print the offending messages.
        assertEquals(List.of(), log.stream().filter(e -> e.getLevel().isMoreSpecificThan(Level.ERROR))
                .map(e -> e.getMessage().getFormattedMessage()).toList());
        assertTrue(mc.isRunning());
    }

    @Test
    void aWorldShowsTheHud() {
        mc.enterWorld("start", GameType.SURVIVAL);
        TestClient.ticks(3);
        // The fps widget, on by default, sits in the top-left corner; the world itself is not drawn.
        BufferedImage frame = GuiGraphicsExtractor.framebuffer();
        int lit = 0;
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 160; x++) {
                // The mask drops the alpha channel, so a pixel counts as lit when any colour
                // channel is non-zero. The scan covers 160 by 60, which is 9600 pixels, and more
                // than 500 of them must be lit.
                if ((frame.getRGB(x, y) & 0xFFFFFF) != 0) lit++;
            }
        }
        assertTrue(lit > 500, "HUD pixels in the corner: " + lit);
    }
}
