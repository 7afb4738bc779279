/*
 * Holds a fixed table of shader slugs that are ready for Distant Horizons, each paired with a
 * token that identifies that pack in a file name. Slug checks are exact key lookups, while file
 * checks normalize the name and search it for any token as a substring.
 */
package dev.dorlavio.client.packs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Distant Horizons-compatible subset of the shader list.
 */
public final class DhShaders {

    private DhShaders() {}

    /** slug → token a pack file name contains once normalized. */
    private static final Map<String, String> READY = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps this insertion order, so slugs() lists the entries in this order and
        // fileIsReady tries the tokens in this order too.
        READY.put("photon-shader", "photon");
        READY.put("solas-shader", "solasshader");
        READY.put("mellow", "mellowshader");
        READY.put("hysteria-shaders", "hysteriashaders");
        READY.put("noble", "noble");
        READY.put("fastpbr", "fastpbr");
        READY.put("i-like-vanilla", "ilikevanilla");
        READY.put("bloop-shaders", "bloop");
        READY.put("renderpearl", "renderpearl");
        READY.put("body-camera-shader", "bodycamerashader");
        READY.put("lite-shaders", "eliteshaders");
        READY.put("clarityshader", "clarity");
        READY.put("pegasus", "pegasus");
        READY.put("bvs", "bvsbestvanillashader");
        READY.put("ebin-resurrected", "ebinresurrected");
        READY.put("just-colored-lighting", "justcoloredlighting");
        READY.put("glimmer-shaders", "glimmer");
        READY.put("amethyst-shaders", "amethystshaders");
        READY.put("reverie_shader", "reverie");
        READY.put("sildurs-vibrant-shaders", "sildursvibrant");
        READY.put("spring-shaders", "\u6625");
        READY.put("psx-shader", "psxshader");
        READY.put("daybreak-shader", "daybreak");
        READY.put("stracciatella-shaders", "stracciatella");
        READY.put("aurora-fantasy", "aurorafantasy");
        READY.put("sildurs-enhanced-default-shaders", "sildursenhanceddefault");
        READY.put("taa", "taaproject");
        READY.put("brighteraccessibility", "brighteraccessibility");
        READY.put("trickeds-shaders", "trickedshaders");
        READY.put("nwoofs-wynn-shader", "nwoof");
        READY.put("anti-aliasing", "antialiasing");
        READY.put("sildurs-basic-shaders", "sildursbasic");
        READY.put("iterationvx", "iterationvx");
        READY.put("minimal-shader", "minimal");
        READY.put("sundial-lite", "sundiallite");
        READY.put("voxel-vibes", "voxelvibes");
        READY.put("lbr-enhanced", "lbrenhanced");
    }

    public static List<String> slugs() {
        // The copy is unmodifiable, so callers cannot change the table through it.
        return List.copyOf(READY.keySet());
    }

    public static boolean isReady(String slug) {
        // A null slug returns false instead of reaching the map lookup.
        return slug != null && READY.containsKey(slug);
    }

    /** Whether a pack-file name contains the token of one of the set. */
    public static boolean fileIsReady(String filename) {
        // Normalizing lowercases the name and keeps only letters and digits, so "Photon_v1.0.zip"
        // becomes "photonv10zip", which contains "photon".
        String n = ModCatalog.normalize(filename);
        for (String token : READY.values()) {
            // Each token is normalized the same way so both sides compare in one form; a plain
            // substring test means the token can appear anywhere in the name.
            if (n.contains(ModCatalog.normalize(token))) return true;
        }
        return false;
    }
}
