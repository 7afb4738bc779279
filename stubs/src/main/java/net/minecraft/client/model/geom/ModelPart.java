// Stand-in for the game's net.minecraft.client.model.geom.ModelPart: not the real thing; plain members the mod calls.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        out.add(this);
        for (ModelPart child : children.values()) out.addAll(child.getAllParts());
        return out;
    }

    public static class Cube {
        public final Polygon[] polygons;

        /**
         * Every cube gets all six faces and is never mirrored here; the game's cube also takes a
         * mirror flag and a set of visible faces.
         */
        public Cube(int u, int v, float x, float y, float z, float w, float h, float d,
                float growX, float growY, float growZ, float texWidth, float texHeight) {
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = x + w + growX, y1 = y + h + growY, z1 = z + d + growZ;
            Vertex a = new Vertex(x0, y0, z0, 0, 0), b = new Vertex(x1, y0, z0, 0, 0);
            Vertex c = new Vertex(x1, y1, z0, 0, 0), e = new Vertex(x0, y1, z0, 0, 0);
            Vertex f = new Vertex(x0, y0, z1, 0, 0), g = new Vertex(x1, y0, z1, 0, 0);
            Vertex k = new Vertex(x1, y1, z1, 0, 0), l = new Vertex(x0, y1, z1, 0, 0);
            float u0 = u, u1 = u + d, u2 = u + d + w, u3 = u + d + w + w, u4 = u + d + w + d, u5 = u + d + w + d + w;
            float v0 = v, v1 = v + d, v2 = v + d + h;
            float tw = texWidth, th = texHeight;
            polygons = new Polygon[] {
                new Polygon(new Vertex[] {g, f, a, b}, u1, v0, u2, v1, tw, th, new Vector3f(0, -1, 0)),
                new Polygon(new Vertex[] {c, e, l, k}, u2, v1, u3, v0, tw, th, new Vector3f(0, 1, 0)),
                new Polygon(new Vertex[] {a, f, l, e}, u0, v1, u1, v2, tw, th, new Vector3f(-1, 0, 0)),
                new Polygon(new Vertex[] {b, a, e, c}, u1, v1, u2, v2, tw, th, new Vector3f(0, 0, -1)),
                new Polygon(new Vertex[] {g, b, c, k}, u2, v1, u4, v2, tw, th, new Vector3f(1, 0, 0)),
                new Polygon(new Vertex[] {f, g, k, l}, u4, v1, u5, v2, tw, th, new Vector3f(0, 0, 1)),
            };
        }
    }

    public record Polygon(Vertex[] vertices, Vector3fc normal) {
        public Polygon(Vertex[] vertices, float u0, float v0, float u1, float v1, float texWidth, float texHeight,
                Vector3fc normal) {
            this(new Vertex[] {
                vertices[0].remap(u1 / texWidth, v0 / texHeight),
                vertices[1].remap(u0 / texWidth, v0 / texHeight),
                vertices[2].remap(u0 / texWidth, v1 / texHeight),
                vertices[3].remap(u1 / texWidth, v1 / texHeight)
            }, normal);
        }
    }

    public record Vertex(float x, float y, float z, float u, float v) {
        public Vertex remap(float u, float v) {
            return new Vertex(x, y, z, u, v);
        }
    }
}
