package dev.dorlavio.client.presence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.CustomCapes;
import dev.dorlavio.client.cosmetics.Loadout;
import dev.dorlavio.client.cosmetics.RemoteLoadouts;
import dev.dorlavio.client.cosmetics.packs.PackData;
import dev.dorlavio.client.emotes.EmoteData;
import dev.dorlavio.client.emotes.RemoteEmotes;
import dev.dorlavio.client.store.Entitlements;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * The client side of the presence service: signs in, then about once a second asks who around
 * us runs Dorlavio and hands the answer to the subsystems that mirror it (loadouts, emotes,
 * capes, hosted worlds, badges, ownership). Our own loadout, hosted world and emote are
 * published when they change; emote and pack data are fetched on demand with our session.
 *
 * <p>Pushed updates ride on the check answer rather than a route of their own: its {@code push}
 * member carries, for friends outside the lookup, hosting {@code {uuid: address | null}} and emote
 * runs {@code {uuid: run | null}} changed since our previous check, handed to
 * {@link RemoteHosting#applyPush} and {@link RemoteEmotes#applyPush}.
 *
 * <p>Everything here runs off the client thread. Without a configured service
 * ({@link PresenceEndpoint#base}) presence stays dormant.
 */
public final class DorlavioPresence {

    /** Time between checks while presence is on. */
    private static final long CHECK_MS = 1_000L;
    /** First wait after a failed call; doubles up to the cap. */
    private static final long BACKOFF_MIN_MS = 2_000L;
    /**
     * Backoff runs 2 s, 4 s, 8 s, 16 s, then stays at 30 s until a round succeeds.
     */
    private static final long BACKOFF_MAX_MS = 30_000L;
    /** Wait after the service refused to sign us in (banned). */
    private static final long REFUSED_MS = 5 * 60_000L;
    /** Ticks between snapshots of the players around us. */
    private static final int AROUND_TICKS = 20;

    /** Nulls are written out: {@code "emote":null} and {@code "hosting":null} mean "none". */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /**
     * One client for every call here; the connect timeout is set once, while each request sets its
     * own overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();
    /** Emote publishes and fetch outcomes without a response, in order, off the client thread. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dorlavio-presence-io");
        t.setDaemon(true);
        return t;
    });

    /**
     * Read once in init; null keeps every route here from sending anything.
     */
    private static volatile String base;
    /** Our session; null until signed in, and again after the service answered 401. */
    private static volatile String session;
    /**
     * Set by the loop thread before its first round; the tick reads it and may still see null.
     */
    private static volatile UUID self;
    /** Players in the loaded world, ourselves included; written on the client tick. */
    private static volatile Set<UUID> around = Set.of();
    /** The emote last published, so a fresh session can repeat it. */
    private static volatile String playing;
    /** What was last published as loadout and hosting; null forces a publish. */
    private static String publishedKey;
    /**
     * Only touched by tick on the client thread, so it needs no volatile.
     */
    private static int sinceAround;

    private DorlavioPresence() {}

    /**
     * The loop thread starts even without a service, because run still initialises capes, the e4mc
     * watcher and play-together before it goes dormant.
     */
    public static void init() {
        base = PresenceEndpoint.base();
        // The snapshot of players around us is only read by the service check.
        if (base != null) ClientTickEvents.END_CLIENT_TICK.register(DorlavioPresence::tick);
        Thread thread = new Thread(DorlavioPresence::run, "dorlavio-presence");
        // Daemon, so a service that never answers does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    /** Whether the dev marker is set: a development environment or {@code -Ddorlavio.dev=true}. */
    public static boolean devMarker() {
        return FabricLoader.getInstance().isDevelopmentEnvironment() || Boolean.getBoolean("dorlavio.dev");
    }

    // --- publishing --------------------------------------------------------

    /** Tells the service which emote we play now (null: none). Never blocks. */
    public static void publishEmote(String idOrNull) {
        if (base == null) return;
        // A start stays private while presence is off; a stop always goes out.
        if (idOrNull != null && !DorlavioUsers.badgesEnabled()) return;
        // Recorded before sending, so an emote started while signed out is repeated at the next
        // sign-in; a stop clears it so nothing is repeated.
        playing = idOrNull;
        // The single worker keeps publishes in call order, so a stop cannot overtake the start it
        // ends.
        WORKER.execute(() -> sendEmote(idOrNull));
    }

    /**
     * No retry: a failed publish is only logged, and a 401 clears the session so the loop signs in
     * again and repeats playing.
     */
    private static void sendEmote(String idOrNull) {
        String s = session;
        if (s == null) return; // the next sign-in repeats the current emote
        JsonObject body = new JsonObject();
        body.addProperty("session", s);
        if (idOrNull == null) {
            // With serializeNulls this is written as "emote":null, which the service reads as no
            // emote.
            body.add("emote", null);
        } else {
            JsonObject emote = new JsonObject();
            emote.addProperty("id", idOrNull);
            body.add("emote", emote);
        }
        try {
            if (post("/v1/emote", body).statusCode() == 401) session = null;
        } catch (IOException | InterruptedException | RuntimeException e) {
            DorlavioClient.LOGGER.debug("Dorlavio presence: emote publish failed: {}", e.toString());
        }
    }

    /**
     * The key is the loadout's JSON plus the hosting address, e.g. {"hat":"crown"}|null, so any
     * slot or host change forces a publish. It is only stored on 200, so any other answer retries
     * next round without throwing.
     */
    private static void publishIfChanged(String s) throws IOException, InterruptedException {
        JsonObject loadout = new JsonObject();
        Loadout own = CosmeticsManager.ownLoadout();
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            String id = own.idFor(slot);
            if (id != null) loadout.addProperty(slot.key, id);
        }
        String hosting = E4mcHost.hostingAddress();
        String key = loadout + "|" + hosting;
        if (key.equals(publishedKey)) return;
        JsonObject body = new JsonObject();
        body.addProperty("session", s);
        body.add("loadout", loadout);
        body.addProperty("hosting", hosting);
        int status = post("/v1/publish", body).statusCode();
        if (status == 401) {
            session = null;
        } else if (status == 200) {
            publishedKey = key;
        }
    }

    // --- the check loop ------------------------------------------------------

    private static void tick(Minecraft mc) {
        // 20 ticks is about one second at the normal tick rate, matching CHECK_MS.
        if (++sinceAround < AROUND_TICKS) return;
        sinceAround = 0;
        // The level is only read here, on the client thread; the loop reads the snapshot.
        Set<UUID> next = new LinkedHashSet<>();
        UUID me = self;
        if (me != null) next.add(me);
        if (mc.level != null) {
            for (AbstractClientPlayer player : mc.level.players()) next.add(player.getUUID());
        }
        // An immutable copy, so the loop thread never iterates a set that is still being filled.
        around = Set.copyOf(next);
    }

    private static void run() {
        String service = base;
        // Capes also replay our own cached cape without a service, and the commands and e4mc
        // watcher are harmless without one.
        CustomCapes.init(service);
        E4mcHost.init();
        PlayTogether.init();
        if (service == null) {
            DorlavioClient.LOGGER.info("Dorlavio presence dormant (no service configured)");
            return;
        }
        try {
            // Without a profile id there is nothing to sign in as, so the loop never starts.
            self = Minecraft.getInstance().getUser().getProfileId();
        } catch (RuntimeException noUser) {
            DorlavioClient.LOGGER.warn("Dorlavio presence: no signed-in user, presence stays off");
            return;
        }
        boolean on = false;
        long backoff = BACKOFF_MIN_MS;
        while (true) {
            long wait = CHECK_MS;
            try {
                if (!DorlavioUsers.badgesEnabled()) {
                    // Turned off: hosts announced by the service are no longer offered.
                    if (on) RemoteHosting.clear();
                    on = false;
                } else {
                    on = true;
                    wait = step();
                    // Backoff only resets after a full successful round; a turned-off round leaves
                    // it as it was.
                    backoff = BACKOFF_MIN_MS;
                }
            } catch (IOException | RuntimeException e) {
                DorlavioClient.LOGGER.debug("Dorlavio presence: service unreachable: {}", e.toString());
                wait = backoff;
                // A failed sign-in, publish or check all land here; parse errors from a bad answer
                // count as RuntimeException too.
                backoff = Math.min(backoff * 2, BACKOFF_MAX_MS);
            } catch (InterruptedException interrupted) {
                // Interruption is the only way this loop ends.
                return;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException interrupted) {
                return;
            }
        }
    }

    /** One round: sign in if needed, publish what changed, check. Returns the wait before the next. */
    private static long step() throws IOException, InterruptedException {
        String s = session;
        if (s == null) {
            s = signIn();
            // Refused: wait five minutes; session stays null, so the next round tries to sign in
            // again.
            if (s == null) return REFUSED_MS;
            session = s;
            // The new session has nothing published yet, so the loadout and hosting are sent again
            // whatever the last key was.
            publishedKey = null;
            String emote = playing;
            // Sent through the worker so it stays ordered with any emote publish queued meanwhile.
            if (emote != null) WORKER.execute(() -> sendEmote(emote));
        }
        publishIfChanged(s);
        check(s);
        PackData.ensureAll();
        return CHECK_MS;
    }

    /** Challenge, then session. Null when the service refuses us (403). */
    private static String signIn() throws IOException, InterruptedException {
        HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/v1/challenge"))
                .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) throw new IOException("challenge -> " + res.statusCode());
        // A missing "challenge" member throws here, which the loop treats like an unreachable
        // service.
        String challenge = GSON.fromJson(res.body(), JsonObject.class).get("challenge").getAsString();
        JsonObject body = new JsonObject();
        body.addProperty("name", Minecraft.getInstance().getUser().getName());
        // self is non-null here: run returns before the loop when it could not be read.
        body.addProperty("uuid", self.toString());
        body.addProperty("challenge", challenge);
        res = post("/v1/session", body);
        if (res.statusCode() == 403) {
            DorlavioClient.LOGGER.warn("Dorlavio presence: the service refused the sign-in");
            return null;
        }
        if (res.statusCode() != 200) throw new IOException("session -> " + res.statusCode());
        DorlavioClient.LOGGER.info("Dorlavio presence: signed in");
        return GSON.fromJson(res.body(), JsonObject.class).get("session").getAsString();
    }

    private static void check(String s) throws IOException, InterruptedException {
        UUID me = self;
        // Copied so the answer is matched against exactly what was asked; we are added since
        // around may still be empty before the first snapshot.
        Set<UUID> asked = new LinkedHashSet<>(around);
        asked.add(me);
        JsonObject body = new JsonObject();
        body.addProperty("session", s);
        JsonArray uuids = new JsonArray();
        asked.forEach(id -> uuids.add(id.toString()));
        body.add("uuids", uuids);
        // Versions we already hold; the service leaves those loadouts out of its answer.
        JsonObject seen = new JsonObject();
        // Versions of players not asked this round are left out of the request.
        RemoteLoadouts.seenVersions().forEach((id, version) -> {
            if (asked.contains(UUID.fromString(id))) seen.addProperty(id, version);
        });
        body.add("seen", seen);
        HttpResponse<String> res = post("/v1/check", body);
        if (res.statusCode() == 401) {
            // Expired or revoked: the next round signs in again.
            session = null;
            return;
        }
        if (res.statusCode() != 200) throw new IOException("check -> " + res.statusCode());
        apply(GSON.fromJson(res.body(), JsonObject.class), asked, me);
    }

    /** Hands one check answer to every subsystem that mirrors it. */
    static void apply(JsonObject root, Set<UUID> asked, UUID me) {
        Set<UUID> others = new LinkedHashSet<>(asked);
        // Excluding ourselves keeps our own loadout out of forgetAbsent.
        others.remove(me);

        // Loadouts we already hold are left out of the answer, so presence comes from users plus
        // any loadout that did arrive.
        Set<UUID> present = new LinkedHashSet<>();
        for (JsonElement el : array(root, "users")) {
            UUID id = uuid(el.getAsString());
            if (id != null) present.add(id);
        }
        for (Map.Entry<String, JsonElement> e : object(root, "loadouts").entrySet()) {
            UUID id = uuid(e.getKey());
            // Our own loadout is the local file's, never the service's copy.
            if (id == null || id.equals(me) || !(e.getValue() instanceof JsonObject peer)) continue;
            present.add(id);
            // A loadout without a version counts as version 0.
            RemoteLoadouts.update(id, peer.has("version") ? peer.get("version").getAsInt() : 0,
                    loadout(peer.get("data")));
        }
        RemoteLoadouts.forgetAbsent(others, present);
        DorlavioUsers.markDorlavioUsers(present);

        Map<UUID, RemoteEmotes.Incoming> emotes = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : object(root, "emotes").entrySet()) {
            UUID id = uuid(e.getKey());
            if (id == null || !(e.getValue() instanceof JsonObject run) || !run.has("id")) continue;
            emotes.put(id, incoming(run));
        }
        RemoteEmotes.sync(emotes, me);

        Map<UUID, Integer> capes = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : object(root, "capes").entrySet()) {
            UUID id = uuid(e.getKey());
            if (id != null) capes.put(id, e.getValue().getAsInt());
        }
        CustomCapes.sync(capes, asked);

        for (Map.Entry<String, JsonElement> e : object(root, "names").entrySet()) {
            UUID id = uuid(e.getKey());
            // Names are stored before the hosting sync and pushes below.
            if (id != null && e.getValue().isJsonPrimitive()) RemoteHosting.rememberName(id, e.getValue().getAsString());
        }
        Map<UUID, String> hosting = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : object(root, "hosting").entrySet()) {
            UUID id = uuid(e.getKey());
            if (id != null && e.getValue().isJsonPrimitive()) hosting.put(id, e.getValue().getAsString());
        }
        RemoteHosting.sync(hosting, asked, me);

        // Pushed changes of friends outside the lookup, after the sync so they are not undone by it.
        JsonObject push = object(root, "push");
        for (Map.Entry<String, JsonElement> e : object(push, "hosting").entrySet()) {
            UUID id = uuid(e.getKey());
            // A null address means the host stopped.
            String address = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null;
            if (id != null) RemoteHosting.applyPush(id, address, me);
        }
        for (Map.Entry<String, JsonElement> e : object(push, "emotes").entrySet()) {
            UUID id = uuid(e.getKey());
            // A null run needs nothing here: the next sync stops the run of a player it does not list.
            if (id != null && e.getValue() instanceof JsonObject run && run.has("id")) {
                RemoteEmotes.applyPush(id, incoming(run), me);
            }
        }

        // Entitlements are only touched when the answer carries an owned object; a missing version
        // counts as 0.
        if (root.get("owned") instanceof JsonObject owned) {
            List<String> items = new ArrayList<>();
            for (JsonElement el : array(owned, "items")) items.add(el.getAsString());
            Entitlements.accept(owned.has("version") ? owned.get("version").getAsInt() : 0, items);
        }
    }

    /**
     * ageMs defaults to 0; -1 is the marker for a run still playing.
     */
    private static RemoteEmotes.Incoming incoming(JsonObject run) {
        long age = run.has("ageMs") ? run.get("ageMs").getAsLong() : 0L;
        // A run without a stop age is still playing.
        long stopped = run.has("stoppedAgeMs") && !run.get("stoppedAgeMs").isJsonNull()
                ? run.get("stoppedAgeMs").getAsLong() : -1L;
        return new RemoteEmotes.Incoming(run.get("id").getAsString(), age, stopped);
    }

    /**
     * Data that is not an object gives null, which is passed on to RemoteLoadouts.update as is.
     */
    private static Loadout loadout(JsonElement data) {
        if (!(data instanceof JsonObject slots)) return null;
        Map<CosmeticSlot, String> equipped = new EnumMap<>(CosmeticSlot.class);
        for (Map.Entry<String, JsonElement> e : slots.entrySet()) {
            CosmeticSlot slot = CosmeticSlot.byKey(e.getKey());
            // Slots this client does not know are skipped rather than failing the whole loadout.
            if (slot != null && e.getValue().isJsonPrimitive()) equipped.put(slot, e.getValue().getAsString());
        }
        return new Loadout(equipped);
    }

    // --- data on demand --------------------------------------------------------

    /** Fetches an emote's data in the background: 200 goes to {@link EmoteData#accept}, anything
     *  else to {@link EmoteData#denied} (status 0 when no answer came). */
    public static void fetchEmoteData(String id, String path) {
        fetch(path, HttpResponse.BodyHandlers.ofString(),
                body -> EmoteData.accept(id, body), status -> EmoteData.denied(id, status));
    }

    /** Fetches a pack's bytes in the background; {@code /v1/pack-data/<id>} when the manifest
     *  gives no path. */
    public static void fetchPackData(String packId, String dataUrl) {
        // A dataUrl outside /v1/ is replaced, so a manifest cannot send our session anywhere but
        // the service.
        String path = dataUrl != null && dataUrl.startsWith("/v1/") ? dataUrl : "/v1/pack-data/" + packId;
        fetch(path, HttpResponse.BodyHandlers.ofByteArray(),
                bytes -> PackData.accept(packId, bytes), status -> PackData.denied(packId, status));
    }

    /**
     * Failures found before sending are reported through the worker, so failed is never called
     * from inside fetch itself.
     */
    private static <T> void fetch(String path, HttpResponse.BodyHandler<T> handler,
                                  java.util.function.Consumer<T> ok, java.util.function.IntConsumer failed) {
        String service = base;
        // Only service paths are fetched: the session must never travel to another host.
        if (service == null || path == null || !path.startsWith("/v1/")) {
            WORKER.execute(() -> failed.accept(0));
            return;
        }
        HttpRequest request;
        try {
            request = request(service + path).GET().build();
        } catch (IllegalArgumentException badPath) {
            WORKER.execute(() -> failed.accept(0));
            return;
        }
        HTTP.sendAsync(request, handler).whenComplete((res, error) -> {
            if (error != null) {
                failed.accept(0);
            } else if (res.statusCode() == 200) {
                ok.accept(res.body());
            } else {
                // 401 clears the session so the loop signs in again; the caller still gets 401.
                if (res.statusCode() == 401) session = null;
                failed.accept(res.statusCode());
            }
        });
    }

    /** Live-E2E probe: the status of a GET of an emote's data with our session; nothing is kept. */
    public static int e2eFetchStatus(String emoteId) {
        // The id is appended as is, without encoding.
        return e2eFetchStatusPath("/v1/emote-data/" + emoteId);
    }

    /** Live-E2E probe: the status of a GET of a service path with our session, -1 on failure. */
    public static int e2eFetchStatusPath(String path) {
        String service = base;
        if (service == null) return -1;
        try {
            return HTTP.send(request(service + path).GET().build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (IOException | InterruptedException | RuntimeException e) {
            return -1;
        }
    }

    // --- plumbing ----------------------------------------------------------------

    private static HttpRequest.Builder request(String url) {
        // The session rides as a bearer header only when signed in; until then requests go out
        // without it.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15));
        String s = session;
        if (s != null) b.header("authorization", "Bearer " + s);
        return b;
    }

    /**
     * Posts carry the session in the body, not in a header.
     */
    private static HttpResponse<String> post(String route, JsonObject body) throws IOException, InterruptedException {
        return HTTP.send(HttpRequest.newBuilder(URI.create(base + route))
                        .header("content-type", "application/json")
                        .timeout(Duration.ofSeconds(10))
                        .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                        .build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A missing or wrong-typed member reads as empty, so the loops over it simply do nothing.
     */
    private static JsonObject object(JsonObject root, String key) {
        return root.get(key) instanceof JsonObject o ? o : new JsonObject();
    }

    private static JsonArray array(JsonObject root, String key) {
        return root.get(key) instanceof JsonArray a ? a : new JsonArray();
    }

    /**
     * Null for anything that is not a UUID; every caller skips such entries.
     */
    private static UUID uuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }
}
