package dev.dorlavio.client.bedrock.geometry;

/**
 * The output of baking: a flat quad mesh in geometry-local pixel coordinates.
 *
 * <p>Layout: {@code data} is flat and vertex-major, {@link #STRIDE} floats per vertex
 * ({@code x, y, z, u, v, nx, ny, nz}), with four vertices per quad.
 */
public final class BakedMesh {

    /** Floats per vertex: position (3), UV (2), normal (3). */
    public static final int STRIDE = 8;
    /** Vertices per quad. */
    public static final int VERTICES_PER_QUAD = 4;

    /** A mesh with no faces. */
    public static final BakedMesh EMPTY = new BakedMesh(new float[0]);

    private final float[] data;
    /**
     * When non-null, expected to hold one entry per vertex, not per quad; the constructor does not
     * check its length.
     */
    private final String[] skin;

    /** Null, or one cube quad count per bone. */
    private final int[] cubeQuads;

    BakedMesh(float[] data) {
        this(data, null, null);
    }

    BakedMesh(float[] data, String[] skin) {
        this(data, skin, null);
    }

    /** @param skin null for a fully rigid mesh, else one bone name (or null) per vertex */
    BakedMesh(float[] data, String[] skin, int[] cubeQuads) {
        // The check is on floats, not vertices: 32 floats make one quad, so a length of 64 is two
        // quads and 40 is rejected.
        if (data.length % (STRIDE * VERTICES_PER_QUAD) != 0) {
            throw new IllegalArgumentException("mesh data is not a whole number of quads: " + data.length);
        }
        this.data = data;
        this.skin = skin;
        this.cubeQuads = cubeQuads;
    }

    /** The cube quad count per bone, or null when none was given. */
    public int[] cubeQuadCounts() {
        return cubeQuads;
    }

    /** One bone name per vertex, or null when the mesh is fully rigid. */
    public String[] skin() {
        return skin;
    }

    /** The raw interleaved data; do not mutate. */
    public float[] data() {
        return data;
    }

    public int vertexCount() {
        // Exact because the constructor only accepts whole quads; 64 floats give 8 vertices and 2
        // quads.
        return data.length / STRIDE;
    }

    public int quadCount() {
        return vertexCount() / VERTICES_PER_QUAD;
    }

    public boolean isEmpty() {
        return data.length == 0;
    }

    /** Component reads per vertex. */
    public float x(int vertex) {
        // No bounds check beyond the array's own; a vertex at or past vertexCount() throws
        // ArrayIndexOutOfBoundsException.
        return data[vertex * STRIDE];
    }

    public float y(int vertex) {
        return data[vertex * STRIDE + 1];
    }

    public float z(int vertex) {
        return data[vertex * STRIDE + 2];
    }

    public float u(int vertex) {
        return data[vertex * STRIDE + 3];
    }

    public float v(int vertex) {
        return data[vertex * STRIDE + 4];
    }

    public float nx(int vertex) {
        return data[vertex * STRIDE + 5];
    }

    public float ny(int vertex) {
        return data[vertex * STRIDE + 6];
    }

    public float nz(int vertex) {
        return data[vertex * STRIDE + 7];
    }
}
