// Stand-in for the game's com.mojang.blaze3d.buffers.GpuBufferSlice: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
