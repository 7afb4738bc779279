// Stand-in for the game's net.minecraft.client.renderer.DynamicUniforms: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4fc;

public class DynamicUniforms {
    private static final int CHUNK_SECTION_SIZE = 112;

    public GpuBufferSlice[] writeChunkSections(ChunkSectionInfo... infos) {
        // A new buffer on each call, with none of the infos written into it, while the game writes
        // each section's data into its uniform storage.
        GpuBuffer buffer = new GpuBuffer((long) infos.length * CHUNK_SECTION_SIZE);
        GpuBufferSlice[] slices = new GpuBufferSlice[infos.length];
        for (int i = 0; i < infos.length; i++) {
            slices[i] = new GpuBufferSlice(buffer, (long) i * CHUNK_SECTION_SIZE, CHUNK_SECTION_SIZE);
        }
        return slices;
    }

    public record ChunkSectionInfo(Matrix4fc modelView, int x, int y, int z, float visibility,
            int textureAtlasWidth, int textureAtlasHeight) {
    }
}
