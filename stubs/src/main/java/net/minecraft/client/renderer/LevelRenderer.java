// Stand-in for the game's net.minecraft.client.renderer.LevelRenderer: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

/** The stand-in draws no world: a frame walks the terrain hooks with no sections to draw, then the entities' extraction and submits. */
public class LevelRenderer {
    private final TextureManager textureManager;
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    /**
     * Nothing in this stub adds to this list, so it stays empty; the game fills it each frame with
     * the sections visible from the camera.
     */
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private final LevelExtractor levelExtractor = new LevelExtractor();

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
        submitEntities(deltaTracker.getGameTimeDeltaPartialTick(false), camera);
    }

    /**
     * The level's entities are extracted into the level render state (see LevelExtractor), then each is
     * submitted by its renderer, so models' pose setup and layers run every frame; nothing is drawn.
     */
    private void submitEntities(float partialTick, CameraRenderState camera) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;
        LevelRenderState state = mc.gameRenderer.gameRenderState().levelRenderState;
        // A null frustum is passed, so nothing is culled; the game passes its culling frustum.
        levelExtractor.extractEntities(mc.level, mc.gameRenderer.mainCamera(), null, partialTick, state);
        SubmitNodeCollector collector = mc.gameRenderer.featureRenderDispatcher().getSubmitNodeStorage();
        List<EntityRenderer<Entity, EntityRenderState>> renderers = levelExtractor.renderers();
        for (int i = 0; i < renderers.size(); i++) {
            // Each entity gets a new pose at the origin, whereas the game translates the pose to
            // the entity's position relative to the camera.
            renderers.get(i).submit(state.entityRenderStates.get(i), new PoseStack(), collector, camera);
        }
    }

    private ChunkSectionsToRender prepareChunkRenders(Matrix4fc modelView) {
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> draws = new EnumMap<>(ChunkSectionLayer.class);
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) draws.put(layer, new Int2ObjectOpenHashMap<>());
        return new ChunkSectionsToRender(null, draws, 0, new GpuBufferSlice[0]);
    }
}
