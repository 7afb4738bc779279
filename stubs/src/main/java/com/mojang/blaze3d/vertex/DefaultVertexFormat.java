// Stand-in for the game's com.mojang.blaze3d.vertex.DefaultVertexFormat: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat(28);
    public static final VertexFormat ENTITY = new VertexFormat(36);

    private DefaultVertexFormat() {}
}
