package dev.dorlavio.client.bedrock.geometry;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/**
 * Draws a {@link GeometryModel} as custom geometry, with every visible bone's pose transform
 * baked into a vertex snapshot. The whole model is submitted in one pass, or one pass per
 * bone group once {@link #setBoneGroups} has been called.
 *
 * <p>Snapshot arrays are reused across frames and only grow when more room is needed.
 * The caller chooses texture and render type.
 */
public final class GeometryRenderer {

    /** Packed light for full brightness. */
    public static final int FULL_BRIGHT = 0x00F000F0;

    /** 1/16 — Bedrock model pixels to blocks. */
    private static final float TO_BLOCKS = 0.0625F;

    private final GeometryModel model;

    public GeometryRenderer(GeometryModel model) {
        this.model = model;
    }

    // ─── bone groups ───────────────────────────────────────────────────────────
    //    Each group has its own snapshot and is submitted separately; a group
    //    with no vertices submits nothing.

    private int[] boneGroup;
    private float[][] groupSnapshot = new float[0][];
    private int[] groupFloats = new int[0];

    public GeometryModel model() {
        return model;
    }

    /** Assigns bones (by model bone index) to groups; one reusable snapshot per group. */
    public void setBoneGroups(int[] boneGroup, int groups) {
        if (boneGroup.length != model.bones().size()) {
            throw new IllegalArgumentException("boneGroup has " + boneGroup.length
                    + " entries for " + model.bones().size() + " bones");
        }
        // A copy is kept, so later changes to the caller's array cannot re-route bones. Every
        // entry must lie in 0..groups-1, or prepare throws an index exception.
        this.boneGroup = boneGroup.clone();
        this.groupSnapshot = new float[groups][];
        for (int g = 0; g < groups; g++) {
            groupSnapshot[g] = new float[0];
        }
        this.groupFloats = new int[groups];
    }

    /** Group count (1 when ungrouped). */
    public int groupCount() {
        return boneGroup == null ? 1 : groupFloats.length;
    }

    /**
     * Updates the {@link GeometryModel#updateTransforms() transforms}, then snapshots every
     * visible bone once into its group (or into the single snapshot when ungrouped).
     */
    public void prepare() {
        model.updateTransforms();
        if (boneGroup == null) {
            capture();
            return;
        }
        // Each prepare starts the write offsets from zero. Data from the last frame beyond the new
        // offset stays in the array but is never read.
        Arrays.fill(groupFloats, 0);
        List<GeometryBone> bones = model.bones();
        // Size each group from the source mesh lengths of its visible bones.
        int[] needed = new int[groupFloats.length];
        for (int i = 0; i < bones.size(); i++) {
            GeometryBone bone = bones.get(i);
            if (bone.effectivelyVisible()) {
                // The grouped path sizes each group by the source data length of its visible
                // bones, so the snapshot array is never overrun when the bones are written into
                // it.
                needed[boneGroup[i]] += bone.mesh().data().length;
            }
        }
        for (int g = 0; g < needed.length; g++) {
            if (groupSnapshot[g].length < needed[g]) {
                groupSnapshot[g] = new float[needed[g]];
            }
        }
        for (int i = 0; i < bones.size(); i++) {
            GeometryBone bone = bones.get(i);
            // Empty meshes are skipped. groupFloats[g] then only counts floats that were actually
            // written, and count == 0 in submitGroup means nothing was emitted.
            if (bone.effectivelyVisible() && !bone.mesh().isEmpty()) {
                int g = boneGroup[i];
                groupFloats[g] = transformInto(bone, groupSnapshot[g], groupFloats[g]);
            }
        }
    }

    /**
     * Submits one group's snapshot taken by {@link #prepare}. Empty groups submit nothing.
     */
    public void submitGroup(PoseStack poseStack, SubmitNodeCollector collector, int group,
                            RenderType renderType, int packedLight, int packedOverlay, int color) {
        // Before setBoneGroups is called, any group index falls back to the single whole-model
        // snapshot.
        if (boneGroup == null) {
            // Ungrouped: submit the whole-model snapshot.
            emit(poseStack, collector, renderType, packedLight, packedOverlay, color);
            return;
        }
        int count = groupFloats[group];
        if (count == 0) {
            return;
        }
        // The array and count are captured before the call, so the deferred lambda writes this
        // frame's snapshot. A later prepare that grows the array swaps in a new object and leaves
        // this one alone.
        final float[] data = groupSnapshot[group];
        collector.submitCustomGeometry(poseStack, renderType, (pose, buffer) ->
                write(pose, buffer, data, count, packedLight, packedOverlay, color));
    }

    /**
     * Updates the transforms, snapshots the whole model and submits it in one pass.
     * {@code color} is a packed ARGB tint ({@code 0xFFFFFFFF} = none).
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, RenderType renderType,
                       int packedLight, int packedOverlay, int color) {
        model.updateTransforms();
        capture();
        emit(poseStack, collector, renderType, packedLight, packedOverlay, color);
    }

    /**
     * The emissive sub-pass: re-emits the last captured snapshot (per group when grouped) under
     * {@code emissiveType} at full bright with no overlay, without re-transforming.
     */
    public void submitEmissive(PoseStack poseStack, SubmitNodeCollector collector, RenderType emissiveType, int color) {
        if (boneGroup != null) {
            for (int g = 0; g < groupFloats.length; g++) {
                submitGroup(poseStack, collector, g, emissiveType, FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, color);
            }
            return;
        }
        // Nothing has been captured yet, or no bone was visible, so the emissive pass submits
        // nothing.
        if (floats == 0) {
            return;
        }
        emit(poseStack, collector, emissiveType, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
    }

    private void emit(PoseStack poseStack, SubmitNodeCollector collector, RenderType renderType,
                      int packedLight, int packedOverlay, int color) {
        if (floats == 0) {
            return;
        }
        final float[] data = snapshot;
        final int count = floats;
        collector.submitCustomGeometry(poseStack, renderType, (pose, buffer) ->
                write(pose, buffer, data, count, packedLight, packedOverlay, color));
    }

    // ─── snapshot-then-emit ────────────────────────────────────────────────────

    /** Snapshot scratch — vertices pre-transformed, 1/16 folded in. */
    private float[] snapshot = new float[0];
    private int floats;

    /** Bakes the per-frame vertex data of all visible bones into {@link #snapshot}. */
    private void capture() {
        int needed = 0;
        for (GeometryBone bone : model.bones()) {
            if (bone.effectivelyVisible()) {
                needed += bone.mesh().data().length;
            }
        }
        if (snapshot.length < needed) {
            snapshot = new float[needed];
        }
        // floats is the summed mesh length of the visible bones. It matches the data written,
        // because an empty mesh adds 0.
        floats = needed;
        int at = 0;
        for (GeometryBone bone : model.bones()) {
            if (bone.effectivelyVisible() && !bone.mesh().isEmpty()) {
                at = transformInto(bone, snapshot, at);
            }
        }
    }

    /**
     * Bakes one bone's data into {@code snapshot} at {@code at}: rigid vertices use the bone
     * matrix, skinned vertices the per-vertex matrix ({@code GeometryBone#vertexTransform}),
     * then positions are scaled by 1/16. Normals are rotated and renormalized unless near zero
     * length. Returns the next write offset. Must run after
     * {@link GeometryModel#updateTransforms()}.
     */
    private static int transformInto(GeometryBone bone, float[] snapshot, int at) {
        float[] src = bone.mesh().data();
        Matrix4f m = bone.transform();
        boolean skinned = bone.skinBones() != null;
        // 8 floats per vertex: position xyz, uv, normal xyz.
        for (int i = 0; i < src.length; i += 8) {
            if (skinned) {
                // For a skinned mesh, each vertex picks its matrix by vertex index (i / 8), and
                // that matrix replaces the bone matrix.
                m = bone.vertexTransform(i / 8);
            }
            float x = src[i];
            float y = src[i + 1];
            float z = src[i + 2];
            // Position (homogeneous w = 1): rotate + translate + fold 1/16 in one pass.
            snapshot[at]     = (m.m00() * x + m.m10() * y + m.m20() * z + m.m30()) * TO_BLOCKS;
            snapshot[at + 1] = (m.m01() * x + m.m11() * y + m.m21() * z + m.m31()) * TO_BLOCKS;
            snapshot[at + 2] = (m.m02() * x + m.m12() * y + m.m22() * z + m.m32()) * TO_BLOCKS;
            snapshot[at + 3] = src[i + 3]; // u
            snapshot[at + 4] = src[i + 4]; // v
            // Normal: rotation only; renormalized unless its length is near zero.
            float nx = src[i + 5];
            float ny = src[i + 6];
            float nz = src[i + 7];
            float tx = m.m00() * nx + m.m10() * ny + m.m20() * nz;
            float ty = m.m01() * nx + m.m11() * ny + m.m21() * nz;
            float tz = m.m02() * nx + m.m12() * ny + m.m22() * nz;
            float len = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Near-zero normals are left unnormalized. This keeps the division from producing NaN
            // or Infinity.
            if (len > 1.0e-6F) {
                tx /= len;
                ty /= len;
                tz /= len;
            }
            snapshot[at + 5] = tx;
            snapshot[at + 6] = ty;
            snapshot[at + 7] = tz;
            at += 8;
        }
        return at;
    }

    /** Emit a snapshot into the vertex buffer. */
    private static void write(PoseStack.Pose pose, VertexConsumer buffer,
                              float[] data, int count, int packedLight, int packedOverlay, int color) {
        // count is in floats, and each vertex takes 8 of them, so a count of 24 emits 3 vertices.
        for (int i = 0; i < count; i += 8) {
            buffer.addVertex(pose, data[i], data[i + 1], data[i + 2])
                    .setColor(color)
                    .setUv(data[i + 3], data[i + 4])
                    .setOverlay(packedOverlay)
                    .setLight(packedLight)
                    .setNormal(pose, data[i + 5], data[i + 6], data[i + 7]);
        }
    }
}
