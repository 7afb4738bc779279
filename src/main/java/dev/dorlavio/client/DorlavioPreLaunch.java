package dev.dorlavio.client;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Pre-launch setup before the game classes load:
 *  - raise the Windows timer resolution.
 *  - outside macOS, enable java.awt in-process (headless=false) so the
 *    screenshot copy can use it.
 */
public final class DorlavioPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        // Runs first, before the OS check, so the timer setup also happens on macOS.
        dev.dorlavio.client.perf.WinTimerResolution.init();
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        // The match is on the lowercased os.name, so "Mac OS X" matches; an absent property gives
        // "" and falls through.
        if (os.contains("mac")) {
            return; // macOS: leave the headless default
        }
        try {
            // Must be set before anything queries AWT, because the headless state is fixed on
            // first use.
            System.setProperty("java.awt.headless", "false");
            if (!java.awt.GraphicsEnvironment.isHeadless()) {
                java.awt.Toolkit.getDefaultToolkit();
            }
        } catch (Throwable t) {
            // Any failure, including linkage errors, is only logged; start-up continues.
            DorlavioClient.LOGGER.warn("Dorlavio: AWT unavailable, screenshot copy will fall back", t);
        }
    }
}
