// Stand-in for the game's com.mojang.blaze3d.systems.GpuDevice: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.function.Supplier;

public class GpuDevice {
    /**
     * Fixed info with every feature off.
     */
    private final DeviceInfo info = new DeviceInfo("", "OTHER", "", new DeviceFeatures(false, false));

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(size);
    }

    public void precompilePipeline(RenderPipeline pipeline) {
    }
}
