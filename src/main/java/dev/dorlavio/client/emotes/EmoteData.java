package dev.dorlavio.client.emotes;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.emotes.anim.EmoteClip;
import dev.dorlavio.client.emotes.engine.EmoteFormatRoute;
import dev.dorlavio.client.presence.DorlavioPresence;
import dev.dorlavio.client.store.ContentManifest;
import dev.dorlavio.client.store.Entitlements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Emote animation data fetched on demand per id and kept in session memory. Built-in emotes
 * never use this class; the lazy {@link Emote.Choreography} installed for manifest emotes
 * consults it and triggers a fetch until the data has arrived.
 *
 * <p>v1 documents are parsed into choreographies ({@link #LOADED}), v2 documents into
 * {@link EmoteClip}s ({@link #CLIPS}). Bodies are checked against the manifest hash when one is
 * given; failures put the id on a cooldown and leave the emote at rest.
 */
public final class EmoteData {

    /**
     * Parsed v1 choreographies for this session, keyed by emote id.
     */
    private static final Map<String, Emote.Choreography> LOADED = new ConcurrentHashMap<>();
    /**
     * Parsed v2 clips for this session, keyed by emote id.
     */
    private static final Map<String, EmoteClip> CLIPS = new ConcurrentHashMap<>();
    /**
     * Chooses the requested document format and tracks fallbacks.
     */
    private static final EmoteFormatRoute ROUTE = new EmoteFormatRoute();
    /**
     * Dev probe: request v2 documents even for emotes the manifest does not mark as v2.
     */
    private static final boolean PROBE_V2 = Boolean.getBoolean("dorlavio.emotes.v2probe");
    /**
     * Per-id retry embargo after a failed fetch (epoch millis).
     */
    private static final Map<String, Long> DENIED_UNTIL = new ConcurrentHashMap<>();
    /**
     * Ids whose fetch is currently in flight.
     */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Id/document pairs already noted as unhashed, so the note is logged once.
     */
    private static final Set<String> UNHASHED = ConcurrentHashMap.newKeySet();
    /**
     * Cooldown after a fetch answered with an HTTP status.
     */
    private static final long DENY_MS = 10_000;
    /**
     * Shorter cooldown after a fetch that got no HTTP status.
     */
    private static final long OFFLINE_MS = 3_000;
    /**
     * The last fetch outcome, for the end-to-end assertions.
     */
    private static volatile int lastStatus;

    private EmoteData() {
    }

    /**
     * The parsed v2 clip for an emote, or null if it uses v1 or is not loaded yet.
     */
    public static EmoteClip clip(String id) {
        return id == null ? null : CLIPS.get(id);
    }

    /**
     * Whether a v2 document should be requested for this emote.
     */
    private static boolean announcesV2(ContentManifest.EmoteMeta meta) {
        return PROBE_V2 || meta != null && meta.v2();
    }

    static Emote.Choreography lazy(String id) {
        // Only consults v1 data. An emote loaded as a v2 clip leaves the pose untouched here and
        // is read through clip(id) instead.
        return (pose, t) -> {
            Emote.Choreography data = LOADED.get(id);
            if (data != null) {
                data.pose(pose, t);
            } else {
                ensure(id);
                // pose untouched: the avatar stands at rest until the data lands
            }
        };
    }

    public static boolean isLoaded(String id) {
        return LOADED.containsKey(id) || CLIPS.containsKey(id);
    }

    /**
     * The data is wanted if the emote is unlocked or currently played by a remote player.
     */
    private static boolean wanted(String id) {
        return Entitlements.unlocked(id) || RemoteEmotes.isRemotelyPlaying(id);
    }

    /**
     * Start a fetch if one is warranted and none is in flight. Safe to call every tick.
     */
    public static void ensure(String id) {
        // The cheap checks come first because this runs from every pose call. Built-ins are never
        // fetched.
        if (id == null || isLoaded(id) || EmoteCatalog.isBuiltin(id) || PENDING.contains(id)) {
            return;
        }
        ContentManifest.EmoteMeta meta = EmoteCatalog.meta(id);
        if (meta == null || !meta.available() || !wanted(id)) {
            return;
        }
        Long until = DENIED_UNTIL.get(id);
        // Expired embargoes stay in the map; only a successful load removes them.
        if (until != null && System.currentTimeMillis() < until) {
            return;
        }
        // PENDING.add is atomic, so two racing callers start only one request. The contains check
        // above is only a shortcut.
        if (PENDING.add(id)) {
            ROUTE.request(id, meta.dataUrl(), meta.dataUrlV2(), announcesV2(meta),
                    (emote, url, format) -> DorlavioPresence.fetchEmoteData(emote, url));
        }
    }

    /**
     * Start fetches for several ids at once.
     */
    public static void prefetch(Collection<String> ids) {
        for (String id : ids) {
            ensure(id);
        }
    }

    /**
     * Checks a body against the expected manifest hash. A missing hash is accepted (noted once);
     * a mismatch is refused and puts the id on a cooldown.
     */
    private static boolean integrityOk(String id, String json, String expected, String what) {
        if (isUnhashed(expected)) {
            // Keyed by id and document kind, so the v1 and v2 notes are each logged once.
            if (UNHASHED.add(id + "/" + what)) {
                DorlavioClient.LOGGER.debug("Dorlavio emotes: {} {} carries no contentHash in the manifest — "
                        + "accepted on the TLS session alone", id, what);
            }
            return true;
        }
        if (hashMatches(json, expected)) {
            return true;
        }
        DorlavioClient.LOGGER.warn("Dorlavio emotes: {} {} refused — body hashes to {}, the signed manifest says {}",
                id, what, sha256Hex(json), expected);
        // A hash mismatch embargoes the id for 60 s, longer than DENY_MS.
        DENIED_UNTIL.put(id, System.currentTimeMillis() + 60_000);
        return false;
    }

    /**
     * A null or blank hash means there is nothing to compare against.
     */
    static boolean isUnhashed(String expected) {
        return expected == null || expected.isBlank();
    }

    /**
     * Case-insensitive comparison of the body's SHA-256 hex against the expected hash.
     */
    static boolean hashMatches(String json, String expected) {
        return isUnhashed(expected)
                || sha256Hex(json).equalsIgnoreCase(expected.trim());
    }

    static String sha256Hex(String body) {
        try {
            // Hashes the UTF-8 bytes of the decoded string, so the manifest hash must be taken
            // over the same UTF-8 text.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(body.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException("SHA-256 missing", e);
        }
    }

    public static void accept(String id, String json) {
        // Read before anything below settles the route.
        int format = ROUTE.inFlightFormat(id);
        // Recorded as 200 even if the body is then refused or fails to parse.
        lastStatus = 200;
        boolean fallBack = false;
        try {
            // A late or duplicate body for an id that is already loaded is dropped.
            if (isLoaded(id)) {
                ROUTE.settled(id);
                return;
            }
            ContentManifest.EmoteMeta meta = EmoteCatalog.meta(id);
            // the requested format or the body's header selects the v2 parser
            if (format == 2 || looksLikeV2(json)) {
                // A body requested as v1 must match the v1 hash before the v2 parser sees it.
                if (format != 2 && !integrityOk(id, json, meta == null ? null : meta.contentHash(), "v1 document")) {
                    ROUTE.settled(id);
                    return;
                }
                // Only a requested v2 document falls back: the v1 route would serve the same body again.
                fallBack = acceptV2(id, json, meta) && format == 2;
                return;
            }
            ROUTE.settled(id);
            if (!integrityOk(id, json, meta == null ? null : meta.contentHash(), "v1 document")) {
                return;
            }
            try {
                // Without metadata, the speed defaults to 1.0.
                EmotecraftLoader.Parsed parsed = EmotecraftLoader.parse(json, meta == null ? 1.0f : meta.speed());
                LOADED.put(id, parsed.choreography());
                DENIED_UNTIL.remove(id);
                DorlavioClient.LOGGER.info("Dorlavio emotes: {} loaded ({} KB, session copy, {}, {} ticks)",
                        id, json.length() / 1024,
                        parsed.raw() ? "baked" : "keyframes", (int) parsed.endTicks());
            } catch (RuntimeException e) {
                DorlavioClient.LOGGER.warn("Dorlavio emotes: {} unusable: {}", id, e.toString());
                // A v1 parse failure embargoes the id for 60 s.
                DENIED_UNTIL.put(id, System.currentTimeMillis() + 60_000);
            }
        } finally {
            // Runs on every exit, including the v2 path and early returns.
            PENDING.remove(id);
            // The v1 fetch for an unusable v2 body starts once the id is no longer pending.
            if (fallBack) ensure(id);
        }
    }

    /**
     * Whether the start of the body contains a {@code "format_version"} key.
     */
    private static boolean looksLikeV2(String json) {
        // Only the first 160 characters are searched; a shorter body is searched whole.
        int head = Math.min(json.length(), 160);
        return json.substring(0, head).contains("\"format_version\"");
    }

    /**
     * A v2 body: checked against the v2 hash and parsed into a clip. A parse failure falls back to v1
     * (returns true, and the caller starts the v1 fetch).
     */
    private static boolean acceptV2(String id, String json, ContentManifest.EmoteMeta meta) {
        // Uses the v2 hash. A mismatch settles the route and embargoes the id, with no retry
        // through v1.
        if (!integrityOk(id, json, meta == null ? null : meta.contentHashV2(), "v2 document")) {
            ROUTE.settled(id);
            return false;
        }
        try {
            // The second argument is built from the id, for example griddy.cinder-anim.json.
            EmoteClip clip = EmoteClip.parse(json, id + ".cinder-anim.json");
            CLIPS.put(id, clip);
            DENIED_UNTIL.remove(id);
            ROUTE.settled(id);
            DorlavioClient.LOGGER.info("Dorlavio emotes: {} loaded v2 ({} KB, session copy, {} frames, {}{})",
                    id, json.length() / 1024, (int) clip.length(), clip.loop() ? "loop" : "one-shot",
                    clip.warnings().isEmpty() ? "" : ", " + clip.warnings().size() + " warning(s)");
            for (String warning : clip.warnings()) {
                DorlavioClient.LOGGER.warn("Dorlavio emotes: {} — {}", id, warning);
            }
            return false;
        } catch (RuntimeException e) {
            DorlavioClient.LOGGER.warn("Dorlavio emotes: {} v2 document unusable ({}) — falling back to v1", id, e.toString());
            ROUTE.unusable(id);
            return true;
        }
    }

    /**
     * A fetch finished unsuccessfully. If the route can fall back to v1, that fetch starts;
     * otherwise the id cools down for {@link #DENY_MS} when a status came back, or
     * {@link #OFFLINE_MS} when none did (status of zero or less).
     */
    public static void denied(String id, int status) {
        // The in-flight format must be read before fallBack decides whether v1 is still worth
        // trying.
        int format = ROUTE.inFlightFormat(id);
        PENDING.remove(id);
        lastStatus = status;
        // PENDING has already been cleared, so the ensure call below can start the v1 fetch.
        if (ROUTE.fallBack(id, format, status)) {
            DorlavioClient.LOGGER.info("Dorlavio emotes: {} has no v2 document — using v1", id);
            ensure(id);
            return;
        }
        ROUTE.settled(id);
        // For example, a 404 embargoes the id for 10 s, and a status of 0 or -1 for 3 s.
        DENIED_UNTIL.put(id, System.currentTimeMillis() + (status > 0 ? DENY_MS : OFFLINE_MS));
        // A 403 is logged only at debug level; other positive statuses at info.
        if (status == 403) {
            DorlavioClient.LOGGER.debug("Dorlavio emotes: {} not entitled (403)", id);
        } else if (status > 0) {
            DorlavioClient.LOGGER.info("Dorlavio emotes: {} fetch -> {}", id, status);
        }
    }

    /**
     * The last fetch outcome, for the end-to-end assertions.
     */
    public static int e2eLastStatus() {
        return lastStatus;
    }

    /**
     * Clears all loaded data, routes, cooldowns and pending fetches.
     */
    public static void e2eReset() {
        LOADED.clear();
        CLIPS.clear();
        ROUTE.clear();
        DENIED_UNTIL.clear();
        PENDING.clear();
        // Clearing this lets the unhashed notes log again after a reset.
        UNHASHED.clear();
        lastStatus = 0;
    }
}
