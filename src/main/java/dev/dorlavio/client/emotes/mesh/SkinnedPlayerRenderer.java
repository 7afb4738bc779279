/*
 * Deforms a player mesh by a rig pose and submits its visible quads as custom geometry. Each
 * submit picks the wide or slim skinner, skins the pose, then captures the enabled layers into the
 * shared snapshot buffer, with floats marking how much of it is valid. A copy of that range goes
 * to a deferred callback that writes one vertex per eight floats. Because snapshot and floats are
 * reused across calls, capture must come straight before the copy.
 */
package dev.dorlavio.client.emotes.mesh;

import java.util.Arrays;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dorlavio.client.emotes.rig.RigPose;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Software-skins a player model and submits the result as raw textured quads
 * through custom geometry.
 */
public final class SkinnedPlayerRenderer {

    /**
     * Each overlay layer has its own bit, so a mask can switch them on and off independently; the
     * base layer has no bit because it is always drawn.
     */
    public static final int LAYER_HAT = 1;
    public static final int LAYER_JACKET = 1 << 1;
    public static final int LAYER_LEFT_SLEEVE = 1 << 2;
    public static final int LAYER_RIGHT_SLEEVE = 1 << 3;
    public static final int LAYER_LEFT_PANTS = 1 << 4;
    public static final int LAYER_RIGHT_PANTS = 1 << 5;
    /**
     * All six layer bits together, 1 + 2 + 4 + 8 + 16 + 32 = 63.
     */
    public static final int ALL_LAYERS = 0b111111;

    /**
     * Combines the flags into a mask; for example, hat and jacket alone give 1 | 2 = 3.
     */
    public static int layerMask(boolean hat, boolean jacket, boolean leftSleeve,
            boolean rightSleeve, boolean leftPants, boolean rightPants) {
        return (hat ? LAYER_HAT : 0) | (jacket ? LAYER_JACKET : 0)
                | (leftSleeve ? LAYER_LEFT_SLEEVE : 0) | (rightSleeve ? LAYER_RIGHT_SLEEVE : 0)
                | (leftPants ? LAYER_LEFT_PANTS : 0) | (rightPants ? LAYER_RIGHT_PANTS : 0);
    }

    /** Only the base layer. */
    public static final int NO_LAYERS = 0;

    /** position(3) uv(2) normal(3). */
    private static final int STRIDE = 8;
    /**
     * Model pixel height that maps to render y 0, so a vertex at pixel y 24 lands at 0 and one at
     * pixel y 0 lands at 24/16 = 1.5 blocks up.
     */
    private static final float MODEL_Y_ORIGIN = 24f;
    /**
     * Sixteen model pixels make one block.
     */
    private static final float TO_BLOCKS = 1f / 16f;

    /**
     * Each skinner is built on first use and kept for later calls.
     */
    private MeshSkinner wide;
    private MeshSkinner slim;
    /**
     * Grows but never shrinks; only the first floats entries come from the latest capture.
     */
    private float[] snapshot = new float[0];
    private int floats;

    public void submit(PoseStack poseStack, SubmitNodeCollector collector,
            Identifier skinTexture, boolean slimArms, RigPose pose,
            int packedLight, int packedOverlay, int layerMask, int color) {
        // Uses the translucent entity render type for the given skin texture.
        submit(poseStack, collector, RenderTypes.entityTranslucent(skinTexture),
                slimArms, pose, packedLight, packedOverlay, layerMask, color);
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector,
            RenderType renderType, boolean slimArms, RigPose pose,
            int packedLight, int packedOverlay, int layerMask, int color) {
        // skin must run before capture, which reads the skinner's positions and normals.
        MeshSkinner skinner = skinner(slimArms);
        skinner.skin(pose);
        capture(skinner, pose, layerMask);
        // Nothing is submitted when every face was hidden or masked out.
        if (floats == 0) return;
        // The callback gets the array and count as they stand now. The shared array is copied, so
        // the next submit on this renderer cannot overwrite it before a deferred write reads it.
        float[] data = Arrays.copyOf(snapshot, floats);
        int count = floats;
        collector.submitCustomGeometry(poseStack, renderType,
                (p, buffer) -> write(p, buffer, data, count, packedLight, packedOverlay, color));
    }

    private MeshSkinner skinner(boolean slimArms) {
        if (slimArms) {
            if (slim == null) slim = new MeshSkinner(PlayerMeshes.slim());
            return slim;
        }
        if (wide == null) wide = new MeshSkinner(PlayerMeshes.wide());
        return wide;
    }

    /**
     * Snapshots each face of the enabled layers whose bone is currently
     * visible, converted to render space.
     */
    private void capture(MeshSkinner skinner, RigPose pose, int layerMask) {
        CMesh mesh = skinner.mesh();
        // Upper bound: eight floats for each index, reached only when every face is captured.
        int needed = mesh.indices().length * STRIDE;
        if (snapshot.length < needed) snapshot = new float[needed];

        float[] pos = skinner.positions();
        float[] nrm = skinner.normals();
        float[] uv = mesh.uvs();
        int[] indices = mesh.indices();

        int at = 0;
        for (CMesh.Layer layer : mesh.layers()) {
            if (!layerEnabled(layer.name(), layerMask)) continue;
            for (int f = layer.firstFace(), last = f + layer.faceCount(); f < last; f++) {
                // Faces whose bone is hidden are dropped; a fresh RigPose hides the prop and
                // ground bones.
                if (!pose.visible[mesh.faceBone(f)]) continue;
                // Each face is a quad, read as four consecutive entries of indices.
                for (int k = 0; k < 4; k++) {
                    int v = indices[f * 4 + k];
                    // blockbench space (pixels, y down) -> render space (blocks, y up)
                    snapshot[at]     = pos[v * 3] * TO_BLOCKS;
                    // The y axis is flipped; a vertex at pixel y 12 becomes (24 - 12) / 16 = 0.75
                    // blocks.
                    snapshot[at + 1] = (MODEL_Y_ORIGIN - pos[v * 3 + 1]) * TO_BLOCKS;
                    snapshot[at + 2] = pos[v * 3 + 2] * TO_BLOCKS;
                    // Texture coordinates are copied as they are, without scaling.
                    snapshot[at + 3] = uv[v * 2];
                    snapshot[at + 4] = uv[v * 2 + 1];
                    snapshot[at + 5] = nrm[v * 3];
                    snapshot[at + 6] = -nrm[v * 3 + 1]; // normals: same y-flip
                    snapshot[at + 7] = nrm[v * 3 + 2];
                    at += STRIDE;
                }
            }
        }
        // Each captured face adds 4 * 8 = 32 floats, so floats is always a multiple of 32.
        floats = at;
    }

    /**
     * Layer names not in this list are never drawn.
     */
    private static boolean layerEnabled(String name, int mask) {
        return switch (name) {
            case "base" -> true;
            case "hat" -> (mask & LAYER_HAT) != 0;
            case "jacket" -> (mask & LAYER_JACKET) != 0;
            case "left_sleeve" -> (mask & LAYER_LEFT_SLEEVE) != 0;
            case "right_sleeve" -> (mask & LAYER_RIGHT_SLEEVE) != 0;
            case "left_pants" -> (mask & LAYER_LEFT_PANTS) != 0;
            case "right_pants" -> (mask & LAYER_RIGHT_PANTS) != 0;
            default -> false;
        };
    }

    private static void write(PoseStack.Pose pose, VertexConsumer buffer, float[] data, int count,
            int packedLight, int packedOverlay, int color) {
        // count is a multiple of STRIDE, so each pass reads exactly one vertex.
        for (int i = 0; i < count; i += STRIDE) {
            // Position and normal are transformed by the callback's pose, while colour, overlay
            // and light are the same for every vertex.
            buffer.addVertex(pose, data[i], data[i + 1], data[i + 2])
                    .setColor(color)
                    .setUv(data[i + 3], data[i + 4])
                    .setOverlay(packedOverlay)
                    .setLight(packedLight)
                    .setNormal(pose, data[i + 5], data[i + 6], data[i + 7]);
        }
    }
}
