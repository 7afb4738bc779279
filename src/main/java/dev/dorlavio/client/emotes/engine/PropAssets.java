package dev.dorlavio.client.emotes.engine;

import dev.dorlavio.client.DorlavioClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * ID-keyed prop asset resolution: a geometry document lives on the classpath at
 * {@code assets/<namespace>/emotes/props/<path>/model.geo.json} and its cutout texture at
 * {@code .../<path>/texture.png}. The namespace splits the id at its colon, so a namespaced
 * prop ({@code "mypack:lamp"}) resolves under its own namespace.
 *
 * <p>A prop with no bundled model degrades to "render nothing, never throw" —
 * {@link #document} returns null for any id it cannot read.
 */
public final class PropAssets {

    /** Classpath directory root for prop assets. */
    public static final String DIRECTORY = "emotes/props";

    /** The per-prop geometry document file name. */
    public static final String MODEL_FILE = "model.geo.json";

    /** The per-prop cutout texture file name. */
    public static final String TEXTURE_FILE = "texture.png";

    /** The namespace assumed for an un-namespaced prop id. */
    public static final String DEFAULT_NAMESPACE = "cinder";

    /** Entry cap over the document + missing-id memos combined. */
    private static final int MAX_ENTRIES = 512;

    private static final Map<String, String> DOCUMENTS = new ConcurrentHashMap<>();
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

    private PropAssets() {
    }

    /** Resolves the namespace half of a (possibly namespaced) prop id; the default namespace
     * when it carries none. */
    public static String namespace(String propId) {
        int colon = propId.indexOf(':');
        // Only the first colon splits: "a:b:c" gives namespace "a" and path "b:c".
        return colon < 0 ? DEFAULT_NAMESPACE : propId.substring(0, colon);
    }

    /** Resolves the path half of a (possibly namespaced) prop id. */
    public static String path(String propId) {
        int colon = propId.indexOf(':');
        return colon < 0 ? propId : propId.substring(colon + 1);
    }

    /** The classpath resource of a prop's geometry document. */
    public static String modelResource(String propId) {
        return "assets/" + namespace(propId) + "/" + DIRECTORY + "/" + path(propId) + "/" + MODEL_FILE;
    }

    /** The prop's cutout texture id. */
    public static Identifier texture(String propId) {
        return Identifier.fromNamespaceAndPath(namespace(propId), DIRECTORY + "/" + path(propId) + "/" + TEXTURE_FILE);
    }

    /**
     * Loads a prop's geometry document, or null when none is bundled. Memoized both ways:
     * a document is read once, and an id the jar does not carry is not re-probed.
     */
    public static String document(String propId) {
        // A missing id is checked first, so it is never read again until clear().
        if (propId == null || MISSING.contains(propId)) return null;
        String held = DOCUMENTS.get(propId);
        if (held != null) return held;
        // Bounded cache: past the entry cap NOTHING is cached and NOTHING reads.
        if (DOCUMENTS.size() + MISSING.size() >= MAX_ENTRIES) return null;

        String resource = modelResource(propId);
        // The class loader is used, so the resource path carries no leading slash.
        try (InputStream in = PropAssets.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                MISSING.add(propId);
                DorlavioClient.LOGGER.warn(
                        "Dorlavio emotes: prop '{}' has no {} (in a release jar, check the"
                                + " assets/cinder/emotes/** exclude in build.gradle)",
                        propId, resource);
                return null;
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Two threads may both read the same id; the last put wins with the same text.
            DOCUMENTS.put(propId, json);
            return json;
        } catch (Exception e) {
            // A read failure is memoized like an absent file, so a transient error still hides the
            // prop until clear().
            MISSING.add(propId);
            DorlavioClient.LOGGER.warn(
                    "Dorlavio emotes: prop '{}' unreadable: {}", propId, e.toString());
            return null;
        }
    }

    /** Drops both memos. */
    public static void clear() {
        DOCUMENTS.clear();
        MISSING.clear();
    }
}
