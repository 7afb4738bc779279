/*
 * Exports a ModelPart tree as JSON. walk flattens the tree into nodes with parent indices.
 * geometry writes rest poses and face data for drawable parts and their ancestors. geometryIndex
 * gives the same node-to-output mapping, so transforms captured with trs line up with those
 * entries. track and int16 pack floats as Base64 16-bit fixed point at scale Q, while floats32 and
 * bits pack raw floats and flags. Private ModelPart fields are read by reflection through field.
 */
package dev.dorlavio.client.devtools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/**
 * Serialization helpers for exporting model geometry and animation tracks as JSON.
 */
public final class ModelJson {

    public static final String[] BODY_PARTS = {
        "root", "head", "body", "right_arm", "left_arm", "right_leg", "left_leg"
    };

    /**
     * A value v is stored as round(v * 4096), so 1.0 becomes 4096 and 16-bit codes cover about ±8.
     */
    public static final float Q = 4096f;

    /**
     * Looked up at class load; if field throws here, class initialization fails.
     */
    private static final Field CHILDREN = field(ModelPart.class, "children");

    private ModelJson() {}

    /**
     * One part in walk order. {@code parent} indexes the same list, or is -1 for the root.
     */
    public record PartNode(ModelPart part, String name, String path, int parent) {}

    /**
     * Preorder walk: a parent is added before its children, so every parent index is smaller than
     * its children's. geometry's backward pass relies on this.
     */
    public static List<PartNode> walk(ModelPart root) {
        List<PartNode> out = new ArrayList<>();
        walk(root, "root", "", -1, out);
        return out;
    }

    private static void walk(ModelPart part, String name, String parentPath, int parent,
                             List<PartNode> out) {
        String path = parentPath.isEmpty() ? name : parentPath + "/" + name;
        // The index is taken before the add, so children get this node's position as their parent.
        int index = out.size();
        out.add(new PartNode(part, name, path, parent));
        Map<String, ModelPart> children;
        try {
            // Children are visited in the map's iteration order, which fixes every node and output
            // index.
            children = (Map<String, ModelPart>) CHILDREN.get(part);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, ModelPart> child : children.entrySet()) {
            walk(child.getValue(), child.getKey(), path, index, out);
        }
    }

    /**
     * The geometry every frame of a clip shares.
     *
     * <p>Only the parts that actually draw something are kept, and an ancestor is
     * kept whenever any descendant is. Positions are converted out of Minecraft's
     * unit (1/16 of a block).
     */
    public static JsonArray geometry(List<PartNode> nodes) {
        boolean[] keep = new boolean[nodes.size()];
        // Going from last to first sees each child before its parent, so a kept child marks its
        // parent in time and keeping spreads up to the root.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            PartNode n = nodes.get(i);
            if (!n.part().isEmpty()) keep[i] = true;
            if (keep[i] && n.parent() >= 0) keep[n.parent()] = true;
        }
        int[] remap = new int[nodes.size()];
        JsonArray parts = new JsonArray();
        for (int i = 0; i < nodes.size(); i++) {
            if (!keep[i]) { remap[i] = -1; continue; }
            remap[i] = parts.size();
            PartNode n = nodes.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("name", n.name());
            o.addProperty("path", n.path());
            // Parents precede children and are kept whenever a child is, so remap[parent] is
            // already set and not -1.
            o.addProperty("parent", n.parent() < 0 ? -1 : remap[n.parent()]);
            PartPose rest = n.part().getInitialPose();
            // Translation is divided by 16 into blocks; rotations and scales pass through.
            o.add("rest", floats(
                rest.x() / 16f, rest.y() / 16f, rest.z() / 16f,
                rest.xRot(), rest.yRot(), rest.zRot(),
                rest.xScale(), rest.yScale(), rest.zScale()));

            JsonArray quads = new JsonArray();
            JsonArray normals = new JsonArray();
            for (ModelPart.Cube cube : cubes(n.part())) {
                for (ModelPart.Polygon polygon : cube.polygons) {
                    ModelPart.Vertex[] v = polygon.vertices();
                    // Always four vertices per face; shorter faces repeat the last one.
                    for (int k = 0; k < 4; k++) {
                        ModelPart.Vertex vertex = v[Math.min(k, v.length - 1)];
                        // Each vertex writes five numbers (x, y, z in blocks, then u, v), so every
                        // face adds 20 to quads and three to normals.
                        quads.add(round(vertex.x() / 16f));
                        quads.add(round(vertex.y() / 16f));
                        quads.add(round(vertex.z() / 16f));
                        quads.add(round(vertex.u()));
                        quads.add(round(vertex.v()));
                    }
                    normals.add(round(polygon.normal().x()));
                    normals.add(round(polygon.normal().y()));
                    normals.add(round(polygon.normal().z()));
                }
            }
            o.add("quads", quads);
            o.add("normals", normals);
            parts.add(o);
        }
        return parts;
    }

    /**
     * Original node index to geometry-array index, with {@code -1} for dropped parts.
     * Uses the same keep rule as {@link #geometry}.
     */
    public static int[] geometryIndex(List<PartNode> nodes) {
        // Must stay in step with geometry's keep rule so indices match its output.
        boolean[] keep = new boolean[nodes.size()];
        for (int i = nodes.size() - 1; i >= 0; i--) {
            PartNode n = nodes.get(i);
            if (!n.part().isEmpty()) keep[i] = true;
            if (keep[i] && n.parent() >= 0) keep[n.parent()] = true;
        }
        int[] remap = new int[nodes.size()];
        int next = 0;
        for (int i = 0; i < nodes.size(); i++) {
            // next++ counts kept nodes the way parts.size() does in geometry.
            remap[i] = keep[i] ? next++ : -1;
        }
        return remap;
    }

    /**
     * Writes a part's current transform as nine floats starting at {@code index}.
     * Translation is out of Minecraft's 1/16-block unit, matching {@link #geometry}.
     */
    public static void trs(ModelPart part, float[] out, int index) {
        // Reads the live pose fields, not the initial pose; out needs at least index + 9 slots.
        out[index]     = part.x / 16f;
        out[index + 1] = part.y / 16f;
        out[index + 2] = part.z / 16f;
        out[index + 3] = part.xRot;
        out[index + 4] = part.yRot;
        out[index + 5] = part.zRot;
        out[index + 6] = part.xScale;
        out[index + 7] = part.yScale;
        out[index + 8] = part.zScale;
    }

    private static List<ModelPart.Cube> cubes(ModelPart part) {
        try {
            Field cubes = field(ModelPart.class, "cubes");
            return (List<ModelPart.Cube>) cubes.get(part);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One quantized track.
     *
     * <p>Channels that never move are stated once in {@code const} as index/value
     * pairs and excluded from {@code data}, which holds the varying channels only,
     * frame by frame, as little-endian 16-bit fixed point.
     */
    public static JsonObject track(float[] data, int frames, int stride) {
        JsonObject o = new JsonObject();
        o.addProperty("frames", frames);
        o.addProperty("stride", stride);
        o.addProperty("q", Q);

        boolean[] constant = new boolean[stride];
        JsonArray consts = new JsonArray();
        int varying = 0;
        // A channel is constant when every frame lies within half a quantum (0.5/4096) of frame 0.
        // data[c] is read even when frames is 0, so data needs at least stride values.
        for (int c = 0; c < stride; c++) {
            float first = data[c];
            boolean same = true;
            for (int f = 1; f < frames && same; f++) {
                same = Math.abs(data[f * stride + c] - first) < 0.5f / Q;
            }
            constant[c] = same;
            if (same) {
                consts.add(c);
                // The constant value is kept as a float rounded to four decimals, not quantized.
                consts.add(round(first));
            } else {
                varying++;
            }
        }
        o.add("const", consts);

        // Two bytes per varying channel per frame; 10 frames with 3 varying channels give 60
        // bytes.
        ByteBuffer buf = ByteBuffer.allocate(frames * varying * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < stride; c++) {
                if (constant[c]) continue;
                // Samples are written frame by frame, with channels in ascending order and
                // constant channels skipped.
                buf.putShort(q(data[f * stride + c]));
            }
        }
        o.addProperty("data", Base64.getEncoder().encodeToString(buf.array()));
        return o;
    }

    public static String int16(float[] data) {
        ByteBuffer buf = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Packs the whole array with no constant split.
        for (float v : data) buf.putShort(q(v));
        return Base64.getEncoder().encodeToString(buf.array());
    }

    public static String floats32(float[] data) {
        ByteBuffer buf = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Writes raw 32-bit little-endian floats.
        for (float v : data) buf.putFloat(v);
        return Base64.getEncoder().encodeToString(buf.array());
    }

    public static String bits(boolean[] flags) {
        // Bit i goes to byte i/8 at position i%8, lowest bit first. For example, 10 flags give 2
        // bytes, and flag 9 sets bit 1 of byte 1.
        byte[] bytes = new byte[(flags.length + 7) / 8];
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) bytes[i >> 3] |= (byte) (1 << (i & 7));
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Quantizes to signed 16-bit fixed point, saturating rather than wrapping
     * when the value is out of range.
     */
    public static short q(float v) {
        // For example, 1.5 gives 6144, while 10 gives 40960 and saturates to 32767. NaN fails both
        // comparisons and rounds to 0.
        float s = v * Q;
        if (s > Short.MAX_VALUE) return Short.MAX_VALUE;
        if (s < Short.MIN_VALUE) return Short.MIN_VALUE;
        return (short) Math.round(s);
    }

    public static com.google.gson.JsonArray floats(float... values) {
        com.google.gson.JsonArray a = new com.google.gson.JsonArray();
        // Each value is rounded to four decimals.
        for (float v : values) a.add(round(v));
        return a;
    }

    public static float round(float v) {
        // Locale.ROOT keeps the decimal point a dot so parseFloat accepts it under any default
        // locale; 0.123456 becomes 0.1235.
        return Float.parseFloat(String.format(Locale.ROOT, "%.4f", v));
    }

    public static Field field(Class<?> type, String name) {
        // Searches the class and then its superclasses for a declared field of any visibility. It
        // throws IllegalStateException if no class in the chain declares it.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {}
        }
        throw new IllegalStateException("no field " + name + " on " + type.getName());
    }
}
