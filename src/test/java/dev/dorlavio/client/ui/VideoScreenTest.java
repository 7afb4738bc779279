/*
 * Drives the video settings screen end to end: asking the game for its VideoSettingsScreen brings
 * up the mod's DorlavioVideoScreen, and the test clicks at points the screen itself reports, sent
 * through the test client's input lines. A preset click must write render distance, simulation
 * distance and frame cap into the options and into options.txt. A slider drag or toggle flip
 * afterwards must clear the stored preset and record "custom", and typed search text must filter
 * the result rows. All steps share one booted client and one Options object, so order matters: the
 * custom checks only mean something because a preset was applied first.
 */
package dev.dorlavio.client.ui;

import static dev.dorlavio.client.ui.Ui.clickLogical;
import static dev.dorlavio.client.ui.Ui.get;
import static dev.dorlavio.client.ui.Ui.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.features.FeaturesConfig;
import dev.dorlavio.client.video.HardwareProbe;
import dev.dorlavio.client.video.VideoPresets;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;

import org.junit.jupiter.api.Test;

class VideoScreenTest {
    /**
     * Returns the text after "key:" on the first options.txt line that starts with it, or null if
     * no line does; for a line "renderDistance:12" and key "renderDistance" the +1 skips the colon
     * and gives "12".
     */
    private static String saved(String key) throws IOException {
        Path file = TestClient.gameDir().resolve("options.txt");
        return Files.readAllLines(file).stream().filter(l -> l.startsWith(key + ":"))
                .map(l -> l.substring(key.length() + 1)).findFirst().orElse(null);
    }

    @Test
    void videoScreenAppliesAPresetThenASliderAndToggleMakeItCustom() throws IOException {
        Minecraft mc = TestClient.boot();
        Options options = mc.options;
        // Showing the game's own screen class, then asserting the instance type, proves the mod
        // swaps its screen in rather than being opened directly.
        mc.setScreenAndShow(new VideoSettingsScreen(null, mc, options));
        DorlavioVideoScreen video = assertInstanceOf(DorlavioVideoScreen.class, screen());
        TestClient.ticks(2);

        // Preset distances depend on the hardware tier, so the expected values are taken from the
        // same probe and preset methods, not fixed numbers.
        HardwareProbe.Tier tier = HardwareProbe.get().tier;
        VideoPresets immersive = VideoPresets.IMMERSIVE;
        clickLogical(video.e2ePresetPoint(immersive.ordinal()));
        assertEquals(immersive, VideoPresets.stored());
        assertEquals(immersive.renderDistance(tier), options.renderDistance().get());
        assertEquals(immersive.simulationDistance(tier), options.simulationDistance().get());
        assertEquals(immersive.fpsCap(), options.framerateLimit().get());
        // Reading the file checks that the preset was persisted, not only set in memory.
        assertEquals(String.valueOf(immersive.renderDistance(tier)), saved("renderDistance"));

        // Fraction 0 asks for the slider's left end, so the click must land on the lowest value of
        // the option's range.
        double[] left = video.e2eSliderPoint("renderDistance", 0f);
        TestClient.ticks(1);
        clickLogical(left);
        int min = VideoPresets.intRange(options.renderDistance(), 2, 32)[0];
        assertEquals(min, options.renderDistance().get());
        assertEquals(String.valueOf(min), saved("renderDistance"));
        // Any manual change after a preset leaves no stored preset, and the feature config then
        // holds "custom" for video.preset.
        assertNull(VideoPresets.stored());
        assertEquals("custom", FeaturesConfig.get().optionRaw("video", "preset", ""));

        // The starting vsync value is read first so the assertion expects a flip whichever way it
        // began.
        boolean vsync = options.enableVsync().get();
        double[] toggle = video.e2eTogglePoint("vsync");
        TestClient.ticks(1);
        clickLogical(toggle);
        assertEquals(!vsync, options.enableVsync().get());
        assertEquals(String.valueOf(!vsync), saved("enableVsync"));

        TestClient.input("type cloud");
        TestClient.ticks(2);
        var rows = (java.util.List<?>) get(get(video, "resultsGroup"), "rows");
        // Without this check an empty result list would let the loop below pass without testing
        // anything.
        assertFalse(rows.isEmpty());
        for (Object row : rows) {
            // A row counts as a match if "cloud" appears in its label or its note, compared in
            // lower case.
            String text = (get(row, "label") + " " + get(row, "note")).toLowerCase(Locale.ROOT);
            assertTrue(text.contains("cloud"), text);
        }
        // Without Sodium its options file is never written.
        assertFalse(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("sodium-options.json")));
    }
}
