// Stand-in for the game's com.mojang.blaze3d.vertex.UberGpuBuffer: not the real thing; named by the mod's mixin only.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;

public class UberGpuBuffer {
    public boolean uploadStagedAllocations(GpuDevice device, StagingBuffer.Uploader uploader) {
        return false;
    }

    public boolean uploadStagedAllocations(GpuDevice device, CommandEncoder encoder) {
        return false;
    }
}
