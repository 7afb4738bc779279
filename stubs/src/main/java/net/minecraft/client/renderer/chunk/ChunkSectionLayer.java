// Stand-in for the game's net.minecraft.client.renderer.chunk.ChunkSectionLayer: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.resources.Identifier;

public enum ChunkSectionLayer {
    SOLID("pipeline/solid_terrain"),
    CUTOUT("pipeline/cutout_terrain"),
    TRANSLUCENT("pipeline/translucent_terrain");

    private final RenderPipeline pipeline;

    ChunkSectionLayer(String pipeline) {
        // Only location and vertex binding are set, with no shaders or blend state, unlike the
        // game's terrain pipelines.
        this.pipeline = RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace(pipeline))
                .withVertexBinding(0, DefaultVertexFormat.BLOCK)
                .build();
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }
}
