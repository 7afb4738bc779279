/*
 * Turns geometry JSON text into a list of RawGeometry records, checking structure and size limits
 * and failing with a GeometryParseException whose message carries a location path. parse reads the
 * root object and hands each "minecraft:geometry" entry to geometry(), which passes each bone to
 * bone(), which in turn calls cube() for its cubes and polyMesh() for an optional mesh;
 * parseSingle and byIdentifier pick one result out of parse's list. The readers at the bottom
 * (floats, vectors, array and the opt* helpers) do the type and finiteness checks that every level
 * shares. Each level extends the location string it was given, so an error reads like: source
 * [identifier] bone "arm" cube[2] origin[1]: expected a number. All methods are static and no
 * state is kept between calls.
 */
package dev.dorlavio.client.bedrock.geometry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses 1.12.0-format geometry JSON into {@link RawGeometry} — structure only: no baking.
 *
 * <p>Every rule violation is reported as a {@link GeometryParseException} that names the source and the position.
 */
public final class BedrockGeometryParser {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private BedrockGeometryParser() {
    }

    /** Maximum number of bones in one geometry. */
    public static final int MAX_BONES = 1024;

    /** One bone may declare at most this many cubes. */
    public static final int MAX_CUBES_PER_BONE = 1024;

    /** Upper bound on either texture dimension. */
    public static final int MAX_TEXTURE_SIZE = 4096;

    /**
     * Returns one RawGeometry per entry of the "minecraft:geometry" array, in array order; throws
     * on malformed JSON, a non-object root, a missing or non-array key, a non-object entry, or an
     * empty array.
     */
    public static List<RawGeometry> parse(String json, String source) {
        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                throw new GeometryParseException(source + ": top level must be a JSON object");
            }
            root = parsed.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            // Gson syntax errors are rethrown with the source name prefixed and the original
            // exception kept as the cause.
            throw new GeometryParseException(source + ": malformed JSON — " + e.getMessage(), e);
        }

        // Read before the key check so the error below can tell a file with no format_version
        // apart from one with a different layout; it is otherwise only copied into every
        // RawGeometry.
        String formatVersion = optString(root, "format_version", null);
        if (!root.has("minecraft:geometry")) {
            throw new GeometryParseException(source + ": no \"minecraft:geometry\" array"
                    + (formatVersion == null ? " (and no format_version either — is this a Blockbench Bedrock export?)"
                    : " — format_version " + formatVersion + " is not the 1.12.0-style layout"));
        }
        // The key check above only proves presence; array() still rejects a key whose value is an
        // object or primitive.
        JsonArray list = array(root, "minecraft:geometry", source);
        List<RawGeometry> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isJsonObject()) {
                throw new GeometryParseException(source + ": minecraft:geometry[" + i + "] is not an object");
            }
            out.add(geometry(list.get(i).getAsJsonObject(), formatVersion, source, i));
        }
        // Checked after the loop, so a successful call never returns an empty list.
        if (out.isEmpty()) {
            throw new GeometryParseException(source + ": minecraft:geometry is empty");
        }
        return out;
    }

    /** The file must carry exactly one geometry. */
    public static RawGeometry parseSingle(String json, String source) {
        List<RawGeometry> all = parse(json, source);
        // parse already guarantees at least one entry, so this fails only on two or more.
        if (all.size() != 1) {
            throw new GeometryParseException(source + ": expected exactly one geometry, found " + all.size()
                    + " — use parse(...) and pick by identifier");
        }
        return all.get(0);
    }

    /** Select one geometry by its {@code description.identifier}; lists the available identifiers on a miss. */
    public static RawGeometry byIdentifier(List<RawGeometry> all, String identifier) {
        // Linear search; when identifiers repeat, the first in list order wins. geometry()
        // guarantees every identifier is non-null.
        for (RawGeometry g : all) {
            if (g.identifier().equals(identifier)) {
                return g;
            }
        }
        // Collects every identifier, comma separated (e.g. "a, b"), for the miss message.
        StringBuilder known = new StringBuilder();
        for (RawGeometry g : all) {
            known.append(known.isEmpty() ? "" : ", ").append(g.identifier());
        }
        // The list itself carries no source, so the first geometry's source is borrowed, or "?"
        // when the list is empty.
        throw new GeometryParseException((all.isEmpty() ? "?" : all.get(0).source())
                + ": no geometry \"" + identifier + "\" — known: " + known);
    }

    /**
     * Builds one geometry: a "description" object with a non-blank identifier is required, texture
     * size defaults to 16x16, visible bounds default to zero, and "bones" may be absent.
     */
    private static RawGeometry geometry(JsonObject obj, String formatVersion, String source, int index) {
        String where = source + ": minecraft:geometry[" + index + "]";
        JsonObject desc = obj.has("description") && obj.get("description").isJsonObject()
                ? obj.getAsJsonObject("description") : null;
        if (desc == null) {
            throw new GeometryParseException(where + " has no \"description\" object");
        }
        String identifier = optString(desc, "identifier", null);
        if (identifier == null || identifier.isBlank()) {
            throw new GeometryParseException(where + ": description.identifier is missing");
        }
        // From here on errors are located by identifier instead of array index.
        String geoWhere = source + " [" + identifier + "]";

        // optInt rounds, so 63.6 becomes 64 and 0.4 becomes 0, which the positive check then
        // rejects.
        int texW = optInt(desc, "texture_width", 16, geoWhere);
        int texH = optInt(desc, "texture_height", 16, geoWhere);
        if (texW <= 0 || texH <= 0) {
            throw new GeometryParseException(geoWhere + ": texture_width/height must be positive, got "
                    + texW + "x" + texH);
        }
        if (texW > MAX_TEXTURE_SIZE || texH > MAX_TEXTURE_SIZE) {
            throw new GeometryParseException(geoWhere + ": texture_width/height must be at most "
                    + MAX_TEXTURE_SIZE + ", got " + texW + "x" + texH);
        }
        float boundsW = optFloat(desc, "visible_bounds_width", 0f, geoWhere);
        float boundsH = optFloat(desc, "visible_bounds_height", 0f, geoWhere);
        // When present, the offset must be exactly three finite numbers.
        float[] boundsOffset = desc.has("visible_bounds_offset")
                ? floats(desc.get("visible_bounds_offset"), 3, geoWhere + " visible_bounds_offset")
                : new float[] {0, 0, 0};

        List<RawGeometry.Bone> bones = new ArrayList<>();
        if (obj.has("bones")) {
            JsonArray raw = array(obj, "bones", geoWhere);
            // The size is checked before any bone is parsed, so an oversized array is rejected
            // without per-bone work.
            if (raw.size() > MAX_BONES) {
                throw new GeometryParseException(geoWhere + ": " + raw.size()
                        + " bones — the limit is " + MAX_BONES);
            }
            for (int i = 0; i < raw.size(); i++) {
                if (!raw.get(i).isJsonObject()) {
                    throw new GeometryParseException(geoWhere + ": bones[" + i + "] is not an object");
                }
                bones.add(bone(raw.get(i).getAsJsonObject(), geoWhere, i));
            }
        }

        return new RawGeometry(formatVersion, source, identifier, texW, texH,
                boundsW, boundsH, boundsOffset, List.copyOf(bones));
    }

    /**
     * Parses one bone: "name" is required and non-blank, pivot and rotation default to zero
     * vectors, mirror defaults to false and is handed down to every cube as the fallback for its
     * own mirror flag.
     */
    private static RawGeometry.Bone bone(JsonObject obj, String geoWhere, int index) {
        String name = optString(obj, "name", null);
        if (name == null || name.isBlank()) {
            throw new GeometryParseException(geoWhere + ": bones[" + index + "] has no \"name\"");
        }
        String where = geoWhere + " bone \"" + name + "\"";
        String parent = optString(obj, "parent", null);
        float[] pivot = obj.has("pivot") ? floats(obj.get("pivot"), 3, where + " pivot") : new float[] {0, 0, 0};
        float[] rotation = obj.has("rotation")
                ? floats(obj.get("rotation"), 3, where + " rotation") : new float[] {0, 0, 0};
        boolean mirror = optBoolean(obj, "mirror", false, where);
        // Float, not float: null means the bone sets no inflate of its own.
        Float inflate = obj.has("inflate") && !obj.get("inflate").isJsonNull()
                ? optFloat(obj, "inflate", 0f, where) : null;
        String binding = optString(obj, "binding", null);
        boolean neverRender = optBoolean(obj, "never_render", false, where);

        List<RawGeometry.Cube> cubes = new ArrayList<>();
        // A JSON null "cubes" counts as absent; any other value must be an array.
        if (obj.has("cubes") && !obj.get("cubes").isJsonNull()) {
            JsonArray raw = array(obj, "cubes", where);
            if (raw.size() > MAX_CUBES_PER_BONE) {
                throw new GeometryParseException(where + ": " + raw.size()
                        + " cubes — the limit is " + MAX_CUBES_PER_BONE);
            }
            for (int i = 0; i < raw.size(); i++) {
                if (!raw.get(i).isJsonObject()) {
                    throw new GeometryParseException(where + ": cubes[" + i + "] is not an object");
                }
                cubes.add(cube(raw.get(i).getAsJsonObject(), where, i, mirror));
            }
        }

        Map<String, float[]> locators = new LinkedHashMap<>();
        // Locators are optional; when present they must form an object whose keys are the locator
        // names.
        if (obj.has("locators") && !obj.get("locators").isJsonNull()) {
            if (!obj.get("locators").isJsonObject()) {
                throw new GeometryParseException(where + ": \"locators\" must be an object");
            }
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("locators").entrySet()) {
                // A locator is either a bare [x,y,z] or an object with an "offset" of that form.
                JsonElement v = e.getValue();
                // Both "tip": [0, 24, 0] and "tip": {"offset": [0, 24, 0]} give {0, 24, 0}; other
                // keys of the object form are ignored, and an object with no "offset" goes to
                // floats itself and is rejected as not an array.
                JsonElement offset = v.isJsonObject() && v.getAsJsonObject().has("offset")
                        ? v.getAsJsonObject().get("offset") : v;
                locators.put(e.getKey(), floats(offset, 3, where + " locator \"" + e.getKey() + "\""));
            }
        }

        // A JSON null "poly_mesh" counts as absent, leaving the bone with only cubes.
        RawGeometry.PolyMesh polyMesh = obj.has("poly_mesh") && !obj.get("poly_mesh").isJsonNull()
                ? polyMesh(obj.getAsJsonObject("poly_mesh"), where) : null;

        // List.copyOf and Map.copyOf hand the record unmodifiable collections.
        return new RawGeometry.Bone(name, parent, pivot, rotation, mirror, inflate, binding,
                neverRender, List.copyOf(cubes), Map.copyOf(locators), polyMesh);
    }

    /**
     * Parses one cube: origin and size are required, three finite numbers each; inflate and mirror
     * stay null unless the cube sets them, and rotation and pivot stay null when absent.
     */
    private static RawGeometry.Cube cube(JsonObject obj, String boneWhere, int index, boolean boneMirror) {
        String where = boneWhere + " cube[" + index + "]";
        if (!obj.has("origin")) {
            throw new GeometryParseException(where + ": no \"origin\"");
        }
        if (!obj.has("size")) {
            throw new GeometryParseException(where + ": no \"size\"");
        }
        float[] origin = floats(obj.get("origin"), 3, where + " origin");
        float[] size = floats(obj.get("size"), 3, where + " size");
        Float inflate = obj.has("inflate") && !obj.get("inflate").isJsonNull()
                ? optFloat(obj, "inflate", 0f, where) : null;
        Boolean mirror = obj.has("mirror") && !obj.get("mirror").isJsonNull()
                ? optBoolean(obj, "mirror", boneMirror, where) : null;
        float[] rotation = obj.has("rotation") ? floats(obj.get("rotation"), 3, where + " rotation") : null;
        float[] pivot = obj.has("pivot") ? floats(obj.get("pivot"), 3, where + " pivot") : null;
        // A pivot without a rotation is accepted; only the reverse is rejected.
        if (rotation != null && pivot == null) {
            // A rotated cube needs its own pivot.
            throw new GeometryParseException(where + ": has \"rotation\" but no \"pivot\"");
        }

        // Exactly one of boxUv and faceUv ends up non-null: an absent or null "uv" gives box UV at
        // [0, 0], an array gives box UV at that point, and an object gives a per-face map.
        float[] boxUv = null;
        Map<String, RawGeometry.FaceUv> faceUv = null;
        JsonElement uv = obj.get("uv");
        if (uv == null || uv.isJsonNull()) {
            boxUv = new float[] {0, 0}; // default box uv
        } else if (uv.isJsonArray()) {
            boxUv = floats(uv, 2, where + " uv");
        } else if (uv.isJsonObject()) {
            Map<String, RawGeometry.FaceUv> faces = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : uv.getAsJsonObject().entrySet()) {
                String face = e.getKey();
                // Face names go through the baker's own check, so the parser and baker agree on
                // which keys are valid; faces left out of the object are simply absent from the
                // map.
                if (!GeometryBaker.isFaceName(face)) {
                    throw new GeometryParseException(where + ": unknown face \"" + face
                            + "\" in per-face uv (expected north/south/east/west/up/down)");
                }
                if (!e.getValue().isJsonObject()) {
                    throw new GeometryParseException(where + ": uv." + face
                            + " must be an object with \"uv\" and \"uv_size\"");
                }
                JsonObject fo = e.getValue().getAsJsonObject();
                // Each face's "uv" is required, while "uv_size" falls back to [0, 0].
                float[] fuv = floats(fo.get("uv"), 2, where + " uv." + face + ".uv");
                float[] fsize = fo.has("uv_size")
                        ? floats(fo.get("uv_size"), 2, where + " uv." + face + ".uv_size") : new float[] {0, 0};
                faces.put(face, new RawGeometry.FaceUv(fuv, fsize));
            }
            faceUv = Map.copyOf(faces);
        } else {
            throw new GeometryParseException(where + ": \"uv\" must be [u,v] or a per-face object");
        }

        return new RawGeometry.Cube(origin, size, inflate, mirror, rotation, pivot, boxUv, faceUv);
    }

    /**
     * Parses a free-form mesh: "positions", "normals" and "uvs" are required arrays of fixed-width
     * vectors, "polys" is required, "normalized_uvs" defaults to false and "skin" is optional.
     */
    private static RawGeometry.PolyMesh polyMesh(JsonObject obj, String where) {
        String pw = where + " poly_mesh";
        boolean normalized = optBoolean(obj, "normalized_uvs", false, pw);
        float[][] positions = vectors(obj, "positions", 3, pw);
        float[][] normals = vectors(obj, "normals", 3, pw);
        float[][] uvs = vectors(obj, "uvs", 2, pw);

        // polys: either the shorthand "tri_list" / "quad_list" (vertices 0..n in order, normals and uvs
        // by the same index) or an array of polygons, each an array of 3 or 4 [position, normal, uv] triples.
        JsonElement polysEl = obj.get("polys");
        if (polysEl == null || polysEl.isJsonNull()) {
            throw new GeometryParseException(pw + ": no \"polys\"");
        }
        int[][][] polys;
        // Shorthand expansion: with quad_list and 8 positions there are two polys, and corner 2 of
        // poly 1 uses index 6 for its position, its normal and its uv alike.
        if (polysEl.isJsonPrimitive()) {
            String mode = polysEl.getAsString();
            int corners = switch (mode) {
                case "tri_list" -> 3;
                case "quad_list" -> 4;
                default -> throw new GeometryParseException(pw + ": polys \"" + mode
                        + "\" is neither an array nor tri_list/quad_list");
            };
            // For example, tri_list with 7 positions fails because 7 % 3 = 1.
            if (positions.length % corners != 0) {
                throw new GeometryParseException(pw + ": " + mode + " needs a multiple of " + corners
                        + " positions, got " + positions.length);
            }
            // Each poly gets "corners" entries of three ints: position, normal and uv index.
            polys = new int[positions.length / corners][corners][3];
            int v = 0;
            for (int p = 0; p < polys.length; p++) {
                for (int c = 0; c < corners; c++, v++) {
                    polys[p][c][0] = v;
                    polys[p][c][1] = v;
                    polys[p][c][2] = v;
                }
            }
        } else if (polysEl.isJsonArray()) {
            JsonArray arr = polysEl.getAsJsonArray();
            polys = new int[arr.size()][][];
            for (int p = 0; p < arr.size(); p++) {
                if (!arr.get(p).isJsonArray()) {
                    throw new GeometryParseException(pw + ": polys[" + p + "] is not an array");
                }
                JsonArray poly = arr.get(p).getAsJsonArray();
                if (poly.size() != 3 && poly.size() != 4) {
                    throw new GeometryParseException(pw + ": polys[" + p + "] has " + poly.size()
                            + " corners (only triangles and quads are supported)");
                }
                polys[p] = new int[poly.size()][];
                for (int c = 0; c < poly.size(); c++) {
                    // Indices are read as numbers and truncated toward zero by the cast, so 2.9
                    // becomes 2; each index is then range-checked against its own array.
                    float[] idx = floats(poly.get(c), 3, pw + " polys[" + p + "][" + c + "]");
                    polys[p][c] = new int[] {(int) idx[0], (int) idx[1], (int) idx[2]};
                    check(polys[p][c][0], positions.length, "position", pw, p, c);
                    check(polys[p][c][1], normals.length, "normal", pw, p, c);
                    check(polys[p][c][2], uvs.length, "uv", pw, p, c);
                }
            }
        } else {
            throw new GeometryParseException(pw + ": \"polys\" must be an array or a string");
        }

        String[] skin = null;
        JsonElement skinEl = obj.get("skin");
        if (skinEl != null && !skinEl.isJsonNull()) {
            // The skin must have exactly one entry per position, the same length as the positions
            // array.
            if (!skinEl.isJsonArray() || skinEl.getAsJsonArray().size() != positions.length) {
                throw new GeometryParseException(pw + ": \"skin\" must list one bone name per position ("
                        + positions.length + ")");
            }
            JsonArray arr = skinEl.getAsJsonArray();
            skin = new String[arr.size()];
            for (int i = 0; i < skin.length; i++) {
                JsonElement el = arr.get(i);
                // A JSON null entry leaves that vertex unbound; any other primitive is taken as
                // text, so 5 becomes "5".
                skin[i] = el == null || el.isJsonNull() ? null : el.getAsString();
            }
        }

        return new RawGeometry.PolyMesh(normalized, positions, normals, uvs, polys, skin);
    }

    /**
     * Rejects an index outside 0..len-1 and names the poly, corner and kind (position, normal or
     * uv) in the message.
     */
    private static void check(int idx, int len, String kind, String pw, int p, int c) {
        if (idx < 0 || idx >= len) {
            throw new GeometryParseException(pw + ": polys[" + p + "][" + c + "] " + kind + " index "
                    + idx + " out of range (0.." + (len - 1) + ")");
        }
    }

    /**
     * Reads a required array of vectors, each exactly "width" finite numbers; an empty array is
     * accepted and gives a zero-length result.
     */
    private static float[][] vectors(JsonObject obj, String key, int width, String where) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) {
            throw new GeometryParseException(where + ": no \"" + key + "\"");
        }
        if (!el.isJsonArray()) {
            throw new GeometryParseException(where + ": \"" + key + "\" must be an array");
        }
        JsonArray arr = el.getAsJsonArray();
        float[][] out = new float[arr.size()][];
        for (int i = 0; i < arr.size(); i++) {
            out[i] = floats(arr.get(i), width, where + " " + key + "[" + i + "]");
        }
        return out;
    }

    /**
     * A missing key and a non-array value produce the same message.
     */
    private static JsonArray array(JsonObject obj, String key, String where) {
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonArray()) {
            throw new GeometryParseException(where + ": \"" + key + "\" must be an array");
        }
        return el.getAsJsonArray();
    }

    /**
     * Requires an array of exactly n elements, each a JSON number that stays finite once narrowed
     * to float; 1e39 is out of float range, narrows to infinity and is rejected, while JSON null
     * or a string element fails the number check.
     */
    private static float[] floats(JsonElement el, int n, String where) {
        if (el == null || !el.isJsonArray()) {
            throw new GeometryParseException(where + ": expected an array of " + n + " numbers");
        }
        JsonArray arr = el.getAsJsonArray();
        if (arr.size() != n) {
            throw new GeometryParseException(where + ": expected " + n + " numbers, got " + arr.size());
        }
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            JsonElement v = arr.get(i);
            if (!v.isJsonPrimitive() || !((JsonPrimitive) v).isNumber()) {
                throw new GeometryParseException(where + "[" + i + "]: expected a number, got " + v);
            }
            out[i] = v.getAsFloat();
            if (!Float.isFinite(out[i])) {
                throw new GeometryParseException(where + "[" + i + "]: not a finite number");
            }
        }
        return out;
    }

    /**
     * Absent keys and object, array or null values all yield the fallback; numbers and booleans
     * are returned as their text, so "name": 5 gives "5".
     */
    private static String optString(JsonObject obj, String key, String fallback) {
        JsonElement el = obj.get(key);
        return el == null || !el.isJsonPrimitive() ? fallback : el.getAsString();
    }

    /**
     * Math.round rounds half up: 15.5 gives 16, 2.5 gives 3; the int fallback passes through float
     * unchanged for small values such as 16.
     */
    private static int optInt(JsonObject obj, String key, int fallback, String where) {
        return Math.round(optFloat(obj, key, fallback, where));
    }

    /**
     * An absent key or JSON null gives the fallback; a quoted number such as "3" is rejected
     * because only JSON numbers pass the check.
     */
    private static float optFloat(JsonObject obj, String key, float fallback, String where) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) {
            return fallback;
        }
        if (!el.isJsonPrimitive() || !((JsonPrimitive) el).isNumber()) {
            throw new GeometryParseException(where + ": \"" + key + "\" must be a number, got " + el);
        }
        float v = el.getAsFloat();
        if (!Float.isFinite(v)) {
            throw new GeometryParseException(where + ": \"" + key + "\" is not a finite number");
        }
        return v;
    }

    /**
     * An absent key or JSON null gives the fallback; objects and arrays are rejected, while other
     * primitives go through Gson's getAsBoolean, so a string "true" reads as true.
     */
    private static boolean optBoolean(JsonObject obj, String key, boolean fallback, String where) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) {
            return fallback;
        }
        if (!el.isJsonPrimitive()) {
            throw new GeometryParseException(where + ": \"" + key + "\" must be a boolean");
        }
        return el.getAsBoolean();
    }
}
