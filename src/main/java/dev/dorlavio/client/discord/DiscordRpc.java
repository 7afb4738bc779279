package dev.dorlavio.client.discord;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.Module;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Discord Rich Presence. Shows where the player is (menu, single player, which
 * server or Realm) and how long they have been there.
 *
 * <p>All socket work runs on one daemon worker ({@link #WORKER}), so the tick only
 * computes the desired activity and hands it over. Failed connects back off
 * exponentially up to a cap.
 */
public final class DiscordRpc {

    /**
     * Default Application ID. It can be overridden with the
     * {@code dorlavio.discord.app} system property; an empty value keeps presence dormant.
     */
    private static final String DEFAULT_APP_ID = "YOUR_DISCORD_APPLICATION_ID";

    /** Minimum wait between sends while the desired activity keeps changing. */
    private static final long MIN_SEND_INTERVAL_MS = 5_000L;

    /** First retry delay after a failed connect; doubles up to the cap. */
    private static final long BACKOFF_MIN_MS = 15_000L;
    private static final long BACKOFF_MAX_MS = 5 * 60_000L;

    private static final Gson GSON = new Gson();

    /** One daemon worker owns every Discord socket write so the render thread never blocks. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "dorlavio-discord");
        t.setDaemon(true);
        return t;
    });

    /** A desired activity plus the identity key used to decide whether it changed. */
    private record Desired(JsonObject activity, String key) {}

    /** Set by the tick thread, read by the worker. */
    private static volatile Desired desired;

    /** Identity of the activity most recently sent; {@code null} after a shutdown. */
    private static volatile String sentKey;

    /** Guards against queuing a second worker task while one is still flushing. */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();

    // Mutated only on the single worker thread.
    private static DiscordIpc ipc;
    private static long lastSendAt;
    /** Earliest wall-clock time a reconnect may be attempted. */
    private static volatile long retryAt;
    private static volatile long backoff = BACKOFF_MIN_MS;
    private static volatile boolean unavailableLogged;

    private static String contextKey;
    private static long contextStartMs;
    private static int tickCounter;

    private static final String MC_VERSION =
        FabricLoader.getInstance().getModContainer("minecraft")
            .map(mc -> mc.getMetadata().getVersion().getFriendlyString())
            .orElse("?");

    private DiscordRpc() {}

    public static void init() {
        // An empty or blank property value means the tick handler is never registered.
        if (appId().isEmpty()) {
            DorlavioClient.LOGGER.info("Discord presence dormant (no application id configured)");
            return;
        }
        ClientTickEvents.END_CLIENT_TICK.register(DiscordRpc::tick);
    }

    private static void tick(Minecraft mc) {
        // One check per 20 ticks is once a second at Minecraft's normal 20 ticks per second.
        if (++tickCounter % 20 != 0) return; // only every 20th tick
        Module module = FeaturesManager.byId("discord");
        if (module == null || !module.enabled()) return;

        JsonObject activity = buildActivity(mc, module);
        // The key is the serialized activity, start time included, so moving to a new context
        // changes it even when the texts match.
        String key = GSON.toJson(activity);
        // Record the latest desired activity synchronously, then hand any actual send
        // to the worker. Only one flush task is ever queued, and it reads `desired`
        // when it runs, so rapid world changes coalesce instead of piling up.
        desired = new Desired(activity, key);
        long now = System.currentTimeMillis();
        // A flush is queued only when three things hold: the activity differs from the last one
        // sent, the backoff has expired, and no flush is pending. flush releases IN_FLIGHT in its
        // finally block.
        if (!key.equals(sentKey) && now >= retryAt && IN_FLIGHT.compareAndSet(false, true)) {
            WORKER.submit(DiscordRpc::flush);
        }
    }

    public static void shutdown() {
        sentKey = null; // a re-enable must send afresh
        // The clear is queued on the worker, so it runs after any pending flush and touches ipc
        // only from that thread.
        WORKER.submit(() -> {
            DiscordIpc conn = ipc;
            if (conn != null) {
                try {
                    conn.setActivity(null);
                } catch (IOException ignored) { /* best effort */ }
                conn.close();
                ipc = null;
            }
        });
    }

    private static JsonObject buildActivity(Minecraft mc, Module module) {
        String details;
        String state = null;
        String context;
        ServerData server = mc.getCurrentServer();
        // With no level or no player the client is not in a world, whatever the server field says.
        if (mc.level == null || mc.player == null) {
            details = "In the menus";
            context = "menu";
        } else if (server != null && server.isRealm()) {
            details = "Playing Realms";
            state = module.boolOption("world") ? server.name : null;
            context = "realm:" + server.name;
        } else if (server != null) {
            details = "Playing Multiplayer";
            // The address is shown only when the server option is on; otherwise a fixed text is
            // shown.
            state = module.boolOption("server") ? server.ip : "On a server";
            context = "mp:" + server.ip;
        } else if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            String world = mc.getSingleplayerServer().getWorldData().getLevelName();
            details = "Playing Singleplayer";
            state = module.boolOption("world") ? world : null;
            context = "sp:" + world;
        } else {
            // This branch is reached in a world with neither a current server nor an integrated
            // one.
            details = "Playing Multiplayer";
            context = "lan";
        }
        // The start time resets only when the context string changes. The elapsed timer therefore
        // keeps running across ticks in one place and restarts on a new server, Realm or world.
        if (!context.equals(contextKey)) {
            contextKey = context;
            contextStartMs = System.currentTimeMillis();
        }

        JsonObject activity = new JsonObject();
        activity.addProperty("details", details);
        if (state != null && !state.isBlank()) activity.addProperty("state", trim(state));
        JsonObject timestamps = new JsonObject();
        timestamps.addProperty("start", contextStartMs);
        activity.add("timestamps", timestamps);
        JsonObject assets = new JsonObject();
        assets.addProperty("large_image", "cinder");
        assets.addProperty("large_text", "Dorlavio · Minecraft " + MC_VERSION);
        activity.add("assets", assets);
        return activity;
    }

    /** Keeps activity fields within 2..128 characters. */
    private static String trim(String s) {
        // 125 characters plus the ellipsis make 126, inside the 128 cap. A single character such
        // as "A" is padded to "A ".
        if (s.length() > 128) return s.substring(0, 125) + "…";
        return s.length() < 2 ? s + " " : s;
    }

    /**
     * Worker task: waits out the send interval, connects if needed, and writes the
     * current desired activity. Runs on {@link #WORKER}; never on the render thread.
     */
    private static void flush() {
        try {
            // lastSendAt starts at 0, so the first send does not wait.
            long wait = lastSendAt + MIN_SEND_INTERVAL_MS - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
            // desired is read after the sleep, so the newest activity wins and changes made during
            // the wait collapse into one send.
            Desired want = desired;
            if (want == null || want.key().equals(sentKey)) return;
            // The connection is opened lazily and reused; it is dropped only on a failure or by
            // shutdown.
            if (ipc == null) {
                ipc = DiscordIpc.connect(appId());
                DorlavioClient.LOGGER.info("Discord presence connected");
                unavailableLogged = false;
            }
            ipc.setActivity(want.activity());
            lastSendAt = System.currentTimeMillis();
            sentKey = want.key();
            backoff = BACKOFF_MIN_MS;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException e) {
            // Discord is not running, or the pipe died mid-send. Drop the conn and
            // back off; try again only after `retryAt`.
            if (ipc != null) {
                ipc.close();
                ipc = null;
            }
            // Starting at 15 s with a 5 min cap, the waits run 15, 30, 60, 120, 240, then 300 s. A
            // successful send resets them.
            retryAt = System.currentTimeMillis() + backoff;
            backoff = Math.min(backoff * 2, BACKOFF_MAX_MS);
            if (!unavailableLogged) {
                // This logs once per outage; the flag clears on the next successful connect.
                unavailableLogged = true;
                DorlavioClient.LOGGER.debug("Discord presence unavailable: {}", e.toString());
            }
        } finally {
            // IN_FLIGHT is released even on failure, so the next tick can queue again.
            IN_FLIGHT.set(false);
        }
    }

    private static String appId() {
        return System.getProperty("dorlavio.discord.app", DEFAULT_APP_ID).trim();
    }
}
