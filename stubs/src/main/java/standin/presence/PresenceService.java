// Stands in for the mod's presence backend (sign-in, check, publish, manifest, emote/pack data, capes): not the
// real service; a loopback in-memory HTTP server that answers unpaid, with its manifest in standin/presence/manifest.json.
package standin.presence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Any name signs in; there is no account proof, no billing and no admin API. Ownership is always
 * empty except what a test grants with {@link #grant}. Data routes answer 403 unless the item is
 * free or granted (then the file under standin/presence/emote-data or pack-data, or 404); capes 404.
 */
public final class PresenceService {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final JsonObject OK = GSON.fromJson("{\"ok\":true}", JsonObject.class);
    /** How long a stopped emote is still reported, so watchers see the stop. */
    private static final long STOPPED_KEPT_MS = 10_000L;

    /** One signed-in player. {@code version} counts changes to what watchers see of the loadout. */
    private static final class Player {
        final UUID id;
        volatile String name;
        volatile String session;
        final Map<String, String> loadout = new LinkedHashMap<>();
        String hosting;
        String emote;
        long emoteStart;
        long emoteStop = -1;
        int version;
        final Set<String> owned = ConcurrentHashMap.newKeySet();
        int ownedVersion;

        Player(UUID id, String name) { this.id = id; this.name = name; }
    }

    private final String base;
    private final String manifest;
    private final Set<String> free = new HashSet<>();
    private final Set<String> challenges = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Player> bySession = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    private PresenceService(HttpServer server, String manifest) {
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
        this.manifest = manifest;
        JsonObject items = GSON.fromJson(manifest, JsonObject.class).getAsJsonObject("items");
        items.entrySet().forEach(e -> {
            if (e.getValue().getAsJsonObject().get("free").getAsBoolean()) free.add(e.getKey());
        });
    }

    /** Starts the stand-in on 127.0.0.1:{@code port} (0 picks a free one); its threads are daemons. */
    public static PresenceService start(int port) throws IOException {
        String manifest = Http.resource(PresenceService.class, "manifest.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PresenceService service = new PresenceService(server, manifest);
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-presence");
            t.setDaemon(true);
            return t;
        }));
        Http.start(server, "standin-presence-start");
        return service;
    }

    /** The base URL, the value for {@code dorlavio.presence}. */
    public String base() {
        return base;
    }

    /** A test's own grant: the only way anything becomes owned here. */
    public void grant(UUID player, String item) {
        Player p = players.computeIfAbsent(player, id -> new Player(id, id.toString().substring(0, 8)));
        synchronized (p) {
            if (p.owned.add(item)) {
                p.ownedVersion++;
                p.version++; // what watchers see of the loadout may change
            }
        }
    }

    /** How many requests reached {@code path} so far, so a test can see a client back off. */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** The emote a player published and has not stopped, or null, so a test can see what a client sent. */
    public String emoteOf(UUID player) {
        Player p = players.get(player);
        if (p == null) return null;
        synchronized (p) {
            return p.emoteStop < 0 ? p.emote : null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            String method = ex.getRequestMethod();
            try {
                if (method.equals("GET") && path.equals("/v1/challenge")) {
                    String challenge = UUID.randomUUID().toString();
                    challenges.add(challenge);
                    json(ex, 200, obj("challenge", challenge));
                } else if (method.equals("GET") && path.equals("/v1/manifest")) {
                    Http.json(ex, 200, manifest);
                } else if (method.equals("GET") && path.startsWith("/v1/emote-data/")) {
                    data(ex, path.substring("/v1/emote-data/".length()), "emote-data/", ".json");
                } else if (method.equals("GET") && path.startsWith("/v1/pack-data/")) {
                    data(ex, path.substring("/v1/pack-data/".length()), "pack-data/", ".jar");
                } else if (method.equals("GET") && path.startsWith("/v1/cape/")) {
                    json(ex, 404, obj("error", "no cape"));
                } else if (method.equals("POST") && path.equals("/v1/session")) {
                    session(ex, body(ex));
                } else if (method.equals("POST") && path.startsWith("/v1/")) {
                    JsonObject body = body(ex);
                    Player p = body.get("session") != null && body.get("session").isJsonPrimitive()
                            ? bySession.get(body.get("session").getAsString()) : null;
                    if (p == null) {
                        json(ex, 401, obj("error", "bad session"));
                    } else if (path.equals("/v1/check")) {
                        json(ex, 200, check(p, body));
                    } else if (path.equals("/v1/publish")) {
                        publish(p, body);
                        json(ex, 200, OK);
                    } else if (path.equals("/v1/emote")) {
                        emote(p, body.get("emote"));
                        json(ex, 200, OK);
                    } else {
                        json(ex, 404, obj("error", "no route " + path));
                    }
                } else {
                    json(ex, 404, obj("error", "no route " + path));
                }
            } catch (RuntimeException malformed) {
                json(ex, 400, obj("error", String.valueOf(malformed.getMessage())));
            }
        }
    }

    private void session(HttpExchange ex, JsonObject body) throws IOException {
        String challenge = body.get("challenge").getAsString();
        if (!challenges.remove(challenge)) {
            json(ex, 403, obj("error", "unknown challenge"));
            return;
        }
        UUID id = UUID.fromString(body.get("uuid").getAsString());
        String name = body.get("name").getAsString();
        Player p = players.computeIfAbsent(id, key -> new Player(key, name));
        p.name = name;
        String token = UUID.randomUUID().toString();
        synchronized (p) {
            // A new sign-in ends the player's previous session.
            if (p.session != null) bySession.remove(p.session);
            p.session = token;
        }
        bySession.put(token, p);
        json(ex, 200, obj("session", token));
    }

    private void publish(Player p, JsonObject body) {
        synchronized (p) {
            p.loadout.clear();
            if (body.get("loadout") instanceof JsonObject loadout) {
                loadout.entrySet().forEach(e -> p.loadout.put(e.getKey(), e.getValue().getAsString()));
            }
            JsonElement hosting = body.get("hosting");
            p.hosting = hosting != null && hosting.isJsonPrimitive() ? hosting.getAsString() : null;
            p.version++;
        }
    }

    private void emote(Player p, JsonElement emote) {
        long now = System.currentTimeMillis();
        synchronized (p) {
            if (emote instanceof JsonObject o && o.get("id") != null) {
                p.emote = o.get("id").getAsString();
                p.emoteStart = now;
                p.emoteStop = -1;
            } else if (p.emote != null && p.emoteStop < 0) {
                p.emoteStop = now;
            }
        }
    }

    /** Whether {@code item} is free or {@code p} owns it; a null player owns nothing. */
    private boolean has(Player p, String item) {
        return free.contains(item) || p != null && p.owned.contains(item);
    }

    private JsonObject check(Player asker, JsonObject body) {
        long now = System.currentTimeMillis();
        JsonObject seen = body.get("seen") instanceof JsonObject s ? s : new JsonObject();
        JsonArray users = new JsonArray();
        JsonObject loadouts = new JsonObject(), emotes = new JsonObject(), hosting = new JsonObject(),
                names = new JsonObject();
        JsonArray asked = body.get("uuids") instanceof JsonArray a ? a : new JsonArray();
        for (JsonElement el : asked) {
            Player p = players.get(UUID.fromString(el.getAsString()));
            if (p == null || p.session == null) continue;
            String key = p.id.toString();
            users.add(key);
            names.addProperty(key, p.name);
            synchronized (p) {
                if (!(seen.get(key) != null && seen.get(key).getAsInt() == p.version)) {
                    // What the wearer does not own never leaves the service.
                    JsonObject data = new JsonObject();
                    p.loadout.forEach((slot, item) -> { if (has(p, item)) data.addProperty(slot, item); });
                    JsonObject entry = new JsonObject();
                    entry.addProperty("version", p.version);
                    entry.add("data", !data.isEmpty() ? data : null);
                    loadouts.add(key, entry);
                }
                boolean shown = p.emote != null && has(p, p.emote)
                        && (p.emoteStop < 0 || now - p.emoteStop < STOPPED_KEPT_MS);
                if (shown) {
                    JsonObject run = new JsonObject();
                    run.addProperty("id", p.emote);
                    run.addProperty("ageMs", now - p.emoteStart);
                    run.addProperty("stoppedAgeMs", p.emoteStop < 0 ? -1 : now - p.emoteStop);
                    emotes.add(key, run);
                }
                if (p.hosting != null) hosting.addProperty(key, p.hosting);
            }
        }
        JsonObject out = new JsonObject();
        out.add("loadouts", loadouts);
        out.add("users", users);
        out.add("emotes", emotes);
        out.add("capes", new JsonObject());
        out.add("hosting", hosting);
        out.add("names", names);
        JsonObject owned = new JsonObject();
        synchronized (asker) {
            owned.addProperty("version", asker.ownedVersion);
            owned.add("items", GSON.toJsonTree(asker.owned));
        }
        out.add("owned", owned);
        return out;
    }

    private void data(HttpExchange ex, String rawId, String dir, String suffix) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("authorization");
        Player p = auth != null && auth.startsWith("Bearer ") ? bySession.get(auth.substring(7)) : null;
        String id = rawId.replaceAll("[^A-Za-z0-9_\\-]", "");
        if (!has(p, id)) {
            json(ex, 403, obj("error", "no right to " + id));
            return;
        }
        boolean v2 = "format=2".equals(ex.getRequestURI().getQuery());
        try (InputStream in = PresenceService.class.getResourceAsStream(dir + id + (v2 ? ".v2" : "") + suffix)) {
            if (in == null) {
                json(ex, 404, obj("error", "no data for " + id));
            } else {
                Http.send(ex, 200, suffix.equals(".json") ? "application/json" : "application/java-archive", in.readAllBytes());
            }
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        Http.json(ex, status, GSON.toJson(body));
    }
}
