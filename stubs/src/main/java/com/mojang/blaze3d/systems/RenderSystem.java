// Stand-in for the game's com.mojang.blaze3d.systems.RenderSystem: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;

import net.minecraft.client.renderer.DynamicUniforms;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private RenderSystem() {}

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static GpuDevice tryGetDevice() {
        return DEVICE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    /**
     * Gives a new, empty holder on every call, unlike the game, which keeps one shared holder per
     * topology.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return new AutoStorageIndexBuffer();
    }

    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer;

        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || buffer.size() < indexCount * 4L) buffer = new GpuBuffer(indexCount * 4L);
            return buffer;
        }

        public IndexType type() {
            return IndexType.INT;
        }
    }
}
