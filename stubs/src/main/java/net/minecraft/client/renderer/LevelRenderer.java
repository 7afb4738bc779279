// Stand-in for the game's net.minecraft.client.renderer.LevelRenderer: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

/** The stand-in draws no world: a frame walks the terrain hooks with no sections to draw. */
public class LevelRenderer {
    private final TextureManager textureManager;
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();

    public LevelRenderer(TextureManager textureManager) {
        this.textureManager = textureManager;
        if (!(textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas)) {
            textureManager.register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas());
        }
    }

    public ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections() {
        return visibleSections;
    }

    public SectionRenderDispatcher sectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    public void render(GraphicsResourceAllocator resourceAllocator, DeltaTracker deltaTracker, boolean renderOutline,
            CameraRenderState camera, Matrix4fc modelViewMatrix, GpuBufferSlice terrainFog, Vector4f fogColor,
            boolean shouldRenderSky) {
        sectionRenderDispatcher.uploadTerrainBuffersToGpu();
        ChunkSectionsToRender sections = prepareChunkRenders(modelViewMatrix);
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        sections.renderGroup(ChunkSectionLayerGroup.OPAQUE, sampler);
        sections.renderGroup(ChunkSectionLayerGroup.TRANSLUCENT, sampler);
    }

    private ChunkSectionsToRender prepareChunkRenders(Matrix4fc modelView) {
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> draws = new EnumMap<>(ChunkSectionLayer.class);
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) draws.put(layer, new Int2ObjectOpenHashMap<>());
        return new ChunkSectionsToRender(null, draws, 0, new GpuBufferSlice[0]);
    }
}
