/*
 * Checks the mod's window and idle frame-rate handling on a booted test client, plus the Voxy
 * memory budget arithmetic. Focus changes are faked by writing Window's private focused field and
 * then ticking, so the idle throttle sees the change on its next tick. The first test walks
 * through the MINIMIZED, OFF and AFK modes, checking the vanilla option, the config string, master
 * volume ducking and the throttle's frame limit. It then restarts with a user master volume of 0.5
 * to show the ducked and restored gains scale from that volume. The second test calls budgetMib
 * directly with chosen RAM and VRAM figures.
 */
package dev.dorlavio.client.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;

import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.features.FeaturesConfig;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class WindowAndFpsTest {
    /** The window system taking focus away or giving it back (GLFW's focus callback). */
    private static void focus(Window window, boolean focused) throws ReflectiveOperationException {
        // Writing the field fires no GLFW callback, so nothing reacts until the next tick reads
        // the flag.
        Field f = Window.class.getDeclaredField("focused");
        f.setAccessible(true);
        f.set(window, focused);
    }

    @Test
    void firstTickSetsTheWindowModeAndTheIdleThrottleDucksWhileUnfocused() throws Exception {
        Minecraft mc = TestClient.boot();
        TestClient.ticks(1);
        long handle = mc.getWindow().handle();
        // A handle of 0 means no real window exists, and querying GLFW attributes would have
        // nothing to ask.
        if (handle != 0L) { // a display is there: auto-iconify follows exclusive fullscreen (off)
            assertEquals(GLFW.GLFW_FALSE, GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_AUTO_ICONIFY));
        }
        assertNull(System.getProperty(VoxyGeometryBudget.PROPERTY), "Voxy's budget only with Voxy");

        InactivityFpsMode.apply(InactivityFpsMode.MINIMIZED);
        assertEquals(InactivityFpsLimit.MINIMIZED, mc.options.inactivityFpsLimit().get());
        assertEquals("minimized", FeaturesConfig.get().optionRaw("video", "inactivityFps", ""));
        focus(mc.getWindow(), false);
        TestClient.ticks(1);
        // With the default master volume of 1.0 the ducked gain is 0.25, a quarter of the user's
        // volume.
        assertEquals(0.25f, mc.getSoundManager().getCategoryVolume(SoundSource.MASTER));
        // While unfocused in MINIMIZED mode the throttle caps rendering at 1 frame.
        assertEquals(1, DorlavioIdleThrottle.framerateLimit());
        focus(mc.getWindow(), true);
        TestClient.ticks(1);
        assertEquals(1.0f, mc.getSoundManager().getCategoryVolume(SoundSource.MUSIC));

        // Off: the throttle stands aside even when the window loses focus.
        InactivityFpsMode.apply(InactivityFpsMode.OFF);
        // OFF reports that it bypasses the throttles, so losing focus below must change neither
        // the volume nor the cap.
        assertTrue(InactivityFpsMode.bypassesThrottles());
        focus(mc.getWindow(), false);
        TestClient.ticks(1);
        assertEquals(1.0f, mc.getSoundManager().getCategoryVolume(SoundSource.MASTER));
        // 0 here, against the 1 seen in MINIMIZED mode, shows the throttle imposes no cap while
        // OFF.
        assertEquals(0, DorlavioIdleThrottle.framerateLimit());
        InactivityFpsMode.apply(InactivityFpsMode.AFK);
        assertEquals(InactivityFpsLimit.AFK, mc.options.inactivityFpsLimit().get());
        focus(mc.getWindow(), true);

        // The ducked and the given-back gains are the user's own volume, scaled.
        Files.writeString(TestClient.gameDir().resolve("options.txt"), "soundCategory_master:0.5\n");
        mc = TestClient.restart();
        focus(mc.getWindow(), false);
        TestClient.ticks(1);
        // 0.5 scaled by the same quarter gives 0.125.
        assertEquals(0.125f, mc.getSoundManager().getCategoryVolume(SoundSource.MASTER));
        focus(mc.getWindow(), true);
        TestClient.ticks(1);
        // Focus back restores the user's 0.5, not a full 1.0.
        assertEquals(0.5f, mc.getSoundManager().getCategoryVolume(SoundSource.MASTER));
    }

    @Test
    void voxyBudgetIsAnEighthOfRamWithinFreeVramAndOnlyBelowItsDefault() {
        // The default Voxy budget in bytes, used below as the ceiling the computed budget must
        // stay under.
        long fourGib = VoxyGeometryBudget.voxyDefaultBytes(0);
        // 16384 MiB of RAM divided by 8 gives 2048, and -1 for VRAM leaves the eighth of RAM as
        // the result.
        assertEquals(2048, VoxyGeometryBudget.budgetMib(16384, -1, fourGib));
        // 65536 / 8 = 8192 MiB is not below the default, so 0 is returned.
        assertEquals(0, VoxyGeometryBudget.budgetMib(65536, -1, fourGib), "not below the default");
        // 1800 MiB of free VRAM pulls the budget down from 2048 to FLOOR_MIB.
        assertEquals(VoxyGeometryBudget.FLOOR_MIB, VoxyGeometryBudget.budgetMib(16384, 1800, fourGib));
        // 0 MiB of RAM means no data, and the budget stays 0.
        assertEquals(0, VoxyGeometryBudget.budgetMib(0, -1, fourGib), "no data: left alone");
    }
}
