package dev.dorlavio.client.emotes.engine;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A timeline request's tier routing — the PURE endpoint + format-choice logic, factored out of
 * the emote manager so it runs without Minecraft:
 *
 * <ul>
 *   <li><b>v1 stays the DEFAULT.</b> v2 is chosen ONLY when the join announced it AND the emote
 *       is not known to be unavailable on v2.</li>
 *   <li><b>A v2 404 falls back to v1.</b> A 404 on the v2 endpoint latches that emote off v2
 *       and the caller re-requests v1 — it then stays v1 for the session.</li>
 * </ul>
 *
 * No IO: the fetch itself is delegated to a callback.
 */
public final class EmoteFormatRoute {

    /** The default (and fallback) format. */
    public static final int FORMAT_V1 = 1;
    /** The opt-in format, served as a {@code ?format=2} variant. */
    public static final int FORMAT_V2 = 2;

    /** The query that addresses an emote's v2 timeline. */
    public static final String V2_QUERY = "?format=2";

    /** Emote ids known not to be available on v2 this session. */
    private final Set<String> v2Unavailable = ConcurrentHashMap.newKeySet();

    /** The format each in-flight request was routed with, so a 404 attributes to the right endpoint. */
    private final Map<String, Integer> inFlight = new ConcurrentHashMap<>();

    /**
     * The cache key a given (emote, format) stores under. v1 is keyed by the bare id; v2 is the
     * {@code @2} variant, so the two tiers of the SAME emote coexist.
     */
    public static String cacheKey(String emoteId, int format) {
        // Example: "wave" at v2 caches as "wave@2"; at v1 it caches as "wave".
        return format == FORMAT_V2 ? emoteId + "@2" : emoteId;
    }

    /**
     * The request URL for a format. v1 is the advertised (or derived) path VERBATIM; v2 is the
     * advertised v2 path verbatim if any, else the v1 path with {@link #V2_QUERY} appended
     * (an {@code &} joiner is used if it already carries a query).
     */
    public static String url(String emoteId, String dataUrl, String dataUrlV2, int format) {
        // Any advertised path not under /v1/ is ignored, and the derived path is used instead.
        String v1Url = dataUrl != null && dataUrl.startsWith("/v1/") ? dataUrl
                : "/v1/emote-data/" + emoteId;
        if (format != FORMAT_V2) return v1Url;

        // An advertised v2 path counts only under /v1/; otherwise it is derived from the v1 path.
        if (dataUrlV2 != null && dataUrlV2.startsWith("/v1/")) return dataUrlV2;
        // Example: "/v1/emote-data/wave?x=1" becomes "/v1/emote-data/wave?x=1&format=2".
        if (v1Url.indexOf('?') >= 0) return v1Url + "&format=2";
        return v1Url + V2_QUERY;
    }

    /**
     * Which format to request for {@code emoteId} right now. v2 iff the join announced AND this
     * emote is not already known to be unavailable on v2; otherwise v1.
     */
    public int formatFor(String emoteId, boolean announcedV2) {
        return (announcedV2 && !v2Unavailable.contains(emoteId)) ? FORMAT_V2 : FORMAT_V1;
    }

    /** The fetch performed for one (emote, format). */
    @FunctionalInterface
    public interface Fetcher {
        /** Begin the GET of {@code url}. */
        void fetch(String emoteId, String url, int format);
    }

    /**
     * Route a request: pick the format, record it as in-flight, and hand the URL to the fetcher.
     */
    public int request(String emoteId, String dataUrl, String dataUrlV2,
            boolean announcedV2, Fetcher fetcher) {
        int format = formatFor(emoteId, announcedV2);
        // Recorded before the fetch, so a callback that settles synchronously still finds the
        // format.
        inFlight.put(emoteId, format);
        fetcher.fetch(emoteId, url(emoteId, dataUrl, dataUrlV2, format), format);
        return format;
    }

    /** The format an in-flight {@code emoteId} request was routed with (v1 if unknown). */
    public int inFlightFormat(String emoteId) {
        Integer format = inFlight.get(emoteId);
        // Treating unknown as v1 means a late or settled response can never trigger the v2
        // fallback.
        return format == null ? FORMAT_V1 : format;
    }

    /** The request settled: its routing entry is no longer queued. */
    public void settled(String emoteId) {
        inFlight.remove(emoteId);
    }

    /**
     * Decide whether a fetch of {@code emoteId} at {@code format} that came back {@code status} must
     * fall back to v1. The ONLY fallback is a v2 404. Returns {@code true} iff the caller should
     * re-request v1; the emote is then latched unavailable so it never retries v2 this session.
     */
    public boolean fallBack(String emoteId, int format, int status) {
        // Any other status, including v2 errors other than 404, leaves the routing untouched and
        // returns false.
        if (format == FORMAT_V2 && status == 404) {
            v2Unavailable.add(emoteId);
            inFlight.remove(emoteId);
            return true;
        }
        return false;
    }

    /** Latches {@code emoteId} off v2 for the session and drops its routing entry. */
    public void unusable(String emoteId) {
        v2Unavailable.add(emoteId);
        inFlight.remove(emoteId);
    }

    /** True when {@code emoteId} is known not to be available on v2 this session. */
    public boolean v2Unavailable(String emoteId) {
        return v2Unavailable.contains(emoteId);
    }

    /** Drop all routing state: the next session re-tries v2 and re-learns the set. */
    public void clear() {
        v2Unavailable.clear();
        inFlight.clear();
    }
}
