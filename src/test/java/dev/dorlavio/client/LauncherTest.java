/*
 * Feeds queued launcher lines to Main.run after boot. "ticks 5" runs five ticks and "quit" stops
 * the loop before the remaining "ticks 100" is read. An END_CLIENT_TICK listener counts the ticks.
 */
package dev.dorlavio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class LauncherTest {
    @Test
    void startRunsPreLaunchThenTicksUntilQuit() {
        Minecraft mc = TestClient.boot();
        // DorlavioPreLaunch turned AWT on for the screenshot copy.
        assertEquals("false", System.getProperty("java.awt.headless"));
        AtomicInteger ticks = new AtomicInteger();
        // The listener is registered after boot, so it counts only the ticks that Main.run
        // performs.
        ClientTickEvents.END_CLIENT_TICK.register(client -> ticks.incrementAndGet());

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        lines.add("ticks 5");
        lines.add("quit");
        lines.add("ticks 100");
        Main.run(mc, lines);

        assertFalse(mc.isRunning());
        assertEquals(5, ticks.get(), "the five waited ticks, then quit before another");
        // The unread line is still in the queue, which shows that Main.run takes no more lines
        // after quit.
        assertTrue(lines.contains("ticks 100"), "nothing is read after quit");
    }
}
