package dev.dorlavio.client.api.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Shared cloth-mesh helpers: smooth normals over a vertex lattice and quad
 * emission.
 */
public final class ClothMesh {
    private ClothMesh() {
    }

    /** Per-vertex smooth normals over a {@code w×h} vertex lattice, row-major. {@code out} is zeroed and filled (length {@code w*h*3}). */
    public static void smoothNormals(float[] pos, int w, int h, float[] out) {
        // Accumulate unnormalised face normals onto each vertex, then normalise —
        // an area-weighted average across the incident cells.
        java.util.Arrays.fill(out, 0f);
        // Each cell adds its normal to all four of its corners; edge vertices therefore get fewer
        // contributions.
        for (int r = 0; r + 1 < h; r++) {
            for (int c = 0; c + 1 < w; c++) {
                int i00 = (r * w + c) * 3;
                int i01 = i00 + 3;
                // i10 is the vertex one row down: a stride of w vertices times three floats.
                int i10 = i00 + w * 3;
                // n = (p01-p00) × (p10-p00)
                float e1x = pos[i01] - pos[i00], e1y = pos[i01+1] - pos[i00+1], e1z = pos[i01+2] - pos[i00+2];
                float e2x = pos[i10] - pos[i00], e2y = pos[i10+1] - pos[i00+1], e2z = pos[i10+2] - pos[i00+2];
                float nx = e1y * e2z - e1z * e2y;
                float ny = e1z * e2x - e1x * e2z;
                // The cross-product length is twice the triangle area, which is what weights the
                // average by area.
                float nz = e1x * e2y - e1y * e2x;
                // The corner diagonal gets the same face normal; the cell is treated as planar.
                int i11 = i10 + 3;
                out[i00] += nx; out[i00+1] += ny; out[i00+2] += nz;
                out[i01] += nx; out[i01+1] += ny; out[i01+2] += nz;
                out[i10] += nx; out[i10+1] += ny; out[i10+2] += nz;
                out[i11] += nx; out[i11+1] += ny; out[i11+2] += nz;
            }
        }
        // Vertices shared by no cell, such as in a 1-wide lattice, stay zero and take the +Z
        // fallback.
        for (int i = 0; i < out.length; i += 3) {
            float len = (float) Math.sqrt(out[i] * out[i] + out[i + 1] * out[i + 1] + out[i + 2] * out[i + 2]);
            if (len > 1e-6f) {
                out[i] /= len;
                out[i + 1] /= len;
                out[i + 2] /= len;
            } else {
                out[i + 2] = 1f; // degenerate → a safe +Z, never NaN
            }
        }
    }

    /**
     * One quad from the four lattice vertices {@code (a,b,c,d)} (offsets into
     * {@code pos}), each with its own UV and smooth normal scaled by {@code nSign}.
     */
    public static void quad(PoseStack.Pose pose, VertexConsumer buffer,
            float[] pos, float[] vNrm, int a, int b, int c, int d,
            float ua, float va, float ub, float vb, float uc, float vc, float ud, float vd,
            float nSign, int light) {
        // Vertices go out in a, b, c, d order; the caller picks the winding that matches nSign.
        vertex(pose, buffer, pos, vNrm, a, ua, va, nSign, light);
        vertex(pose, buffer, pos, vNrm, b, ub, vb, nSign, light);
        vertex(pose, buffer, pos, vNrm, c, uc, vc, nSign, light);
        vertex(pose, buffer, pos, vNrm, d, ud, vd, nSign, light);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer,
            float[] pos, float[] vNrm, int v, float u, float tv, float nSign, int light) {
        // White, unoverlaid vertex; colour comes only from the texture and light.
        buffer.addVertex(pose, pos[v], pos[v + 1], pos[v + 2])
                .setColor(255, 255, 255, 255)
                .setUv(u, tv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, vNrm[v] * nSign, vNrm[v + 1] * nSign, vNrm[v + 2] * nSign);
    }
}
