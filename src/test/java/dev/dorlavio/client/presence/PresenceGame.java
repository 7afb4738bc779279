package dev.dorlavio.client.presence;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import dev.dorlavio.client.TestClient;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.level.Level;

import standin.discord.DiscordIpcServer;
import standin.presence.PresenceService;

/** One game per test JVM, booted by the launcher against the presence and Discord stand-ins. */
final class PresenceGame {
    static final UUID PAL = UUID.fromString("e2e00000-0000-4000-8000-000000000002");
    static PresenceService service;
    /** Null when another program already listens on discord-ipc-0. */
    static DiscordIpcServer discord;
    static Minecraft mc;

    private PresenceGame() {}

    /**
     * Synchronized and idempotent: the first call starts the service, claims the Discord pipe and
     * boots the game, and later calls return that same game, so all test classes share one
     * instance.
     */
    static synchronized Minecraft boot() throws IOException {
        if (mc != null) return mc;
        // Port 0 lets the system pick a free port, and base() then gives the address to use.
        service = PresenceService.start(0);
        // Main.startStandIns, called by TestClient.boot, keeps a presence address already set, and
        // leaves discord-ipc-0 to the server started here.
        System.setProperty("dorlavio.presence", service.base());
        try {
            discord = DiscordIpcServer.start(DiscordIpcServer.defaultDir());
        } catch (IOException inUse) {
            discord = null;
        }
        mc = TestClient.boot();
        return mc;
    }

    /** Runs {@code n} ticks in real time (TestClient.ticks does not wait between them). */
    static void ticks(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            mc.runTick(true);
            // 50 ms is one tick at 20 ticks a second, so ticks(40) waits about 2 s.
            Thread.sleep(50);
        }
    }

    /** Puts another player into the loaded level (an empty level when none is loaded). */
    static void inWorld(UUID id, String name) {
        if (mc.level == null) mc.level = new ClientLevel(Level.OVERWORLD);
        // Calling again for a player already present adds nothing, so tests may call this after a
        // world change.
        if (mc.level.players().stream().anyMatch(p -> p.getUUID().equals(id))) return;
        RemotePlayer player = new RemotePlayer(mc.level, new GameProfile(id, name));
        // A fixed entity id; the check above keeps the same player from being added twice.
        player.setId(Integer.MAX_VALUE - 7);
        mc.level.addEntity(player);
    }

    /** The second client: the calls another copy of the mod makes, made by hand. */
    static final class Pal {
        private static final Gson GSON = new Gson();
        private static final HttpClient HTTP = HttpClient.newHttpClient();
        final String session;

        /**
         * A challenge is fetched first and answered in the session request; the session token then
         * goes with every later call.
         */
        Pal(String name, UUID id) throws Exception {
            String challenge = GSON.fromJson(HTTP.send(HttpRequest.newBuilder(
                            URI.create(service.base() + "/v1/challenge")).build(),
                    HttpResponse.BodyHandlers.ofString()).body(), JsonObject.class).get("challenge").getAsString();
            // Name and id go into the JSON unescaped, so they must hold no quotes or backslashes.
            session = post("/v1/session", "{\"name\":\"" + name + "\",\"uuid\":\"" + id
                    + "\",\"challenge\":\"" + challenge + "\"}").get("session").getAsString();
        }

        /** Posts {@code fields} (JSON members without braces) with this session. */
        JsonObject call(String route, String fields) throws Exception {
            // Empty fields give just {"session":"…"}; "\"emote\":null" gives
            // {"session":"…","emote":null}.
            return post(route, "{\"session\":\"" + session + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}");
        }

        private static JsonObject post(String route, String body) throws Exception {
            return GSON.fromJson(HTTP.send(HttpRequest.newBuilder(URI.create(service.base() + route))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString()).body(), JsonObject.class);
        }
    }
}
