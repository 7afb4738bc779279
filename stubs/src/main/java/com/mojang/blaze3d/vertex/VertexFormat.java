// Stand-in for the game's com.mojang.blaze3d.vertex.VertexFormat: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }
}
