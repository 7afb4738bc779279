package dev.dorlavio.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Input;
import net.minecraft.client.main.Main;

/**
 * The client as the launcher starts it, once per test JVM (each test class runs in a JVM of its
 * own): the stand-in services on loopback ports, a fresh game folder, the entrypoints.
 */
public final class TestClient {
    private static Minecraft mc;
    private static Path gameDir;
    private static Input input;

    private TestClient() {}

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

    public static Path gameDir() {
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
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        assertTrue(done.getAsBoolean(), "not reached within " + maxTicks + " ticks");
    }
}
