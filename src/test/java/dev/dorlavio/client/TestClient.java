package dev.dorlavio.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Input;
import net.minecraft.client.main.Main;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * The client as the launcher starts it, once per test JVM (each test class runs in a JVM of its
 * own): the stand-in services on loopback ports, a fresh game folder, the entrypoints.
 */
public final class TestClient {
    private static Minecraft mc;
    private static Path gameDir;
    private static Input input;
    /** Appenders are kept by name on a logger: each capture needs a name of its own. */
    private static final AtomicInteger CAPTURES = new AtomicInteger();

    private TestClient() {}

    /**
     * Boots once; later calls return the same game. An IOException leaves mc null, so the next
     * call tries again in a fresh folder.
     */
    public static synchronized Minecraft boot() {
        if (mc == null) {
            try {
                gameDir = Files.createTempDirectory("dorlavio-test");
                Main.startStandIns();
                mc = Main.boot(gameDir);
                input = new Input(mc);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mc;
    }

    /**
     * The game built again on the same game folder, as the next start would build it (options.txt and
     * the pack folder read anew); the mod's entrypoints, run once in this JVM, are not run again.
     */
    public static synchronized Minecraft restart() {
        // boot() comes first, so the folder and the mod's entrypoints exist even if nothing has
        // booted yet.
        boot();
        mc = new Minecraft(gameDir.toFile());
        // The old Input points at the replaced game; without a new one, input() would keep driving
        // the old game.
        input = new Input(mc);
        return mc;
    }

    public static Path gameDir() {
        // Every helper boots lazily, so a test may call any of them first.
        boot();
        return gameDir;
    }

    /** One line of the launcher's input (README), as the player would type it. */
    public static void input(String line) {
        boot();
        input.handle(line);
    }

    /** Runs {@code n} ticks, each followed by a frame, as the launcher's loop does. */
    public static void ticks(int n) {
        boot();
        for (int i = 0; i < n; i++) mc.runTick(true);
    }

    /** Runs ticks in real time until {@code done} holds; fails after {@code maxTicks}. */
    public static void tickUntil(BooleanSupplier done, int maxTicks) {
        boot();
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            mc.runTick(true);
            try {
                // 50 ms per tick is about 20 ticks a second, so 60 ticks wait about 3 s plus the
                // time the ticks take.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop stops; the assertion below still
                // decides the result.
                Thread.currentThread().interrupt();
                break;
            }
        }
        assertTrue(done.getAsBoolean(), "not reached within " + maxTicks + " ticks");
    }

    /**
     * From now on, every message logged to the "dorlavio" logger, formatted, in order. Does not boot
     * the client, so a capture started before {@link #boot()} sees the start-up lines.
     */
    public static List<String> captureLog() {
        // Copy-on-write, so the test can read the list while other threads log.
        List<String> lines = new CopyOnWriteArrayList<>();
        capture(event -> lines.add(event.getMessage().getFormattedMessage()));
        return lines;
    }

    /** As {@link #captureLog()}, keeping whole events (level, logger, message). */
    public static List<LogEvent> captureLogEvents() {
        List<LogEvent> events = new CopyOnWriteArrayList<>();
        // Log4j may reuse the event it hands to append, so an immutable copy is kept.
        capture(event -> events.add(event.toImmutable()));
        return events;
    }

    private static void capture(Consumer<LogEvent> sink) {
        // No filter and no layout; true means exceptions thrown by this appender are ignored.
        AbstractAppender appender = new AbstractAppender("test-capture-" + CAPTURES.incrementAndGet(), null, null, true,
                Property.EMPTY_ARRAY) {
            @Override public void append(LogEvent event) {
                sink.accept(event);
            }
        };
        // Started before it is attached, because Log4j delivers no events to an appender that is
        // not started. Captures are never removed and last for the JVM.
        appender.start();
        ((Logger) LogManager.getLogger("dorlavio")).addAppender(appender);
    }
}
