/*
 * Loads small Bedrock geometry documents and checks how they bake and pose. Bones come out parent
 * first. A cube becomes six quads with unit outward normals, counter-clockwise winding and box
 * UVs. Rotating a parent moves its child's pivot, locator and transform. The other tests check
 * that malformed JSON and broken bone hierarchies raise GeometryParseException with the source
 * name first.
 */
package dev.dorlavio.client.bedrock.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class GeometryModelTest {

    /** One geometry; the child bone is listed before its parent on purpose. */
    private static String geo(String bones) {
        // Wraps the given bones in a one-geometry document with a 64 by 32 texture; the UV checks
        // below divide by these sizes.
        return "{\"format_version\": \"1.12.0\", \"minecraft:geometry\": [{\"description\": "
                + "{\"identifier\": \"geometry.test\", \"texture_width\": 64, \"texture_height\": 32}, "
                + "\"bones\": [" + bones + "]}]}";
    }

    /**
     * The arm cube spans x -1..1, y 4..10 and z -1..1 in Bedrock units. The hand pivots at the
     * arm's top, y 10, and its tip locator sits 4 units higher.
     */
    private static final String ARM = geo("""
            {"name": "hand", "parent": "arm", "pivot": [0, 10, 0], "locators": {"tip": [0, 14, 0]}},
            {"name": "arm", "pivot": [0, 4, 0], "cubes": [{"origin": [-1, 4, -1], "size": [2, 6, 2], "uv": [0, 0]}]}
            """);

    @Test
    void bedrockModelBakesAndPoses() {
        GeometryModel model = GeometryModel.load(ARM, "arm.geo.json");
        List<GeometryBone> bones = model.bones();
        // Although "hand" is listed first in the document, the bones come back with the parent
        // before its child.
        assertEquals(List.of("arm", "hand"), bones.stream().map(GeometryBone::name).toList());
        GeometryBone arm = bones.get(0);
        GeometryBone hand = bones.get(1);
        assertSame(arm, hand.parent());
        // One cube has six faces, and each face is one quad.
        assertEquals(6, model.quadCount());
        assertEquals(32, model.textureHeight());

        // Every quad: unit normal, pointing away from the cube's centre, corners counter-clockwise about it.
        BakedMesh mesh = arm.mesh();
        // In Bedrock units the cube's centre is at y 4 + 6 / 2 = 7, which becomes 24 - 7 = 17 in
        // vanilla y.
        Vector3f centre = new Vector3f(0, 24 - 7, 0); // vanilla y = 24 - bedrock y
        for (int q = 0; q < mesh.quadCount(); q++) {
            int v = q * 4;
            Vector3f n = new Vector3f(mesh.nx(v), mesh.ny(v), mesh.nz(v));
            assertEquals(1f, n.length(), 1e-5f);
            Vector3f a = new Vector3f(mesh.x(v), mesh.y(v), mesh.z(v));
            Vector3f e1 = new Vector3f(mesh.x(v + 1), mesh.y(v + 1), mesh.z(v + 1)).sub(a);
            Vector3f e2 = new Vector3f(mesh.x(v + 2), mesh.y(v + 2), mesh.z(v + 2)).sub(a);
            // The cross product of the first two edges points along the normal only when the
            // corners wind counter-clockwise as seen from outside.
            assertTrue(e1.cross(e2).dot(n) > 0, "quad " + q + " winds clockwise");
            // The vector from the centre to a corner has a positive dot product with the normal
            // only when the face points outward.
            assertTrue(new Vector3f(a).sub(centre).dot(n) > 0, "quad " + q + " faces inwards");
        }
        // Box UV: the north (-z) face shows u 2..4, v 2..8 of the 64x32 texture, its top-left at the -x top corner.
        int checked = 0;
        for (int v = 0; v < mesh.vertexCount(); v++) {
            // Only vertices whose normal is exactly -z belong to the north face, and there must be
            // exactly its four corners.
            if (mesh.nz(v) != -1f) {
                continue;
            }
            checked++;
            // The box UV starts at 0,0 and the cube is 2 by 6 by 2. On the north face, u runs from
            // 2 to 2 + 2 = 4 and v runs from 2 to 2 + 6 = 8. The top edge is at mesh y 14, which
            // is 24 - 10.
            assertEquals(mesh.x(v) < 0 ? 2 / 64f : 4 / 64f, mesh.u(v), 1e-6f);
            assertEquals(mesh.y(v) == 14f ? 2 / 32f : 8 / 32f, mesh.v(v), 1e-6f);
        }
        assertEquals(4, checked);

        // Rotate the arm a quarter turn about z: the hand's pivot, its locator and its transform follow.
        arm.pose().rotZ = 90;
        model.updateTransforms();
        Vector3f p = new Vector3f();
        hand.pivotPosition(p);
        // The hand pivot is 6 units from the arm pivot along y. A quarter turn moves it to 6 units
        // along -x, at the arm pivot's vanilla height of 20.
        assertEquals(new Vector3f(-6, 20, 0), p.round(new Vector3f()));
        assertTrue(hand.locatorPosition("tip", p));
        assertEquals(new Vector3f(-10, 20, 0), p.round(new Vector3f()));
        // The hand's transform takes the local point (0, 10, 0) to the same spot as the tip
        // locator.
        assertEquals(new Vector3f(-10, 20, 0), hand.transform().transformPosition(new Vector3f(0, 10, 0)).round());
        Vector3f untouched = new Vector3f(7, 7, 7);
        // An unknown locator returns false and leaves the output vector as it was.
        assertTrue(!hand.locatorPosition("nope", untouched) && untouched.equals(new Vector3f(7, 7, 7)));
    }

    @Test
    void parseErrorsNameTheSource() {
        GeometryParseException e = assertThrows(GeometryParseException.class,
                () -> GeometryModel.load("{\"minecraft:geometry\": [", "broken.geo.json"));
        assertTrue(e.getMessage().startsWith("broken.geo.json"), e.getMessage());
    }

    @Test
    void brokenHierarchiesAreRefused() {
        String unknownParent = geo("{\"name\": \"a\", \"parent\": \"ghost\"}");
        String cycle = geo("{\"name\": \"a\", \"parent\": \"b\"}, {\"name\": \"b\", \"parent\": \"a\"}");
        String badSkin = geo("""
                {"name": "a", "poly_mesh": {"positions": [[0, 0, 0], [1, 0, 0], [1, 1, 0]],
                 "normals": [[0, 0, 1], [0, 0, 1], [0, 0, 1]], "uvs": [[0, 0], [1, 0], [1, 1]],
                 "polys": "tri_list", "skin": ["a", "a", "ghost"]}}
                """);
        // Each case pairs a document with a word its message must contain. Every message must also
        // start with the source name and quote the bone name "a".
        for (String[] c : new String[][] {{unknownParent, "ghost"}, {cycle, "cycle"}, {badSkin, "ghost"}}) {
            GeometryParseException e = assertThrows(GeometryParseException.class,
                    () -> GeometryModel.load(c[0], "bad.geo.json"));
            assertTrue(e.getMessage().startsWith("bad.geo.json") && e.getMessage().contains(c[1])
                    && e.getMessage().contains("\"a\""), e.getMessage());
        }
    }
}
