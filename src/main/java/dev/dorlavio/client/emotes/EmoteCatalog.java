package dev.dorlavio.client.emotes;

import dev.dorlavio.client.store.ContentManifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The emote catalog, driven by the content manifest. Built-in emotes carry their own
 * choreography; every other emote loads its data on demand through {@link EmoteData}.
 * Until a manifest is applied, a fallback list is used.
 */
public final class EmoteCatalog {

    /**
     * The default emote wheel order.
     */
    public static final List<String> DEFAULT_WHEEL = List.of(
            "six_seven", "griddy", "take_the_l", "twerk",
            "aura_farming", "sit", "floss", "wave");

    /**
     * Built-in emotes; they take precedence over manifest entries with the same id.
     */
    private static final Map<String, Emote> BUILTIN = new LinkedHashMap<>();

    /**
     * Catalog used until the first manifest is applied.
     */
    private static final List<ContentManifest.EmoteMeta> FALLBACK = List.of(
            meta("six_seven", "67", Emote.Category.DANCE, true, 13f, false, 1.0f),
            meta("aura_farming", "Aura Farming", Emote.Category.DANCE, true, 110f, false, 1.0f),
            meta("griddy", "Griddy", Emote.Category.DANCE, true, 240f / 25f, true, 1.25f),
            meta("take_the_l", "Take the L", Emote.Category.DANCE, true, 18f, false, 1.0f),
            meta("floss", "Floss", Emote.Category.DANCE, true, 16f, false, 1.0f),
            meta("default_dance", "Default Dance", Emote.Category.DANCE, true, 96f, false, 1.0f),
            meta("orange_justice", "Orange Justice", Emote.Category.DANCE, true, 64f, false, 1.0f),
            meta("fresh", "Fresh", Emote.Category.DANCE, true, 104f, false, 1.0f),
            meta("twerk", "Twerk", Emote.Category.DANCE, true, 8f, false, 1.0f),
            meta("low_cortisol", "Low Cortisol", Emote.Category.DANCE, true, 90f, false, 1.0f),
            meta("wave", "Wave", Emote.Category.GESTURE, false, 52f, false, 1.0f),
            meta("dab", "Dab", Emote.Category.GESTURE, false, 60f, false, 1.0f),
            meta("blow_kiss", "Blow Kiss", Emote.Category.GESTURE, false, 46f, false, 1.0f),
            meta("facepalm", "Facepalm", Emote.Category.GESTURE, false, 76f, false, 1.0f),
            meta("t_pose", "T-Pose", Emote.Category.GESTURE, true, 40f, false, 1.0f),
            meta("sit", "Sit", Emote.Category.GESTURE, true, 40f, false, 1.0f));

    /**
     * Swapped wholesale on rebuild; unchanged non-builtin entries keep their existing Emote.
     */
    private static volatile Map<String, Emote> byId = Map.of();

    /**
     * Manifest metadata by id.
     */
    private static volatile Map<String, ContentManifest.EmoteMeta> metas = Map.of();

    static {
        // Built-ins must be registered before rebuild(FALLBACK). Otherwise these ids would get
        // lazily loaded entries instead of their own choreography.
        builtin(new Emote("six_seven", "67", Emote.Category.DANCE, true, 13f, Moves::sixSeven));
        builtin(new Emote("wave", "Wave", Emote.Category.GESTURE, false, 52f, Moves::wave));
        builtin(new Emote("facepalm", "Facepalm", Emote.Category.GESTURE, false, 76f, Moves::facepalm));
        builtin(new Emote("t_pose", "T-Pose", Emote.Category.GESTURE, true, 40f, Moves::tPose));
        builtin(new Emote("sit", "Sit", Emote.Category.GESTURE, true, 40f, Moves::sit));
        rebuild(FALLBACK);
    }

    private EmoteCatalog() {
    }

    private static void builtin(Emote emote) {
        BUILTIN.put(emote.id(), emote);
    }

    private static ContentManifest.EmoteMeta meta(String id, String name,
                                                  Emote.Category category,
                                                  boolean loops, float durationTicks,
                                                  boolean autoWalk, float speed) {
        // Each fallback entry points its data at a path built from its id, for example
        // /v1/emote-data/griddy.
        return new ContentManifest.EmoteMeta(id, name, category, loops, durationTicks, autoWalk,
                speed, "/v1/emote-data/" + id, true, null, false, null, "", "");
    }

    /**
     * Rebuilds are serialized. Readers take no lock and rely on the volatile swaps at the end of
     * rebuild.
     */
    public static synchronized void applyManifest(List<ContentManifest.EmoteMeta> list) {
        rebuild(list);
    }

    private static void rebuild(List<ContentManifest.EmoteMeta> list) {
        Map<String, Emote> prev = byId;
        Map<String, ContentManifest.EmoteMeta> prevMeta = metas;
        Map<String, Emote> out = new LinkedHashMap<>();
        Map<String, ContentManifest.EmoteMeta> outMeta = new LinkedHashMap<>();
        for (ContentManifest.EmoteMeta m : list) {
            // Entries with a null id are skipped, and for duplicate ids only the first entry
            // counts.
            if (m.id() == null || out.containsKey(m.id())) {
                continue;
            }
            // metadata is kept for built-ins and reused entries too
            outMeta.put(m.id(), m);
            // A built-in always wins over a manifest entry with the same id, though the manifest
            // metadata is still stored for it.
            Emote builtinEmote = BUILTIN.get(m.id());
            if (builtinEmote != null) {
                out.put(m.id(), builtinEmote);
                continue;
            }
            Emote reuse = prev.get(m.id());
            // The old Emote instance is kept only when its metadata is equal to the previous one,
            // so callers holding it see the same object.
            if (reuse != null && m.equals(prevMeta.get(m.id()))) {
                out.put(m.id(), reuse);
                continue;
            }
            // metadata changed or new: build a fresh entry with lazily loaded choreography
            out.put(m.id(), new Emote(m.id(), m.name(), m.category(), m.loops(),
                    m.durationTicks(), m.autoWalk(), EmoteData.lazy(m.id())));
        }
        // Built-ins missing from the manifest get no metadata, so meta(id) returns null for them,
        // while available(id) still answers true.
        for (Emote b : BUILTIN.values()) {
            out.putIfAbsent(b.id(), b); // builtins are always present
        }
        // metas is swapped before byId, so a reader can briefly pair new metadata with the old
        // emote map.
        metas = Collections.unmodifiableMap(outMeta);
        byId = Collections.unmodifiableMap(out);
    }

    public static Emote byId(String id) {
        return id == null ? null : byId.get(id);
    }

    /**
     * An unmodifiable view of the map published at call time; later rebuilds do not change it.
     */
    public static Collection<Emote> all() {
        return byId.values();
    }

    /**
     * The manifest metadata for an id, or null if the manifest does not list it.
     */
    public static ContentManifest.EmoteMeta meta(String id) {
        return id == null ? null : metas.get(id);
    }

    public static boolean isBuiltin(String id) {
        return id != null && BUILTIN.containsKey(id);
    }

    /**
     * May this id play at all: built-ins always, manifest emotes only when marked available.
     */
    public static boolean available(String id) {
        if (isBuiltin(id)) {
            return true;
        }
        ContentManifest.EmoteMeta m = meta(id);
        return m != null && m.available();
    }

    /**
     * The release value from the manifest metadata, or null if the id is not listed.
     */
    public static String release(String id) {
        ContentManifest.EmoteMeta m = meta(id);
        return m == null ? null : m.release();
    }

    public static List<String> ids() {
        return new ArrayList<>(byId.keySet());
    }
}
