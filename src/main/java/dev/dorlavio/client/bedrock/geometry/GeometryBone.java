package dev.dorlavio.client.bedrock.geometry;

import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * One bone of a {@link GeometryModel}: its rest pivot and rotation, its baked mesh, its
 * locators, the one live {@link BonePose} animation and physics write into, and the transform
 * {@link GeometryModel#updateTransforms()} computes from them.
 *
 * <p>Pivots, locators, meshes and transforms are in vanilla model pixels (see
 * {@link GeometryConvention}); the pose stays in Bedrock values.
 */
public final class GeometryBone {

    private final String name;
    /** Null at the root. Bones are compared by identity, so this is the model's own instance. */
    private final GeometryBone parent;
    private final BonePose pose = new BonePose();
    private final BakedMesh mesh;
    private final boolean visible;
    private final float pivotX, pivotY, pivotZ;
    /** The authored rest rotation, Bedrock degrees; the pose rotation adds to it. */
    private final float restX, restY, restZ;
    /** Locator name to its rest position in vanilla model pixels. */
    private final Map<String, Vector3fc> locators;
    /** Rest model space to posed model space; valid after {@link GeometryModel#updateTransforms()}. */
    private final Matrix4f transform = new Matrix4f();
    /** Per vertex, the bone whose transform moves it; null for a rigid mesh. */
    private GeometryBone[] skin;
    private List<GeometryBone> skinView;

    /**
     * The parent must already be constructed, since visibility reads parent.visible. Pivot and
     * rotation need at least three entries each.
     */
    GeometryBone(String name, GeometryBone parent, BakedMesh mesh, boolean neverRender,
                 float[] pivot, float[] rotation, Map<String, Vector3fc> locators) {
        this.name = name;
        this.parent = parent;
        this.mesh = mesh;
        // A bone marked never_render hides its children as well.
        this.visible = !neverRender && (parent == null || parent.visible);
        this.pivotX = pivot[0];
        // Only y crosses the flip; x and z keep their Bedrock values. For example, Bedrock pivot y
        // 24 becomes 0, and 0 becomes 24.
        this.pivotY = (float) GeometryConvention.posY(pivot[1]);
        this.pivotZ = pivot[2];
        this.restX = rotation[0];
        this.restY = rotation[1];
        this.restZ = rotation[2];
        this.locators = locators;
    }

    /** Binds the skinned vertices; {@code perVertex} has one bone per vertex, never null entries. */
    void bindSkin(GeometryBone[] perVertex) {
        this.skin = perVertex;
        // List.of rejects null elements, which is why perVertex must hold no null entries.
        this.skinView = List.of(perVertex);
    }

    public String name() {
        return name;
    }

    /** The parent bone, or {@code null} at the root. */
    public GeometryBone parent() {
        return parent;
    }

    /** The one live pose of this bone; written by animation, limb binding and physics each frame. */
    public BonePose pose() {
        return pose;
    }

    /** The baked rest mesh, {@link BakedMesh#EMPTY} when the bone has no geometry. */
    public BakedMesh mesh() {
        return mesh;
    }

    /** {@code false} when this bone or one of its ancestors is marked {@code never_render}. */
    public boolean effectivelyVisible() {
        return visible;
    }

    /** Rest model space to posed model space, parents included. Do not mutate. */
    public Matrix4f transform() {
        return transform;
    }

    /** Per vertex of {@link #mesh()}, the bone that moves it; {@code null} for a rigid mesh. */
    public List<GeometryBone> skinBones() {
        // Null when no skin has been bound.
        return skinView;
    }

    /** The transform that moves vertex {@code vertex} of {@link #mesh()}. */
    public Matrix4f vertexTransform(int vertex) {
        // A rigid mesh uses this bone's transform for every vertex. A skinned mesh indexes the
        // bound array, so a vertex outside it throws.
        return skin == null ? transform : skin[vertex].transform;
    }

    /** The rest pivot, vanilla model pixels. */
    public float pivotX() {
        return pivotX;
    }

    public float pivotY() {
        return pivotY;
    }

    public float pivotZ() {
        return pivotZ;
    }

    /** Writes the posed pivot (model pixels) into {@code out}. */
    public void pivotPosition(Vector3f out) {
        // out is overwritten with the rest pivot and then transformed in place; its earlier
        // contents are ignored.
        transform.transformPosition(out.set(pivotX, pivotY, pivotZ));
    }

    /**
     * Writes the posed position (model pixels) of locator {@code locator} into {@code out}.
     * {@code false}, and {@code out} untouched, when this bone has no such locator.
     */
    public boolean locatorPosition(String locator, Vector3f out) {
        Vector3fc rest = locators.get(locator);
        if (rest == null) {
            return false;
        }
        // The stored rest vector is copied into out before transforming, so the locator map itself
        // is never changed.
        transform.transformPosition(out.set(rest));
        return true;
    }

    /** Locator name to rest position (vanilla model pixels). Unmodifiable. */
    public Map<String, Vector3fc> locators() {
        return locators;
    }

    /** Recomputes {@link #transform} from the parent's (already updated) transform and the pose. */
    void updateTransform() {
        // Reads the parent's transform, so the parent must be updated first.
        // GeometryModel#updateTransforms walks parents before children, and a root starts from
        // identity.
        Matrix4f m = parent == null ? transform.identity() : transform.set(parent.transform);
        // Position and rotation come from the pose and are added to the rest pivot and rest
        // rotation. Position y is negated because the pose stays in Bedrock's y-up values.
        BonePose p = pose;
        // Offset in the parent's space, then rotate and scale about the pivot.
        m.translate(pivotX + p.posX, pivotY + GeometryConvention.offsetY(p.posY), pivotZ + p.posZ)
                .rotateZYX(GeometryConvention.rotZ(restZ + p.rotZ), GeometryConvention.rotY(restY + p.rotY),
                        GeometryConvention.rotX(restX + p.rotX))
                .scale(p.scaleX, p.scaleY, p.scaleZ)
                .translate(-pivotX, -pivotY, -pivotZ);
    }

    @Override
    public String toString() {
        return "GeometryBone[" + name + (parent == null ? "" : " <- " + parent.name) + ", "
                + mesh.quadCount() + " quads]";
    }
}
