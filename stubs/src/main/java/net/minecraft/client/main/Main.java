// Stand-in for the game's launch (the game's main class with Fabric Loader in front of it): not
// the real game. It reads fabric.mod.json, runs the preLaunch entrypoints, creates Minecraft, runs
// the client entrypoints and the client reload listeners, fires client-started, then runs the loop
// at 20 ticks a second, one frame after each tick, until Minecraft.stop() or the end of standard
// input. It starts the outside services' stand-ins first. Lines read from standard input become
// the game's own input (see the README).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackType;

import standin.discord.DiscordIpcServer;
import standin.modrinth.ModrinthService;
import standin.presence.PresenceService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Main {
    private static final Logger LOGGER = LogManager.getLogger("Launcher");
    private static final String END = "\u0000end";
    private static final long TICK_NANOS = 50_000_000L;

    private Main() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        }
        startStandIns();
        Minecraft mc = boot(gameDir);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                LOGGER.warn("Standard input closed: {}", e.toString());
            }
            lines.add(END);
        }, "Launcher input");
        reader.setDaemon(true);
        reader.start();
        run(mc, lines);
        shutdown(mc);
        System.exit(0);
    }

    /**
     * The outside services' replacements on loopback ports, with the mod's settings pointed at
     * them unless they are set.
     */
    public static void startStandIns() throws IOException {
        if (System.getProperty("dorlavio.presence") == null) {
            System.setProperty("dorlavio.presence", PresenceService.start(0).base());
        }
        if (System.getProperty("dorlavio.modrinth") == null) {
            System.setProperty("dorlavio.modrinth", ModrinthService.start(0));
        }
        try {
            DiscordIpcServer.start(DiscordIpcServer.defaultDir());
        } catch (IOException e) {
            LOGGER.warn("Discord stand-in not started: {}", e.toString());
        }
        LOGGER.info("Stand-in services: presence {}, modrinth {}", System.getProperty("dorlavio.presence"),
                System.getProperty("dorlavio.modrinth"));
    }

    /** Everything up to the loop: game folder, entrypoints, the game object, client-started. */
    public static Minecraft boot(Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setGameDir(gameDir);
        LOGGER.info("Loading Minecraft {} with {} mods: {}", FabricLoaderImpl.GAME_VERSION, loader.mods().size(),
                loader.mods().stream().map(m -> m.id() + " " + m.version()).toList());
        for (String name : loader.entrypointClasses("preLaunch")) {
            PreLaunchEntrypoint entry = entrypoint(name, PreLaunchEntrypoint.class);
            if (entry != null) entry.onPreLaunch();
        }
        Minecraft mc = new Minecraft(gameDir.toFile());
        for (String name : loader.entrypointClasses("client")) {
            ClientModInitializer entry = entrypoint(name, ClientModInitializer.class);
            if (entry != null) entry.onInitializeClient();
        }
        // The game reads options.txt after the client entrypoints: the mod's key mappings get their stored keys.
        mc.options.loadKeyMappings();
        // The first resource load comes after the client entrypoints: the mods' reload listeners run.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).reload();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        return mc;
    }

    private static <T> T entrypoint(String name, Class<T> type) {
        try {
            return type.cast(Class.forName(name).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            LOGGER.error("Could not load entrypoint {}: {}", name, e.toString());
            return null;
        }
    }

    /** The loop: input lines first, then a tick and a frame, every 50 ms. */
    public static void run(Minecraft mc, BlockingQueue<String> lines) {
        Input input = new Input(mc);
        long next = System.nanoTime();
        while (mc.isRunning()) {
            String line;
            while (mc.isRunning() && input.ready() && (line = lines.poll()) != null) {
                if (line.equals(END)) {
                    LOGGER.info("End of input");
                    mc.stop();
                    break;
                }
                input.handle(line);
            }
            if (!mc.isRunning()) break;
            mc.runTick(true);
            input.ticked();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    public static void shutdown(Minecraft mc) {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        LOGGER.info("Stopping!");
    }
}
