// Stand-in for the game's com.mojang.blaze3d.resource.GraphicsResourceAllocator: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {};
}
