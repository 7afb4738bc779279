// Stand-in for the game's net.minecraft.client.renderer.chunk.SectionRenderDispatcher: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.StagingBuffer;
import com.mojang.blaze3d.vertex.UberGpuBuffer;

import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.core.BlockPos;

public class SectionRenderDispatcher {
    private final ReentrantLock lock = new ReentrantLock();
    private final UberGpuBuffer terrainBuffer = new UberGpuBuffer();
    private final StagingBuffer.Uploader uploader = new StagingBuffer.Uploader() {};

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /** The section's slice of the shared terrain buffers; null while the stand-in holds no meshes. */
    public RenderSectionBufferSlice getRenderSectionSlice(SectionMesh mesh, ChunkSectionLayer layer) {
        return null;
    }

    public boolean uploadTerrainBuffersToGpu() {
        return terrainBuffer.uploadStagedAllocations(RenderSystem.getDevice(), uploader);
    }

    /** The older upload path (before uploadTerrainBuffersToGpu); the game no longer calls it. */
    public boolean uploadGlobalGeomBuffersToGPU() {
        return terrainBuffer.uploadStagedAllocations(RenderSystem.getDevice(), RenderSystem.getDevice().createCommandEncoder());
    }

    public record RenderSectionBufferSlice(GpuBuffer vertexBuffer, long vertexBufferOffset,
            GpuBuffer indexBuffer, long indexBufferOffset) {
    }

    public class RenderSection {
        private final BlockPos renderOrigin;
        private final SectionMesh sectionMesh = new SectionMesh();

        public RenderSection(BlockPos renderOrigin) {
            this.renderOrigin = renderOrigin;
        }

        public SectionMesh getSectionMesh() {
            return sectionMesh;
        }

        public BlockPos getRenderOrigin() {
            return renderOrigin;
        }

        public float getVisibility(long millis) {
            return 1.0F;
        }
    }
}
