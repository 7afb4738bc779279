package dev.dorlavio.client.emotes.mesh;

import dev.dorlavio.client.emotes.rig.Rig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An immutable, indexed mesh bound to the {@link Rig}, as read and written by {@link CMeshCodec}.
 *
 * <p>Every vertex carries {@value #WEIGHTS_PER_VERTEX} fixed bone slots (a {@link Rig} ordinal and
 * a weight); an unbound slot holds a negative index and zero weight, and the weights of the bound
 * slots sum to one. Positions and normals are interleaved xyz per vertex, UVs interleaved u,v in
 * {@code 0..1}.
 *
 * <p>Faces are quads of four vertex indices. The faces are split into named layers that partition
 * them in order; {@link #faceBone} names the bone with the greatest total weight over each face's
 * corners.
 */
public final class CMesh {

    /** Bone influences per vertex. */
    public static final int WEIGHTS_PER_VERTEX = 4;
    /** Vertices per face. */
    public static final int FACE_SIZE = 4;
    /** The {@code .cmesh} format version; the codec accepts only this one. */
    public static final int FORMAT_VERSION = 1;
    /** The only accepted rig. */
    public static final String RIG_ID = "cinder";

    public static final String VARIANT_WIDE = "wide";
    public static final String VARIANT_SLIM = "slim";

    /** Layer names. */
    public static final String LAYER_BASE = "base";
    public static final String LAYER_HAT = "hat";
    public static final String LAYER_JACKET = "jacket";
    public static final String LAYER_LEFT_SLEEVE = "left_sleeve";
    public static final String LAYER_RIGHT_SLEEVE = "right_sleeve";
    public static final String LAYER_LEFT_PANTS = "left_pants";
    public static final String LAYER_RIGHT_PANTS = "right_pants";

    private final String variant;
    private final int textureWidth;
    private final int textureHeight;
    private final int vertexCount;
    private final float[] positions;
    private final float[] normals;
    private final float[] uvs;
    private final int[] boneIndices;
    private final float[] boneWeights;
    private final int[] indices;
    private final List<Layer> layers;
    private final int[] faceBone;

    /** A named, contiguous range of faces. */
    public record Layer(String name, int firstFace, int faceCount) {
        /** First index-buffer slot of this layer. */
        public int firstIndex() { return firstFace * FACE_SIZE; }
        /** Index-buffer slots this layer covers. */
        public int indexCount() { return faceCount * FACE_SIZE; }
    }

    CMesh(String variant, int textureWidth, int textureHeight,
          float[] positions, float[] normals, float[] uvs,
          int[] boneIndices, float[] boneWeights, int[] indices, List<Layer> layers) {
        this.variant = variant;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        // Derived before validation, so a positions array whose length is not a multiple of three
        // is caught by the length check below rather than silently truncated.
        this.vertexCount = positions.length / 3;
        this.positions = positions;
        this.normals = normals;
        this.uvs = uvs;
        this.boneIndices = boneIndices;
        this.boneWeights = boneWeights;
        this.indices = indices;
        // The layer list is copied, but the arrays are kept as given, so a caller of of() that
        // later writes into them changes this mesh after validation.
        this.layers = List.copyOf(layers);
        // Validation runs before the face bones are computed, so the lookups there index only
        // arrays whose lengths and index ranges have already been checked.
        validate();
        this.faceBone = computeFaceBones();
    }

    public String variant() { return variant; }
    public boolean slim() { return VARIANT_SLIM.equals(variant); }
    public int textureWidth() { return textureWidth; }
    public int textureHeight() { return textureHeight; }
    public int vertexCount() { return vertexCount; }
    public int faceCount() { return indices.length / FACE_SIZE; }
    /**
     * These accessors return the internal arrays themselves; writing into them bypasses
     * validation.
     */
    public float[] positions() { return positions; }
    public float[] normals() { return normals; }
    public float[] uvs() { return uvs; }
    public int[] boneIndices() { return boneIndices; }
    public float[] boneWeights() { return boneWeights; }
    public int[] indices() { return indices; }
    public List<Layer> layers() { return layers; }

    /** The layer by name, or {@code null}. */
    public Layer layer(String name) {
        for (Layer l : layers) {
            if (l.name().equals(name)) return l;
        }
        return null;
    }

    /** The dominant bone of a face. */
    public int faceBone(int face) { return faceBone[face]; }

    /**
     * Each face's dominant bone = the bone with the greatest total weight over its four
     * vertices. For a rigid mesh the four corners agree and this is exact.
     */
    private int[] computeFaceBones() {
        int faces = faceCount();
        int[] out = new int[faces];
        // One accumulator slot per rig bone, reused and cleared per face to avoid allocating
        // inside the loop.
        float[] acc = new float[Rig.COUNT];
        for (int f = 0; f < faces; f++) {
            Arrays.fill(acc, 0f);
            for (int k = 0; k < FACE_SIZE; k++) {
                int v = indices[f * FACE_SIZE + k];
                for (int w = 0; w < WEIGHTS_PER_VERTEX; w++) {
                    int b = boneIndices[v * WEIGHTS_PER_VERTEX + w];
                    if (b >= 0) acc[b] += boneWeights[v * WEIGHTS_PER_VERTEX + w];
                }
            }
            // Ties keep the lowest ordinal, and a face whose corners are all unbound (impossible
            // once validation passes) would report bone 0.
            int best = 0;
            for (int b = 1; b < Rig.COUNT; b++) if (acc[b] > acc[best]) best = b;
            out[f] = best;
        }
        return out;
    }

    /**
     * Checks every invariant: consistent array sizes, finite values, {@code 0..1} UVs, weights
     * that are a unit distribution over real bones, in-range face indices, and layers that
     * partition the faces exactly in order.
     *
     * @throws IllegalArgumentException naming the first violation.
     */
    public void validate() {
        require(VARIANT_WIDE.equals(variant) || VARIANT_SLIM.equals(variant),
                "variant must be wide or slim, got " + variant);
        require(textureWidth > 0 && textureHeight > 0, "texture size must be positive");
        require(vertexCount > 0, "mesh has no vertices");
        require(positions.length == vertexCount * 3, "positions length");
        require(normals.length == vertexCount * 3, "normals length");
        require(uvs.length == vertexCount * 2, "uvs length");
        require(boneIndices.length == vertexCount * WEIGHTS_PER_VERTEX, "bone index length");
        require(boneWeights.length == vertexCount * WEIGHTS_PER_VERTEX, "bone weight length");
        require(indices.length % FACE_SIZE == 0 && indices.length > 0,
                "index count must be a multiple of " + FACE_SIZE);

        for (float p : positions) require(Float.isFinite(p), "non-finite position");
        for (float n : normals) require(Float.isFinite(n), "non-finite normal");
        for (int i = 0; i < uvs.length; i++) {
            // UVs get a tolerance of about 1e-5 on either side so values that were rounded to six
            // decimals on write still pass on read.
            require(Float.isFinite(uvs[i]) && uvs[i] >= -1e-5f && uvs[i] <= 1.00001f,
                    "uv out of 0..1 at " + i + ": " + uvs[i]);
        }
        for (int v = 0; v < vertexCount; v++) {
            float sum = 0f;
            for (int w = 0; w < WEIGHTS_PER_VERTEX; w++) {
                int b = boneIndices[v * WEIGHTS_PER_VERTEX + w];
                float weight = boneWeights[v * WEIGHTS_PER_VERTEX + w];
                require(Float.isFinite(weight) && weight >= 0f, "bad weight on vertex " + v);
                if (b < 0) {
                    // An unbound slot must carry exactly zero weight so the bound slots alone form
                    // the unit sum.
                    require(weight == 0f, "weight on an unbound slot, vertex " + v);
                    continue;
                }
                require(b < Rig.COUNT, "bone index out of range on vertex " + v + ": " + b);
                sum += weight;
            }
            // The sum tolerance matches the codec's six-decimal rounding; for example, 0.333333
            // three times sums to 0.999999, which stays within it.
            require(Math.abs(sum - 1f) <= 1e-5f, "weights on vertex " + v + " sum to " + sum);
        }
        for (int i : indices) {
            require(i >= 0 && i < vertexCount, "face index out of range: " + i);
        }

        int expected = 0;
        for (Layer l : layers) {
            // Layers must be contiguous and in order: with two layers of 10 and 6 faces, the
            // second must start at face 10 and the total must reach 16.
            require(l.firstFace() == expected, "layer " + l.name() + " does not start at " + expected);
            require(l.faceCount() > 0, "empty layer " + l.name());
            expected += l.faceCount();
        }
        // An empty layer list leaves expected at 0, which fails here because a mesh needs at least
        // one face.
        require(expected == faceCount(), "layers cover " + expected + " of " + faceCount() + " faces");
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException("cmesh: " + message);
    }

    /**
     * Accumulates a mesh vertex-by-vertex, growing its buffers as needed, and seals it into an
     * immutable {@link CMesh}.
     */
    static final class Builder {
        private final String variant;
        private final int textureWidth;
        private final int textureHeight;
        private float[] positions = new float[512 * 3];
        private float[] normals = new float[512 * 3];
        private float[] uvs = new float[512 * 2];
        private int[] boneIndices = new int[512 * WEIGHTS_PER_VERTEX];
        private float[] boneWeights = new float[512 * WEIGHTS_PER_VERTEX];
        private int[] indices = new int[512 * FACE_SIZE];
        private int vertices;
        private int faces;
        private final List<Layer> layers = new ArrayList<>();
        private int layerStart;

        Builder(String variant, int textureWidth, int textureHeight) {
            this.variant = variant;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
        }

        /** Adds a vertex and returns its index. */
        int vertex(float x, float y, float z, float nx, float ny, float nz,
                   float u, float v, int[] bones, float[] weights) {
            // Grows all per-vertex arrays together, which is sufficient because they all start
            // sized for 512 vertices and double in step.
            if (vertices * 3 + 3 > positions.length) {
                positions = Arrays.copyOf(positions, positions.length * 2);
                normals = Arrays.copyOf(normals, normals.length * 2);
                uvs = Arrays.copyOf(uvs, uvs.length * 2);
                boneIndices = Arrays.copyOf(boneIndices, boneIndices.length * 2);
                boneWeights = Arrays.copyOf(boneWeights, boneWeights.length * 2);
            }
            int at = vertices;
            positions[at * 3] = x;
            positions[at * 3 + 1] = y;
            positions[at * 3 + 2] = z;
            normals[at * 3] = nx;
            normals[at * 3 + 1] = ny;
            normals[at * 3 + 2] = nz;
            uvs[at * 2] = u;
            uvs[at * 2 + 1] = v;
            // The bones and weights arrays must each hold at least four entries; only the first
            // four are copied.
            System.arraycopy(bones, 0, boneIndices, at * WEIGHTS_PER_VERTEX, WEIGHTS_PER_VERTEX);
            System.arraycopy(weights, 0, boneWeights, at * WEIGHTS_PER_VERTEX, WEIGHTS_PER_VERTEX);
            vertices++;
            return at;
        }

        /** Adds one quad {@code a b c d}. */
        void quad(int a, int b, int c, int d) {
            if (faces * FACE_SIZE + FACE_SIZE > indices.length) {
                indices = Arrays.copyOf(indices, indices.length * 2);
            }
            indices[faces * FACE_SIZE] = a;
            indices[faces * FACE_SIZE + 1] = b;
            indices[faces * FACE_SIZE + 2] = c;
            indices[faces * FACE_SIZE + 3] = d;
            faces++;
        }

        /** Closes the faces added since the previous layer under {@code name}. */
        void endLayer(String name) {
            // A layer closed with no new faces has a count of zero, which validate rejects at
            // build time.
            layers.add(new Layer(name, layerStart, faces - layerStart));
            layerStart = faces;
        }

        CMesh build() {
            // Buffers are trimmed to the used length so the derived vertex count and the length
            // checks see exact sizes.
            return new CMesh(variant, textureWidth, textureHeight,
                    Arrays.copyOf(positions, vertices * 3),
                    Arrays.copyOf(normals, vertices * 3),
                    Arrays.copyOf(uvs, vertices * 2),
                    Arrays.copyOf(boneIndices, vertices * WEIGHTS_PER_VERTEX),
                    Arrays.copyOf(boneWeights, vertices * WEIGHTS_PER_VERTEX),
                    Arrays.copyOf(indices, faces * FACE_SIZE),
                    layers);
        }
    }

    /**
     * Assembles a mesh from raw buffers — the codec's seam, for a reader that already holds
     * every array.
     */
    public static CMesh of(String variant, int textureWidth, int textureHeight,
                           float[] positions, float[] normals, float[] uvs,
                           int[] boneIndices, float[] boneWeights, int[] indices, List<Layer> layers) {
        return new CMesh(variant, textureWidth, textureHeight, positions, normals, uvs,
                boneIndices, boneWeights, indices, layers);
    }
}
