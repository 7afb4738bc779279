// Stand-in for the game's com.mojang.blaze3d.systems.RenderPass: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.IntBuffer;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import org.lwjgl.PointerBuffer;

public class RenderPass implements AutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    public void setUniform(String name, GpuBuffer buffer) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
    }

    /**
     * The draw methods here issue nothing, unlike the game's render pass, which submits each draw
     * to the GPU.
     */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
    }

    /**
     * The uploader callback of each Draw never runs here, unlike in the game.
     */
    public <T> void drawMultipleIndexed(List<Draw<T>> draws, GpuBuffer indexBuffer, IndexType indexType,
            Collection<String> dynamicUniforms, T uniformArgument) {
    }

    public void multiDrawIndexed(PointerBuffer firstIndexOffsets, IntBuffer indexCounts, IntBuffer baseVertices, int drawCount) {
    }

    @Override
    public void close() {
    }

    public interface UniformUploader {
        void upload(String name, GpuBufferSlice slice);
    }

    public record Draw<T>(int slot, GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int firstIndex,
            int indexCount, int baseVertex, BiConsumer<T, UniformUploader> uniformUploaderConsumer) {
    }
}
