/*
 * Immutable record shapes for a geometry model description. The top level carries format,
 * identifier, texture size and visible bounds, and holds a list of bones. Each bone carries cubes,
 * named locator points and an optional polygon mesh. No parsing or validation happens here.
 */
package dev.dorlavio.client.bedrock.geometry;

import java.util.List;
import java.util.Map;

/**
 * The parsed geometry JSON — data only.
 */
public record RawGeometry(
        String formatVersion,
        String source,
        String identifier,
        int textureWidth,
        int textureHeight,
        float visibleBoundsWidth,
        float visibleBoundsHeight,
        float[] visibleBoundsOffset,
        List<Bone> bones) {

    /**
     * Inflate is a boxed Float and so can be null, unlike the primitive mirror and neverRender
     * flags; parent is a bone name string rather than a reference.
     */
    public record Bone(
            String name,
            String parent,
            float[] pivot,
            float[] rotation,
            boolean mirror,
            Float inflate,
            String binding,
            boolean neverRender,
            List<Cube> cubes,
            Map<String, float[]> locators,
            PolyMesh polyMesh) {}

    /**
     * Inflate and mirror are boxed here, so either can be null.
     */
    public record Cube(
            float[] origin,
            float[] size,
            Float inflate,
            Boolean mirror,
            float[] rotation,
            float[] pivot,
            float[] boxUv,
            Map<String, FaceUv> faceUv) {}

    public record FaceUv(
            float[] uv,
            float[] uvSize) {}

    /**
     * The five-argument constructor leaves skin null.
     */
    public record PolyMesh(
            boolean normalizedUvs,
            float[][] positions,
            float[][] normals,
            float[][] uvs,
            int[][][] polys,
            String[] skin) {

        /** Constructor without skin data ({@code skin} is null). */
        public PolyMesh(boolean normalizedUvs, float[][] positions, float[][] normals,
                float[][] uvs, int[][][] polys) {
            this(normalizedUvs, positions, normals, uvs, polys, null);
        }
    }
}
