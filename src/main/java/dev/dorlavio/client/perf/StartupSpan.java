/*
 * Logs startup time once, when the first title screen appears. If a launcher timestamp property is
 * set, the time is split into launcher and game parts. A second property can then queue a game
 * stop.
 */
package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioClient;

import java.lang.management.ManagementFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public final class StartupSpan {
	private StartupSpan() {
	}
	private static boolean logged;

	public static void noteScreen(Screen screen) {
		if (logged || !(screen instanceof TitleScreen)) {
			return;
		}
		logged = true;
		long now = System.currentTimeMillis();
		long jvmStart = ManagementFactory.getRuntimeMXBean().getStartTime();
		long t0 = Long.getLong("dorlavio.play.t0", 0L);
		// Falls back when t0 is 0 or later than JVM start. Example: t0=1000, jvmStart=4000,
		// now=10000 ms gives click-to-title 9.0s, launcher 3.0s and game 6.0s.
		if (t0 > 0 && t0 <= jvmStart) {
			DorlavioClient.LOGGER.info(String.format(
					"startup: click-to-title %.1fs (launcher %.1fs, game %.1fs)",
					(now - t0) / 1000.0, (jvmStart - t0) / 1000.0, (now - jvmStart) / 1000.0));
		} else {
			DorlavioClient.LOGGER.info(String.format(
					"startup: game-to-title %.1fs", (now - jvmStart) / 1000.0));
		}
		if (Boolean.getBoolean("dorlavio.e2e.exitAtTitle")) {
			Minecraft mc = Minecraft.getInstance();
			mc.execute(mc::stop);
		}
	}
}
