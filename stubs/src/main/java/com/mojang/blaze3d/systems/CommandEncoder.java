// Stand-in for the game's com.mojang.blaze3d.systems.CommandEncoder: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor) {
        return new RenderPass();
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor,
            GpuTextureView depthTexture, OptionalDouble clearDepth) {
        return new RenderPass();
    }

    public void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc clearColor, GpuTexture depthTexture, double clearDepth) {
    }

    /**
     * This stub writes nothing, unlike the game's encoder, which copies the data into the buffer
     * slice.
     */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
    }

    public void submit() {
    }
}
