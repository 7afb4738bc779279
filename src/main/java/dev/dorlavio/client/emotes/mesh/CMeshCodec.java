/*
 * Turns a mesh into the canonical JSON text and back, using Gson to parse and a hand-built
 * StringBuilder to write. Reading goes from the parsed root through small field helpers, which
 * reject a missing or wrongly typed member, into flat arrays. Those arrays are handed to CMesh.of,
 * whose constructor runs the structural checks, and any failure there is rewrapped with the source
 * name. Writing walks the mesh's accessors in a fixed order and formats every float through
 * number, so the same mesh always yields the same characters.
 */
package dev.dorlavio.client.emotes.mesh;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the versioned {@code .cmesh} document.
 *
 * <p>{@link #write} takes one in-memory {@link CMesh} to the same characters every time: a fixed
 * field order, one number layout per array, floats rounded to six decimals with trailing zeros
 * stripped.
 *
 * <p>Reading checks the format version, the rig, and the {@code weights.per_vertex} and
 * {@code faces.size} descriptors, refusing any other value, then runs the full
 * {@link CMesh#validate} pass. Unknown top-level fields are ignored. Errors carry the
 * {@code source} name.
 */
public final class CMeshCodec {

    /**
     * Holds only static methods; no instance is ever made.
     */
    private CMeshCodec() {
    }

    /**
     * Parses one document, checking scalars ({@code format_version}, {@code rig},
     * {@code per_vertex}, {@code size}) and finishing with the full {@link CMesh#validate}
     * invariant pass.
     *
     * @param json   the document text.
     * @param source a name for error messages.
     * @throws IllegalArgumentException naming the violation and the source.
     */
    public static CMesh read(String json, String source) {
        JsonObject root;
        try {
            // A syntax error from the parser and a non-object root from getAsJsonObject both throw
            // RuntimeException subclasses, so this one catch turns either into the source-tagged
            // error.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(source + ": not a cmesh document — " + e.getMessage(), e);
        }

        // The version is checked first, so a document in another format version fails on its
        // version rather than on whichever field it lacks.
        int version = intField(root, "format_version", source);
        if (version != CMesh.FORMAT_VERSION) {
            throw new IllegalArgumentException(source + ": format_version " + version
                    + ", expected " + CMesh.FORMAT_VERSION);
        }
        String rig = stringField(root, "rig", source);
        if (!CMesh.RIG_ID.equals(rig)) {
            throw new IllegalArgumentException(source + ": rig \"" + rig
                    + "\", expected \"" + CMesh.RIG_ID + "\"");
        }
        String variant = stringField(root, "variant", source);
        JsonObject texture = object(root, "texture", source);
        int width = intField(texture, "width", source);
        int height = intField(texture, "height", source);

        // Lengths are not compared here; the CMesh constructor derives the vertex count from
        // positions.length / 3 and checks the other arrays against it.
        float[] positions = floats(root, "vertices", source);
        float[] normals = floats(root, "normals", source);
        float[] uvs = floats(root, "uvs", source);

        JsonObject weights = object(root, "weights", source);
        int perVertex = intField(weights, "per_vertex", source);
        if (perVertex != CMesh.WEIGHTS_PER_VERTEX) {
            throw new IllegalArgumentException(source + ": weights.per_vertex " + perVertex
                    + ", expected " + CMesh.WEIGHTS_PER_VERTEX);
        }
        int[] bones = ints(weights, "bones", source);
        float[] values = floats(weights, "values", source);

        JsonObject faces = object(root, "faces", source);
        int faceSize = intField(faces, "size", source);
        if (faceSize != CMesh.FACE_SIZE) {
            throw new IllegalArgumentException(source + ": faces.size " + faceSize
                    + ", expected " + CMesh.FACE_SIZE);
        }
        int[] indices = ints(faces, "indices", source);

        // Layers are kept in document order, because validation needs each one to start where the
        // previous one ended.
        List<CMesh.Layer> layers = new ArrayList<>();
        JsonArray layerArray = array(root, "layers", source);
        for (int i = 0; i < layerArray.size(); i++) {
            JsonObject l = layerArray.get(i).getAsJsonObject();
            layers.add(new CMesh.Layer(stringField(l, "name", source),
                    intField(l, "first", source), intField(l, "count", source)));
        }

        // Constructor messages already begin with "cmesh: ", so a bad weight sum from file a.cmesh
        // reads "a.cmesh: cmesh: weights on vertex 3 sum to 0.9".
        try {
            return CMesh.of(variant, width, height,
                    positions, normals, uvs, bones, values, indices, layers);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(source + ": " + e.getMessage(), e);
        }
    }

    /**
     * Serializes to the canonical form described on the class.
     */
    public static String write(CMesh mesh) {
        // The buffer is presized to cut down early regrowth; StringBuilder still grows past this
        // for larger meshes.
        StringBuilder sb = new StringBuilder(256 * 1024);
        sb.append("{\n");
        sb.append("  \"format_version\": ").append(CMesh.FORMAT_VERSION).append(",\n");
        sb.append("  \"rig\": \"").append(CMesh.RIG_ID).append("\",\n");
        sb.append("  \"variant\": \"").append(mesh.variant()).append("\",\n");
        sb.append("  \"texture\": { \"width\": ").append(mesh.textureWidth())
                .append(", \"height\": ").append(mesh.textureHeight()).append(" },\n");
        // Both counts are written out but never read back; read derives them from the array
        // lengths.
        sb.append("  \"vertex_count\": ").append(mesh.vertexCount()).append(",\n");
        sb.append("  \"face_count\": ").append(mesh.faceCount()).append(",\n");

        floatArray(sb, "vertices", mesh.positions(), 3);
        floatArray(sb, "normals", mesh.normals(), 3);
        floatArray(sb, "uvs", mesh.uvs(), 2);

        sb.append("  \"weights\": {\n");
        sb.append("    \"per_vertex\": ").append(CMesh.WEIGHTS_PER_VERTEX).append(",\n");
        // Stride 4 puts each vertex's four bone slots on one line, and indent 4 nests the array
        // inside the weights object.
        intArray(sb, "bones", mesh.boneIndices(), 4, 4);
        // No trailing comma, since values is the last member before the weights object's closing
        // brace; the same holds for indices below.
        floatArray(sb, "values", mesh.boneWeights(), 4, 4, false);
        sb.append("  },\n");

        sb.append("  \"faces\": {\n");
        sb.append("    \"size\": ").append(CMesh.FACE_SIZE).append(",\n");
        intArray(sb, "indices", mesh.indices(), 4, 4, false);
        sb.append("  },\n");

        sb.append("  \"layers\": [\n");
        List<CMesh.Layer> layers = mesh.layers();
        for (int i = 0; i < layers.size(); i++) {
            CMesh.Layer l = layers.get(i);
            sb.append("    { \"name\": \"").append(l.name())
                    .append("\", \"first\": ").append(l.firstFace())
                    .append(", \"count\": ").append(l.faceCount()).append(" }")
                    .append(i + 1 < layers.size() ? "," : "").append('\n');
        }
        sb.append("  ]\n}\n");
        return sb.toString();
    }

    // --- writing ---

    private static void floatArray(StringBuilder sb, String name, float[] data, int stride) {
        // Top-level arrays sit at indent 2 and are always followed by another field, so they take
        // a trailing comma.
        floatArray(sb, name, data, stride, 2, true);
    }

    private static void floatArray(StringBuilder sb, String name, float[] data, int stride,
                                   int indent, boolean comma) {
        String pad = " ".repeat(indent);
        sb.append(pad).append('"').append(name).append("\": [");
        for (int i = 0; i < data.length; i++) {
            // Each stride-sized group starts a new line, and the comma follows the element; with
            // stride 3, the data 1, 2, 3, 4, 5, 6 prints as the lines "1, 2, 3," and "4, 5, 6".
            if (i % stride == 0) sb.append('\n').append(pad).append("  ");
            else sb.append(' ');
            sb.append(number(data[i]));
            if (i + 1 < data.length) sb.append(',');
        }
        sb.append('\n').append(pad).append(']').append(comma ? "," : "").append('\n');
    }

    private static void intArray(StringBuilder sb, String name, int[] data, int stride, int indent) {
        intArray(sb, name, data, stride, indent, true);
    }

    private static void intArray(StringBuilder sb, String name, int[] data, int stride,
                                 int indent, boolean comma) {
        String pad = " ".repeat(indent);
        sb.append(pad).append('"').append(name).append("\": [");
        for (int i = 0; i < data.length; i++) {
            if (i % stride == 0) sb.append('\n').append(pad).append("  ");
            else sb.append(' ');
            sb.append(data[i]);
            if (i + 1 < data.length) sb.append(',');
        }
        sb.append('\n').append(pad).append(']').append(comma ? "," : "").append('\n');
    }

    /**
     * Six fixed decimals, trailing zeros stripped; values below half a micro-unit become
     * {@code 0} outright rather than {@code 0.000000} or a signed zero.
     */
    static String number(float value) {
        // The equality is also true for -0.0f, so a negative zero never prints as "-0".
        if (value == 0.0f) return "0";
        // Multiplying in double keeps float rounding error out of the sixth decimal; for example
        // 0.005f is 0.0049999998… as a double, which scales to 4999.9998 and rounds to 5000.
        long scaled = Math.round((double) value * 1_000_000d); // sign included
        // Magnitudes below half a millionth, such as -0.0000004, round to zero here and print as
        // "0" rather than with a sign.
        if (scaled == 0) return "0";
        boolean negative = scaled < 0;
        long abs = Math.abs(scaled);
        long whole = abs / 1_000_000L;
        long frac = abs % 1_000_000L;

        StringBuilder sb = new StringBuilder(16);
        if (negative) sb.append('-');
        sb.append(whole);
        if (frac != 0) {
            // Adding one million and dropping the leading digit pads frac to six digits: frac 5000
            // becomes "1005000", then "005000", and after zero-stripping the result is "0.005".
            String f = Long.toString(frac + 1_000_000L).substring(1);
            int end = f.length();
            while (end > 0 && f.charAt(end - 1) == '0') end--;
            sb.append('.').append(f.substring(0, end));
        }
        return sb.toString();
    }

    // --- reading ---

    private static JsonObject object(JsonObject parent, String name, String source) {
        // An explicit JSON null or a member of the wrong type is reported the same way as a member
        // that is absent.
        if (parent.has(name) && parent.get(name).isJsonObject()) {
            return parent.getAsJsonObject(name);
        }
        throw new IllegalArgumentException(source + ": missing object \"" + name + "\"");
    }

    private static JsonArray array(JsonObject parent, String name, String source) {
        if (parent.has(name) && parent.get(name).isJsonArray()) {
            return parent.getAsJsonArray(name);
        }
        throw new IllegalArgumentException(source + ": missing array \"" + name + "\"");
    }

    private static int intField(JsonObject parent, String name, String source) {
        // Any primitive is accepted, including strings and booleans, and Gson's getAsInt does the
        // conversion.
        if (parent.has(name) && parent.get(name).isJsonPrimitive()) {
            return parent.get(name).getAsInt();
        }
        throw new IllegalArgumentException(source + ": missing number \"" + name + "\"");
    }

    private static String stringField(JsonObject parent, String name, String source) {
        // A numeric or boolean primitive is returned as its text, so "rig": 5 reads as "5" and
        // then fails the rig comparison.
        if (parent.has(name) && parent.get(name).isJsonPrimitive()) {
            return parent.get(name).getAsString();
        }
        throw new IllegalArgumentException(source + ": missing string \"" + name + "\"");
    }

    private static float[] floats(JsonObject parent, String name, String source) {
        JsonArray a = array(parent, name, source);
        float[] out = new float[a.size()];
        // Each element is converted by Gson's getAsFloat; whether the values are finite is left to
        // CMesh.validate.
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    private static int[] ints(JsonObject parent, String name, String source) {
        JsonArray a = array(parent, name, source);
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsInt();
        return out;
    }
}
