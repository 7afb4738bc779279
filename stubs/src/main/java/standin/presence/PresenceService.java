// Stands in for the mod's presence backend (sign-in, check, publish, manifest, emote/pack data, capes): not the
// real service; a loopback in-memory HTTP server that answers unpaid, with its manifest in standin/presence/manifest.json.
// Its emote data lies in standin/presence/emote-data/, each pack's entries in standin/presence/pack-data/<pack>/.
package standin.presence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Any name signs in; there is no account proof, no billing and no admin API. Ownership is always
 * empty except what a test grants with {@link #grant}, and capes except what a test gives with
 * {@link #giveCape}. Emote data answers 403 unless the emote is free or granted (then the file under
 * standin/presence/emote-data, or 404); a pack's jar, built at start, 403 unless one of its items is.
 * It has no friend lists: every signed-in player counts as everyone's friend, so a check also
 * pushes the hosting and emote changes of every other signed-in player since the caller's last check.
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
        /** The change count when hosting and the emote last changed, and at this player's previous check. */
        long hostingChanged, emoteChanged, checked;
        byte[] cape;
        int capeVersion;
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
    /** Counts hosting and emote changes, so each check can push those made since the caller's last. */
    private final AtomicLong changes = new AtomicLong();
    /** Each pack's jar and items. */
    private final Map<String, byte[]> packJars = new HashMap<>();
    private final Map<String, List<String>> packItems = new HashMap<>();

    private PresenceService(HttpServer server, String manifest) throws IOException {
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
        JsonObject root = GSON.fromJson(manifest, JsonObject.class);
        root.getAsJsonObject("items").entrySet().forEach(e -> {
            if (e.getValue().getAsJsonObject().get("free").getAsBoolean()) free.add(e.getKey());
        });
        // Each pack's jar is built from its entries, and the manifest carries the jar's hash.
        for (JsonElement el : root.getAsJsonArray("packs")) {
            JsonObject pack = el.getAsJsonObject();
            String id = pack.get("id").getAsString();
            Map<String, byte[]> entries = entries("pack-data/" + id);
            packJars.put(id, jar(entries));
            packItems.put(id, pack.getAsJsonArray("items").asList().stream().map(JsonElement::getAsString).toList());
            pack.addProperty("contentHash", contentHash(entries));
        }
        this.manifest = GSON.toJson(root);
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

    /** A test's own cape for {@code player} (PNG bytes): the only way anyone wears one here. */
    public void giveCape(UUID player, byte[] png) {
        Player p = players.computeIfAbsent(player, id -> new Player(id, id.toString().substring(0, 8)));
        synchronized (p) {
            p.cape = png.clone();
            p.capeVersion++;
        }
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
                    data(ex, path.substring("/v1/emote-data/".length()));
                } else if (method.equals("GET") && path.startsWith("/v1/pack-data/")) {
                    pack(ex, path.substring("/v1/pack-data/".length()));
                } else if (method.equals("GET") && path.startsWith("/v1/cape/")) {
                    cape(ex, UUID.fromString(path.substring("/v1/cape/".length())));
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
            String was = p.hosting;
            p.hosting = hosting != null && hosting.isJsonPrimitive() ? hosting.getAsString() : null;
            if (!Objects.equals(was, p.hosting)) p.hostingChanged = changes.incrementAndGet();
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
                p.emoteChanged = changes.incrementAndGet();
            } else if (p.emote != null && p.emoteStop < 0) {
                p.emoteStop = now;
                p.emoteChanged = changes.incrementAndGet();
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
                names = new JsonObject(), capes = new JsonObject();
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
                JsonObject run = run(p, now);
                if (run != null) emotes.add(key, run);
                if (p.hosting != null) hosting.addProperty(key, p.hosting);
                if (p.cape != null) capes.addProperty(key, p.capeVersion);
            }
        }
        // Pushed, with names: the changes since the caller's previous check of signed-in players not asked about.
        long upTo = changes.get(), since;
        synchronized (asker) {
            since = asker.checked;
            asker.checked = upTo;
        }
        JsonObject pushHosting = new JsonObject(), pushEmotes = new JsonObject();
        for (Player p : players.values()) {
            String key = p.id.toString();
            if (p == asker || p.session == null || asked.contains(new JsonPrimitive(key))) continue;
            synchronized (p) {
                if (p.hostingChanged > since) {
                    pushHosting.add(key, p.hosting == null ? JsonNull.INSTANCE : new JsonPrimitive(p.hosting));
                }
                if (p.emoteChanged > since) pushEmotes.add(key, run(p, now));
                if (p.hostingChanged > since || p.emoteChanged > since) names.addProperty(key, p.name);
            }
        }
        JsonObject push = new JsonObject();
        push.add("hosting", pushHosting);
        push.add("emotes", pushEmotes);
        JsonObject out = new JsonObject();
        out.add("loadouts", loadouts);
        out.add("users", users);
        out.add("emotes", emotes);
        out.add("capes", capes);
        out.add("hosting", hosting);
        out.add("names", names);
        out.add("push", push);
        JsonObject owned = new JsonObject();
        synchronized (asker) {
            owned.addProperty("version", asker.ownedVersion);
            owned.add("items", GSON.toJsonTree(asker.owned));
        }
        out.add("owned", owned);
        return out;
    }

    /** The emote run a watcher sees of {@code p} (a stopped one for a while), or null; {@code p} is locked. */
    private JsonObject run(Player p, long now) {
        boolean shown = p.emote != null && has(p, p.emote)
                && (p.emoteStop < 0 || now - p.emoteStop < STOPPED_KEPT_MS);
        if (!shown) return null;
        JsonObject run = new JsonObject();
        run.addProperty("id", p.emote);
        run.addProperty("ageMs", now - p.emoteStart);
        run.addProperty("stoppedAgeMs", p.emoteStop < 0 ? -1 : now - p.emoteStop);
        return run;
    }

    /** The player whose session the request's bearer header carries, or null. */
    private Player caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("authorization");
        return auth != null && auth.startsWith("Bearer ") ? bySession.get(auth.substring(7)) : null;
    }

    private void data(HttpExchange ex, String rawId) throws IOException {
        Player p = caller(ex);
        String id = rawId.replaceAll("[^A-Za-z0-9_\\-]", "");
        if (!has(p, id)) {
            json(ex, 403, obj("error", "no right to " + id));
            return;
        }
        boolean v2 = "format=2".equals(ex.getRequestURI().getQuery());
        String file = "emote-data/" + id + (v2 ? ".v2" : "") + ".json";
        try (InputStream in = PresenceService.class.getResourceAsStream(file)) {
            if (in == null) {
                json(ex, 404, obj("error", "no data for " + id));
            } else {
                Http.send(ex, 200, "application/json", in.readAllBytes());
            }
        }
    }

    /** A pack's jar, for a caller who has one of its items. */
    private void pack(HttpExchange ex, String id) throws IOException {
        Player p = caller(ex);
        if (packItems.getOrDefault(id, List.of()).stream().noneMatch(item -> has(p, item))) {
            json(ex, 403, obj("error", "no right to " + id));
            return;
        }
        Http.send(ex, 200, "application/java-archive", packJars.get(id));
    }

    private void cape(HttpExchange ex, UUID id) throws IOException {
        Player p = players.get(id);
        byte[] png = null;
        if (p != null) {
            synchronized (p) {
                png = p.cape;
            }
        }
        if (png == null) {
            json(ex, 404, obj("error", "no cape"));
        } else {
            Http.send(ex, 200, "image/png", png);
        }
    }

    /** The files under {@code dir} (beside this class, in the build's class folder), sorted by their path inside it. */
    private static Map<String, byte[]> entries(String dir) throws IOException {
        URL url = PresenceService.class.getResource(dir);
        if (url == null) throw new IOException("standin/presence/" + dir + " is not on the class path");
        Path root;
        try {
            root = Path.of(url.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        Map<String, byte[]> entries = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                entries.put(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        return entries;
    }

    private static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** The hash the mod checks a pack against: SHA-256 over the lines "path\0hex\n" of the entries
     *  (sorted by path), hex being the entry's own SHA-256. */
    private static String contentHash(Map<String, byte[]> entries) {
        try {
            MessageDigest all = MessageDigest.getInstance("SHA-256");
            HexFormat hex = HexFormat.of();
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                all.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                all.update((byte) 0);
                all.update(hex.formatHex(MessageDigest.getInstance("SHA-256").digest(e.getValue()))
                        .getBytes(StandardCharsets.US_ASCII));
                all.update((byte) '\n');
            }
            return hex.formatHex(all.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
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
