// Stand-in for the game's com.mojang.blaze3d.buffers.GpuBuffer: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    private final long size;
    private boolean closed;

    public GpuBuffer(long size) {
        this.size = size;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
