// Stand-in for the game's com.mojang.blaze3d.vertex.BufferBuilder: not the real thing; takes vertices and keeps none.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

public class BufferBuilder implements VertexConsumer {
    private final boolean blockFormat;
    private final boolean entityFormat;

    public BufferBuilder(VertexFormat format) {
        this.blockFormat = format == DefaultVertexFormat.BLOCK;
        this.entityFormat = format == DefaultVertexFormat.ENTITY;
    }

    /**
     * Stores nothing, as the setters below also do; the game's builder writes vertex data into its
     * buffer.
     */
    public void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setColor(int argb) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    @Override public VertexConsumer setLineWidth(float width) { return this; }
}
