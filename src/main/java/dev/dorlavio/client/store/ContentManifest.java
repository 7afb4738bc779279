package dev.dorlavio.client.store;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.cosmetics.CosmeticsCatalog;
import dev.dorlavio.client.cosmetics.packs.PackData;
import dev.dorlavio.client.emotes.Emote;
import dev.dorlavio.client.emotes.EmoteCatalog;
import dev.dorlavio.client.presence.PresenceEndpoint;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The live content manifest from the presence service ({@code GET /v1/manifest}): what the store
 * lists and sells, the emotes beyond the built-ins, and the cosmetic packs with their hashes.
 *
 * <p>Until one has arrived the catalogs run on their bundled fallbacks. Applying a manifest hands
 * it to {@link StoreCatalog}, {@link EmoteCatalog} and {@link CosmeticsCatalog}, then lets
 * {@link PackData} fetch the packs that are now wanted.
 */
public final class ContentManifest {

    /** One store item. {@code slot} is null for anything that is not a cosmetic (emotes). */
    public record Item(String name, CosmeticSlot slot, boolean free, int priceCents, String release,
                       boolean available, String packageId) {}

    /** A cosmetic pack: its data path, the content hash it must match, and the items it defines. */
    public record PackMeta(String id, int version, int apiLevel, boolean available, String dataUrl,
                           String contentHash, List<String> items) {}

    /** An emote beyond the built-ins; its data is fetched on demand from {@code dataUrl}. */
    public record EmoteMeta(String id, String name, Emote.Category category, boolean loops,
                            float durationTicks, boolean autoWalk, float speed, String dataUrl,
                            boolean available, String release, boolean v2, String dataUrlV2,
                            String contentHash, String contentHashV2) {}

    /**
     * Items keep the service's order; packs and emotes are immutable lists.
     */
    public record Manifest(int version, Map<String, Item> items, List<PackMeta> packs,
                           List<EmoteMeta> emotes) {}

    /** First retry after a failed fetch; doubles up to the cap. */
    private static final long RETRY_MIN_MS = 5_000L;
    /**
     * Retries wait 5 s, 10 s, 20 s, 40 s, then 60 s each.
     */
    private static final long RETRY_MAX_MS = 60_000L;

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();

    /**
     * Replaced whole on apply, so readers see one manifest or the next, never a mix.
     */
    private static volatile Manifest current;

    private ContentManifest() {}

    /** Fetches the manifest off the client thread and applies it; retries until one arrives. */
    public static void init() {
        String base = PresenceEndpoint.base();
        if (base == null) {
            DorlavioClient.LOGGER.info("Dorlavio store: no presence service configured — bundled catalog only");
            return;
        }
        Thread thread = new Thread(() -> fetchLoop(base), "dorlavio-manifest");
        // Daemon, so a service that never answers does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    private static void fetchLoop(String base) {
        long wait = RETRY_MIN_MS;
        while (true) {
            try {
                HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/v1/manifest"))
                                .timeout(Duration.ofSeconds(15)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() == 200) {
                    // A body that does not parse throws here and is retried like an offline
                    // service.
                    apply(parse(res.body()));
                    // After the first applied manifest this loop fetches no more.
                    return;
                }
                DorlavioClient.LOGGER.info("Dorlavio store: manifest fetch -> {}", res.statusCode());
            } catch (InterruptedException interrupted) {
                return;
            } catch (Exception e) {
                // Offline or an unreadable answer: the bundled catalog stays until a retry works.
                DorlavioClient.LOGGER.debug("Dorlavio store: manifest unavailable: {}", e.toString());
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException interrupted) {
                return;
            }
            wait = Math.min(wait * 2, RETRY_MAX_MS);
        }
    }

    /** The manifest last applied, or null until one arrived. */
    public static Manifest current() {
        return current;
    }

    /** The pack with this id in the current manifest, or null. */
    public static PackMeta pack(String id) {
        // Linear scan; the first pack with a matching id wins.
        Manifest m = current;
        if (m == null || id == null) return null;
        for (PackMeta pack : m.packs()) {
            if (pack.id().equals(id)) return pack;
        }
        return null;
    }

    /** Publishes a manifest and hands it to every catalog that reads it. */
    static void apply(Manifest m) {
        // Published first: the catalogs and PackData.ensureAll read it back through current().
        current = m;
        StoreCatalog.applyManifest(m);
        EmoteCatalog.applyManifest(m.emotes());
        Map<String, CosmeticSlot> listing = new LinkedHashMap<>();
        // Only items with a slot go to the cosmetics listing, so emotes are left out.
        m.items().forEach((id, item) -> {
            if (item.slot() != null) listing.put(id, item.slot());
        });
        CosmeticsCatalog.applyListing(listing);
        PackData.ensureAll();
        DorlavioClient.LOGGER.info("Dorlavio store: manifest v{} applied ({} items, {} emotes, {} packs)",
                m.version(), m.items().size(), m.emotes().size(), m.packs().size());
    }

    /** Reads the service's manifest JSON; entries without an id are skipped. */
    static Manifest parse(String json) {
        // An empty or malformed body throws or gives null here, and either way fetchLoop retries.
        JsonObject root = GSON.fromJson(json, JsonObject.class);
        Map<String, Item> items = new LinkedHashMap<>();
        if (root.get("items") instanceof JsonObject obj) {
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (!(e.getValue() instanceof JsonObject o)) continue;
                // A missing price reads as -1 and a missing available flag as true.
                items.put(e.getKey(), new Item(str(o, "name", null),
                        CosmeticSlot.byKey(str(o, "slot", null)), bool(o, "free", false),
                        (int) num(o, "priceCents", -1), str(o, "release", null),
                        bool(o, "available", true), str(o, "packageId", null)));
            }
        }
        List<PackMeta> packs = new ArrayList<>();
        if (root.get("packs") instanceof JsonArray arr) {
            for (JsonElement el : arr) {
                if (!(el instanceof JsonObject o) || str(o, "id", null) == null) continue;
                List<String> members = new ArrayList<>();
                if (o.get("items") instanceof JsonArray list) {
                    for (JsonElement item : list) members.add(item.getAsString());
                }
                // A missing content hash reads as the empty string.
                packs.add(new PackMeta(str(o, "id", null), (int) num(o, "version", 0),
                        (int) num(o, "apiLevel", 0), bool(o, "available", true),
                        str(o, "dataUrl", null), str(o, "contentHash", ""), List.copyOf(members)));
            }
        }
        List<EmoteMeta> emotes = new ArrayList<>();
        if (root.get("emotes") instanceof JsonArray arr) {
            for (JsonElement el : arr) {
                if (!(el instanceof JsonObject o) || str(o, "id", null) == null) continue;
                String id = str(o, "id", null);
                // Anything but a gesture is a dance, as the store prices them.
                Emote.Category category = "GESTURE".equals(str(o, "category", "").toUpperCase(Locale.ROOT))
                        ? Emote.Category.GESTURE : Emote.Category.DANCE;
                // A nameless emote shows its id; duration defaults to 40 ticks and speed to 1.
                emotes.add(new EmoteMeta(id, str(o, "name", id), category, bool(o, "loops", false),
                        (float) num(o, "durationTicks", 40), bool(o, "autoWalk", false),
                        (float) num(o, "speed", 1), str(o, "dataUrl", "/v1/emote-data/" + id),
                        bool(o, "available", true), str(o, "release", null), bool(o, "v2", false),
                        str(o, "dataUrlV2", null), str(o, "contentHash", ""), str(o, "contentHashV2", "")));
            }
        }
        // Unmodifiable but in the service's order, which is the order the catalogs list them in.
        return new Manifest((int) num(root, "version", 0), Collections.unmodifiableMap(items), List.copyOf(packs),
                List.copyOf(emotes));
    }

    /**
     * Numbers and booleans come back as their text; JSON null is not a primitive, so it falls
     * back.
     */
    private static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    /**
     * A string primitive is parsed, so only "true" in any case reads as true.
     */
    private static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : fallback;
    }

    private static double num(JsonObject o, String key, double fallback) {
        JsonElement e = o.get(key);
        // Only numeric primitives count: "5" as a string falls back. Callers cast to int, dropping
        // any fraction.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : fallback;
    }
}
