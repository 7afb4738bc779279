package dev.dorlavio.client.bedrock.geometry;

import java.util.Arrays;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Turns one bone's parsed cubes and poly_mesh into a {@link BakedMesh} in vanilla model pixels
 * (the rest pose: bone rotations are applied later by {@link GeometryModel#updateTransforms()}).
 *
 * <p>Cubes: box UV (the standard skin-box unwrap, as {@code PlayerMeshGenerator} lays it out) or
 * per-face UV, inflate, mirror, and the cube's own rotation about its pivot. Poly meshes: pixel
 * or normalized UVs and an optional per-position skin. Every quad is counter-clockwise seen from
 * outside in the final space, with unit outward normals; a triangle becomes a quad whose last
 * corner repeats its third. UVs are divided by the texture size.
 *
 * <p>Face names follow Blockbench's Bedrock export, which mirrors x: {@code east} is the -x face
 * and {@code west} the +x face; {@code north} is -z, {@code south} +z, {@code up} +y,
 * {@code down} -y (all in Bedrock's y-up space).
 */
final class GeometryBaker {

    private GeometryBaker() {
    }

    /** The six face names per-face UV may use. */
    private static final String[] FACES = {"up", "down", "east", "north", "west", "south"};

    /** Outward normal per face in Bedrock space, ordered as {@link #FACES}. */
    private static final float[][] NORMALS = {
            {0, 1, 0}, {0, -1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};

    /**
     * Per face, four corners as {@code xMax, yMax, zMax, uMax, vMax} flags (0 = the low end): which
     * box corner it is and which corner of the face's UV rectangle it takes. Ordered as {@link #FACES}.
     */
    private static final int[][][] CORNERS = {
            {{1, 1, 1, 1, 0}, {0, 1, 1, 0, 0}, {0, 1, 0, 0, 1}, {1, 1, 0, 1, 1}}, // up
            {{1, 0, 0, 1, 1}, {0, 0, 0, 0, 1}, {0, 0, 1, 0, 0}, {1, 0, 1, 1, 0}}, // down
            {{0, 1, 0, 1, 0}, {0, 1, 1, 0, 0}, {0, 0, 1, 0, 1}, {0, 0, 0, 1, 1}}, // east (-x)
            {{1, 1, 0, 1, 0}, {0, 1, 0, 0, 0}, {0, 0, 0, 0, 1}, {1, 0, 0, 1, 1}}, // north (-z)
            {{1, 1, 1, 1, 0}, {1, 1, 0, 0, 0}, {1, 0, 0, 0, 1}, {1, 0, 1, 1, 1}}, // west (+x)
            {{0, 1, 1, 1, 0}, {1, 1, 1, 0, 0}, {1, 0, 1, 0, 1}, {0, 0, 1, 1, 1}}, // south (+z)
    };

    /** {@code true} for north, south, east, west, up and down (exact, lowercase). */
    static boolean isFaceName(String face) {
        return faceIndex(face) >= 0;
    }

    private static int faceIndex(String face) {
        for (int i = 0; i < FACES.length; i++) {
            if (FACES[i].equals(face)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bakes {@code bone} of {@code geometry}: its cubes first, then its poly_mesh. A bone with
     * neither bakes to {@link BakedMesh#EMPTY}. The skin array is only made when the poly_mesh
     * carries skin data; cube vertices then stay rigid ({@code null}).
     */
    static BakedMesh bake(RawGeometry geometry, RawGeometry.Bone bone) {
        Out out = new Out(geometry.textureWidth(), geometry.textureHeight());
        for (RawGeometry.Cube cube : bone.cubes()) {
            cube(out, cube, bone);
        }
        int cubeQuads = out.quads();
        RawGeometry.PolyMesh mesh = bone.polyMesh();
        String[] skin = null;
        if (mesh != null) {
            if (mesh.skin() != null) {
                // Cube vertices come first and are rigid.
                out.skin = new String[Math.max(16, out.size / BakedMesh.STRIDE * 2)];
            }
            polyMesh(out, mesh);
            if (out.skin != null) {
                // Trimmed to exactly one name per vertex in data.
                skin = Arrays.copyOf(out.skin, out.size / BakedMesh.STRIDE);
            }
        }
        // A bone whose cubes all dropped every face also ends up here, and any skin array is
        // discarded.
        if (out.size == 0) {
            return BakedMesh.EMPTY;
        }
        // The cube quad count is kept so the rigid cube quads, which come first, can be told apart
        // from the poly_mesh quads.
        return new BakedMesh(Arrays.copyOf(out.data, out.size), skin, new int[] {cubeQuads});
    }

    // ─── cubes ─────────────────────────────────────────────────────────────────

    private static void cube(Out out, RawGeometry.Cube cube, RawGeometry.Bone bone) {
        // The cube's inflate wins over the bone's, and with neither it is 0. A negative inflate
        // shrinks the box.
        float inflate = cube.inflate() != null ? cube.inflate() : bone.inflate() != null ? bone.inflate() : 0.0f;
        // The cube's own mirror wins; unset, it inherits the bone's.
        boolean mirror = cube.mirror() != null ? cube.mirror() : bone.mirror();
        float[] o = cube.origin();
        float[] s = cube.size();
        // Bedrock-space box, grown by inflate on every side.
        float[] lo = {o[0] - inflate, o[1] - inflate, o[2] - inflate};
        float[] hi = {o[0] + s[0] + inflate, o[1] + s[1] + inflate, o[2] + s[2] + inflate};

        Matrix3f rotation = null;
        Vector3f pivot = null;
        if (cube.rotation() != null) {
            float[] r = cube.rotation();
            rotation = new Matrix3f().rotationZYX(GeometryConvention.rotZ(r[2]),
                    GeometryConvention.rotY(r[1]), GeometryConvention.rotX(r[0]));
            float[] p = cube.pivot();
            // Only y goes through posY, as the corners' y does, so the pivot sits in the same
            // space as the corners it rotates.
            pivot = new Vector3f(p[0], (float) GeometryConvention.posY(p[1]), p[2]);
        }

        float[] corner = new float[12];
        float[] uv = new float[8];
        float[] normal = new float[3];
        for (int f = 0; f < FACES.length; f++) {
            // Region of the texture this face shows: u0, v0, width, height in pixels.
            float u0, v0, su, sv;
            if (cube.faceUv() != null) {
                RawGeometry.FaceUv face = cube.faceUv().get(FACES[f]);
                if (face == null) {
                    continue; // per-face UV draws only the faces it lists
                }
                u0 = face.uv()[0];
                v0 = face.uv()[1];
                su = face.uvSize()[0];
                sv = face.uvSize()[1];
            } else {
                float[] box = boxRegion(f, cube.boxUv(), s[0], s[1], s[2]);
                u0 = box[0];
                v0 = box[1];
                su = box[2];
                sv = box[3];
            }
            // A face spanning no area (a flat cube's edges) is left out.
            float spanA = f == 2 || f == 4 ? hi[2] - lo[2] : hi[0] - lo[0];
            float spanB = f < 2 ? hi[2] - lo[2] : hi[1] - lo[1];
            if (spanA == 0.0f || spanB == 0.0f) {
                continue;
            }
            // Box UV mirror swaps the cube's x ends, so the texture runs the other way along x
            // and the -x and +x faces trade regions; the normals follow.
            boolean flipX = mirror && cube.faceUv() == null;
            for (int c = 0; c < 4; c++) {
                int[] k = CORNERS[f][c];
                int xi = flipX ? 1 - k[0] : k[0];
                corner[c * 3] = xi == 1 ? hi[0] : lo[0];
                corner[c * 3 + 1] = (float) GeometryConvention.posY(k[1] == 1 ? hi[1] : lo[1]);
                corner[c * 3 + 2] = k[2] == 1 ? hi[2] : lo[2];
                // The u and v flags pick the low or high edge of the face's region, e.g. u0 + 1 *
                // su is its right edge.
                uv[c * 2] = u0 + k[3] * su;
                uv[c * 2 + 1] = v0 + k[4] * sv;
            }
            normal[0] = flipX ? 0.0f - NORMALS[f][0] : NORMALS[f][0];
            normal[1] = GeometryConvention.offsetY(NORMALS[f][1]);
            normal[2] = NORMALS[f][2];
            if (rotation != null) {
                rotate(corner, 4, rotation, pivot);
                // Normals turn about the origin with no pivot, since only their direction matters.
                rotate(normal, 1, rotation, null);
            }
            // Not per-corner, so quad() checks the winding against this face normal and turns the
            // corners around if needed.
            out.quad(corner, uv, normal, false, null, 4);
        }
    }

    /** Box UV region of face {@code f} for a cube of size {@code w, h, d} at {@code uv}. */
    private static float[] boxRegion(int f, float[] uv, float w, float h, float d) {
        float u = uv[0];
        float v = uv[1];
        return switch (f) {
            // e.g. a 4x8x2 cube (w, h, d) at box UV (0, 0): up is 4x2 at (2, 0), north is 4x8 at
            // (2, 2), south is 4x8 at (8, 2). The whole unwrap is 12 by 10 pixels.
            case 0 -> new float[] {u + d, v, w, d};                 // up
            case 1 -> new float[] {u + d + w, v, w, d};             // down
            case 2 -> new float[] {u, v + d, d, h};                 // east (-x)
            case 3 -> new float[] {u + d, v + d, w, h};             // north (-z)
            case 4 -> new float[] {u + d + w, v + d, d, h};         // west (+x)
            default -> new float[] {u + d + w + d, v + d, w, h};    // south (+z)
        };
    }

    /** Rotates {@code n} xyz triples in place about {@code pivot} (or the origin when null). */
    private static void rotate(float[] xyz, int n, Matrix3f rotation, Vector3f pivot) {
        // One vector is reused for every triple.
        Vector3f v = new Vector3f();
        for (int i = 0; i < n; i++) {
            v.set(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]);
            if (pivot != null) {
                v.sub(pivot);
            }
            rotation.transform(v);
            if (pivot != null) {
                v.add(pivot);
            }
            xyz[i * 3] = v.x;
            xyz[i * 3 + 1] = v.y;
            xyz[i * 3 + 2] = v.z;
        }
    }

    // ─── poly_mesh ─────────────────────────────────────────────────────────────

    private static void polyMesh(Out out, RawGeometry.PolyMesh mesh) {
        float[] corner = new float[12];
        float[] uv = new float[8];
        float[] normals = new float[12];
        String[] skin = new String[4];
        // Each poly has 3 or 4 corners; the 12- and 8-float buffers hold four corners at most.
        for (int[][] poly : mesh.polys()) {
            int n = poly.length;
            float ax = 0, ay = 0, az = 0;
            for (int c = 0; c < n; c++) {
                // Each corner is an index triple: position, normal, uv.
                float[] p = mesh.positions()[poly[c][0]];
                float[] nn = mesh.normals()[poly[c][1]];
                float[] t = mesh.uvs()[poly[c][2]];
                corner[c * 3] = p[0];
                corner[c * 3 + 1] = (float) GeometryConvention.posY(p[1]);
                corner[c * 3 + 2] = p[2];
                normals[c * 3] = nn[0];
                normals[c * 3 + 1] = GeometryConvention.offsetY(nn[1]);
                normals[c * 3 + 2] = nn[2];
                ax += normals[c * 3];
                ay += normals[c * 3 + 1];
                az += normals[c * 3 + 2];
                // Normalized UVs are already 0..1; pixel UVs are scaled like cube UVs in Out.
                uv[c * 2] = mesh.normalizedUvs() ? t[0] * out.texW : t[0];
                uv[c * 2 + 1] = mesh.normalizedUvs() ? t[1] * out.texH : t[1];
                skin[c] = mesh.skin() == null ? null : mesh.skin()[poly[c][0]];
            }
            float[] g = newell(corner, n);
            // A squared length of 1e-12 is a length of 1e-6, the same cut-off normalize() uses.
            boolean hasAuthored = ax * ax + ay * ay + az * az > 1.0e-12f;
            boolean hasGeometric = g[0] * g[0] + g[1] * g[1] + g[2] * g[2] > 1.0e-12f;
            // The authored normals say which side is outside. Without them, the corners are
            // taken as counter-clockwise in Bedrock space, which the y flip turns around.
            boolean reverse = hasGeometric && (!hasAuthored || ax * g[0] + ay * g[1] + az * g[2] < 0.0f);
            if (reverse) {
                reverse(corner, 3, n);
                reverse(normals, 3, n);
                reverse(uv, 2, n);
                reverse(skin, n);
                // Negated so the fallback normal below agrees with the reversed corner order.
                g[0] = -g[0];
                g[1] = -g[1];
                g[2] = -g[2];
            }
            for (int c = 0; c < n; c++) {
                if (!normalize(normals, c * 3)) {
                    // An unusable authored normal falls back to the face's own.
                    normals[c * 3] = g[0];
                    normals[c * 3 + 1] = g[1];
                    normals[c * 3 + 2] = g[2];
                    if (!normalize(normals, c * 3)) {
                        normals[c * 3 + 1] = -1.0f; // degenerate face: up in vanilla space
                    }
                }
            }
            // Per-corner normals, so quad() takes the winding as decided here.
            out.quad(corner, uv, normals, true, out.skin != null ? skin : null, n);
        }
    }

    /** The (unnormalized) face normal of a polygon by Newell's method. */
    private static float[] newell(float[] p, int n) {
        float nx = 0, ny = 0, nz = 0;
        for (int i = 0; i < n; i++) {
            // Wraps so that the last corner pairs with the first.
            int j = (i + 1) % n;
            nx += (p[i * 3 + 1] - p[j * 3 + 1]) * (p[i * 3 + 2] + p[j * 3 + 2]);
            ny += (p[i * 3 + 2] - p[j * 3 + 2]) * (p[i * 3] + p[j * 3]);
            nz += (p[i * 3] - p[j * 3]) * (p[i * 3 + 1] + p[j * 3 + 1]);
        }
        return new float[] {nx, ny, nz};
    }

    private static boolean normalize(float[] a, int at) {
        float len = (float) Math.sqrt(a[at] * a[at] + a[at + 1] * a[at + 1] + a[at + 2] * a[at + 2]);
        // The normal is zeroed on failure, so a caller that then writes a fallback starts from 0
        // in every component.
        if (len < 1.0e-6f) {
            a[at] = 0.0f;
            a[at + 1] = 0.0f;
            a[at + 2] = 0.0f;
            return false;
        }
        a[at] /= len;
        a[at + 1] /= len;
        a[at + 2] /= len;
        return true;
    }

    /** Reverses the order of the first {@code n} groups of {@code width} floats. */
    private static void reverse(float[] a, int width, int n) {
        for (int i = 0, j = n - 1; i < j; i++, j--) {
            for (int k = 0; k < width; k++) {
                float t = a[i * width + k];
                a[i * width + k] = a[j * width + k];
                a[j * width + k] = t;
            }
        }
    }

    private static void reverse(String[] a, int n) {
        for (int i = 0, j = n - 1; i < j; i++, j--) {
            String t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    // ─── output ────────────────────────────────────────────────────────────────

    /** A growing vertex buffer ({@link BakedMesh#STRIDE} floats a vertex) and its skin names. */
    private static final class Out {
        final float texW;
        final float texH;
        /**
         * Starts with room for six quads, one full cube.
         */
        float[] data = new float[BakedMesh.STRIDE * BakedMesh.VERTICES_PER_QUAD * 6];
        int size;
        /** Per-vertex skin names; null while the mesh is rigid. */
        String[] skin;

        Out(int texW, int texH) {
            this.texW = texW;
            this.texH = texH;
        }

        int quads() {
            return size / (BakedMesh.STRIDE * BakedMesh.VERTICES_PER_QUAD);
        }

        /**
         * Appends one polygon of {@code n} (3 or 4) corners as a quad, repeating the third corner
         * of a triangle. With {@code perCorner} the normals are one per corner and the winding is
         * taken as given; otherwise {@code normals} is the face's one outward normal and the
         * corners are turned around when they do not run counter-clockwise about it.
         */
        void quad(float[] corner, float[] uv, float[] normals, boolean perCorner, String[] skin, int n) {
            if (!perCorner) {
                float[] g = newell(corner, n);
                if (g[0] * normals[0] + g[1] * normals[1] + g[2] * normals[2] < 0.0f) {
                    reverse(corner, 3, n);
                    reverse(uv, 2, n);
                }
            }
            int need = size + BakedMesh.STRIDE * BakedMesh.VERTICES_PER_QUAD;
            if (need > data.length) {
                // Doubling keeps appends amortized; max(need, ...) still covers the case where
                // doubling would not be enough.
                data = Arrays.copyOf(data, Math.max(need, data.length * 2));
            }
            for (int v = 0; v < BakedMesh.VERTICES_PER_QUAD; v++) {
                // For a triangle (n = 3), vertex 3 repeats corner 2.
                int c = Math.min(v, n - 1);
                int nc = perCorner ? c : 0;
                if (this.skin != null) {
                    int vertex = size / BakedMesh.STRIDE;
                    if (vertex >= this.skin.length) {
                        this.skin = Arrays.copyOf(this.skin, this.skin.length * 2);
                    }
                    // Corners given no skin name, and quads passed with no skin array, get null,
                    // meaning rigid.
                    this.skin[vertex] = skin == null ? null : skin[c];
                }
                data[size++] = corner[c * 3];
                data[size++] = corner[c * 3 + 1];
                data[size++] = corner[c * 3 + 2];
                // e.g. u = 16 on a 64-wide texture is stored as 0.25.
                data[size++] = uv[c * 2] / texW;
                data[size++] = uv[c * 2 + 1] / texH;
                data[size++] = normals[nc * 3];
                data[size++] = normals[nc * 3 + 1];
                data[size++] = normals[nc * 3 + 2];
            }
        }
    }
}
