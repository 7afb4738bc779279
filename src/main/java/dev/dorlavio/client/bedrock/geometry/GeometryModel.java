package dev.dorlavio.client.bedrock.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A built Bedrock model: the bones of one {@link RawGeometry}, parents before children, each
 * with its baked mesh and its own live {@link BonePose}. {@link #of} makes a fresh model every
 * call, so two players never pose the same bones.
 *
 * <p>Building checks the hierarchy: an unknown parent, a parent cycle or a skin naming an
 * unknown bone is a {@link GeometryParseException} naming the source and the bone.
 */
public final class GeometryModel {

    private final String source;
    private final int textureHeight;
    private final GeometryBone[] order;
    /** Unmodifiable view of {@link #order}; index i is bone i everywhere (pose buffers, groups). */
    private final List<GeometryBone> bones;
    private final int quadCount;

    private GeometryModel(String source, int textureHeight, GeometryBone[] order) {
        this.source = source;
        this.textureHeight = textureHeight;
        this.order = order;
        this.bones = Collections.unmodifiableList(Arrays.asList(order));
        // The total is computed once. The bone list and the meshes are final for the model's life.
        int quads = 0;
        for (GeometryBone bone : order) {
            quads += bone.mesh().quadCount();
        }
        this.quadCount = quads;
    }

    /** Parses a file holding exactly one geometry and builds it. */
    public static GeometryModel load(String json, String source) {
        return of(BedrockGeometryParser.parseSingle(json, source));
    }

    /** Parses a file and builds the geometry whose {@code description.identifier} is {@code identifier}. */
    public static GeometryModel load(String json, String source, String identifier) {
        return of(BedrockGeometryParser.byIdentifier(BedrockGeometryParser.parse(json, source), identifier));
    }

    /**
     * Builds a fresh model: bones ordered parents first (otherwise in file order), meshes baked,
     * skins bound, transforms at rest.
     */
    public static GeometryModel of(RawGeometry geometry) {
        String where = geometry.source() + " [" + geometry.identifier() + "]";
        List<RawGeometry.Bone> raw = geometry.bones();
        // A name may repeat; lookups (parent, skin, find) take the first bone of that name.
        Map<String, Integer> byName = new HashMap<>();
        for (int i = 0; i < raw.size(); i++) {
            // putIfAbsent keeps the lowest file index, so a repeated name resolves to its first
            // bone.
            byName.putIfAbsent(raw.get(i).name(), i);
        }
        int[] parentOf = new int[raw.size()];
        for (int i = 0; i < raw.size(); i++) {
            String parent = raw.get(i).parent();
            if (parent == null) {
                // -1 marks a root and ends every upward walk below.
                parentOf[i] = -1;
                continue;
            }
            Integer p = byName.get(parent);
            if (p == null) {
                throw new GeometryParseException(where + ": bone \"" + raw.get(i).name()
                        + "\" has unknown parent \"" + parent + "\"");
            }
            parentOf[i] = p;
        }

        // Depth-first from each bone in file order: a parent is placed before its first child.
        int[] state = new int[raw.size()]; // 0 unvisited, 1 on the current path, 2 placed
        List<Integer> sorted = new ArrayList<>(raw.size());
        for (int i = 0; i < raw.size(); i++) {
            if (state[i] == 2) {
                continue;
            }
            // Walk up to the first ancestor not yet placed, then place the chain top-down.
            List<Integer> chain = new ArrayList<>();
            // The walk stops at a root or at an already placed ancestor. Meeting a bone still
            // marked 1 means it is already in this chain, so the parents loop. For example, with a
            // -> b -> a, starting at a marks a and b, then meets a again.
            for (int b = i; b >= 0 && state[b] != 2; b = parentOf[b]) {
                if (state[b] == 1) {
                    throw new GeometryParseException(where + ": bone \"" + raw.get(b).name()
                            + "\" is its own ancestor (parent cycle: " + cycle(raw, parentOf, b) + ")");
                }
                state[b] = 1;
                chain.add(b);
            }
            // The chain was collected child first. Reversing it puts the topmost unplaced ancestor
            // first, so each parent precedes its children.
            for (int c = chain.size() - 1; c >= 0; c--) {
                state[chain.get(c)] = 2;
                sorted.add(chain.get(c));
            }
        }

        GeometryBone[] built = new GeometryBone[raw.size()];
        GeometryBone[] order = new GeometryBone[raw.size()];
        // Every bone appears in sorted exactly once. built is indexed by file position and order
        // by sorted position. A parent is always built before its child reads built[parentOf[i]].
        for (int k = 0; k < sorted.size(); k++) {
            int i = sorted.get(k);
            RawGeometry.Bone b = raw.get(i);
            Map<String, Vector3fc> locators = new LinkedHashMap<>();
            for (Map.Entry<String, float[]> e : b.locators().entrySet()) {
                float[] at = e.getValue();
                // Locator y flips like a position, matching the pivot.
                locators.put(e.getKey(), new Vector3f(at[0], (float) GeometryConvention.posY(at[1]), at[2]));
            }
            built[i] = new GeometryBone(b.name(), parentOf[i] < 0 ? null : built[parentOf[i]],
                    GeometryBaker.bake(geometry, b), b.neverRender(), b.pivot(), b.rotation(),
                    Collections.unmodifiableMap(locators));
            order[k] = built[i];
        }

        // Skins name bones anywhere in the model, so they are bound once every bone exists.
        for (int i = 0; i < raw.size(); i++) {
            String[] skin = built[i].mesh().skin();
            if (skin == null) {
                continue;
            }
            GeometryBone[] perVertex = new GeometryBone[skin.length];
            for (int v = 0; v < skin.length; v++) {
                if (skin[v] == null) {
                    perVertex[v] = built[i]; // unskinned vertices ride their own bone
                    continue;
                }
                // Skin names resolve through byName, so a repeated name binds to the first bone in
                // the file.
                Integer target = byName.get(skin[v]);
                if (target == null) {
                    throw new GeometryParseException(where + ": bone \"" + raw.get(i).name()
                            + "\" poly_mesh skin names unknown bone \"" + skin[v] + "\"");
                }
                perVertex[v] = built[target];
            }
            built[i].bindSkin(perVertex);
        }

        GeometryModel model = new GeometryModel(geometry.source(), geometry.textureHeight(), order);
        // Makes transform() valid before any pose has been applied.
        model.updateTransforms();
        return model;
    }

    /** The bone names around the cycle that {@code start} is on, as "a -> b -> a". */
    private static String cycle(List<RawGeometry.Bone> raw, int[] parentOf, int start) {
        StringBuilder out = new StringBuilder(raw.get(start).name());
        int b = parentOf[start];
        // start lies on the cycle, so the walk normally breaks when it returns to start. The guard
        // only bounds the loop at raw.size() + 1 steps.
        for (int guard = 0; b >= 0 && guard <= raw.size(); guard++) {
            out.append(" -> ").append(raw.get(b).name());
            if (b == start) {
                break;
            }
            b = parentOf[b];
        }
        return out.toString();
    }

    /** Every bone, parents before children; indices are stable for the model's life. Unmodifiable. */
    public List<GeometryBone> bones() {
        return bones;
    }

    /** The first bone named {@code name}, or {@code null}. */
    public GeometryBone find(String name) {
        for (GeometryBone bone : order) {
            if (bone.name().equals(name)) {
                return bone;
            }
        }
        return null;
    }

    /** Recomputes every bone's transform from its pose, parents first. Allocates nothing. */
    public void updateTransforms() {
        // order is parents first, so each child reads a transform already updated this pass.
        for (GeometryBone bone : order) {
            bone.updateTransform();
        }
    }

    /** The geometry's {@code texture_height} in pixels. */
    public int textureHeight() {
        return textureHeight;
    }

    /** Quads baked across every bone. */
    public int quadCount() {
        return quadCount;
    }

    @Override
    public String toString() {
        return "GeometryModel[" + source + ", " + order.length + " bones, " + quadCount + " quads]";
    }
}
