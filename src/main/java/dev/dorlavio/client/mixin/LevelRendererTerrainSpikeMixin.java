/*
 * Replaces LevelRenderer.prepareChunkRenders, while TerrainSpike is enabled, with its own build of
 * the terrain draw list, and times that build. Under the section dispatcher's lock it walks the
 * visible sections, gives each section with a usable layer one chunk-section uniform entry, and
 * files each layer draw into a per-layer map keyed by a hash of its buffers. The uniform entries
 * are then written in one call and their slices go into the returned ChunkSectionsToRender. Counts
 * go to TerrainSpike, and each draw also goes to TerrainMultiDraw when its frame began.
 */
package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dorlavio.client.perf.TerrainMultiDraw;
import dev.dorlavio.client.perf.TerrainSpike;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Terrain draw-submission spike ({@link TerrainSpike}): a gated HEAD injection on
 * {@code prepareChunkRenders} that builds the per-layer draw groups itself and records
 * per-layer draw counts, group counts and section counts, optionally feeding each draw
 * to {@link TerrainMultiDraw}.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererTerrainSpikeMixin {

    /**
     * Used only to fetch the block atlas, whose view and level-0 size go into every section's
     * uniform entry.
     */
    @Shadow
    @Final
    private TextureManager textureManager;

    @Shadow
    public abstract ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections();

    @Shadow
    public abstract SectionRenderDispatcher sectionRenderDispatcher();

    /**
     * Setting a return value on the callback cancels the vanilla body, so vanilla's own
     * preparation runs only when the early return below is taken.
     */
    @Inject(method = "prepareChunkRenders", at = @At("HEAD"), cancellable = true)
    private void dorlavio$prepareChunkRenders(Matrix4fc modelView, CallbackInfoReturnable<ChunkSectionsToRender> cir) {
        if (!TerrainSpike.enabled()) return;
        // The measured span covers TerrainSpike.beginFrame and the whole list build, lock wait
        // included.
        long t0 = System.nanoTime();
        TerrainSpike.beginFrame();
        cir.setReturnValue(dorlavio$buildDrawList(modelView));
        TerrainSpike.notePrepareNanos(System.nanoTime() - t0);
    }

    @Unique
    private ChunkSectionsToRender dorlavio$buildDrawList(Matrix4fc modelView) {
        // Every layer gets an empty group map up front, so lookups by layer below never see null
        // and layers with no draws report zero groups.
        EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer = new EnumMap<>(ChunkSectionLayer.class);
        ChunkSectionLayer[] layers = ChunkSectionLayer.values();

        for (ChunkSectionLayer layer: layers) {
            drawGroupsPerLayer.put(layer, new Int2ObjectOpenHashMap<>());
        }

        // Largest index count among draws with no custom index buffer; draws that bring their own
        // index buffer do not raise it.
        int maxIndicesRequired = 0;
        List<DynamicUniforms.ChunkSectionInfo> chunkSectionInfos = new ArrayList<>();
        GpuTextureView atlasView = this.textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        int atlasWidth = atlasView.getWidth(0);
        int atlasHeight = atlasView.getHeight(0);
        int[] drawsPerLayer = new int[ChunkSectionLayer.values().length];
        int sectionsVisited = 0;
        int sectionsDrawn = 0;
        // The result is kept so noteDraw and endFrame run only for a frame TerrainMultiDraw agreed
        // to begin, even when the dispatcher is null.
        boolean multiDraw = TerrainMultiDraw.beginFrame();
        SectionRenderDispatcher dispatcher = this.sectionRenderDispatcher();
        if (dispatcher != null) {
            dispatcher.lock();

            try {
                ObjectListIterator<SectionRenderDispatcher.RenderSection> it = this.visibleSections().iterator();
                while (it.hasNext()) {
                    SectionRenderDispatcher.RenderSection section = it.next();
                    SectionMesh sectionMesh = section.getSectionMesh();
                    BlockPos sectionOrigin = section.getRenderOrigin();
                    long millis = Util.getMillis();
                    // lazily added to chunkSectionInfos
                    int uniformIdx = -1;
                    // uniformIdx stays -1 until the section's first usable layer, so a section
                    // with no drawable layer adds no uniform entry and is not counted as drawn,
                    // though sectionsVisited still counts it.
                    float visibility = 0.0F;
                    sectionsVisited++;

                    for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                        SectionMesh.SectionDraw sectionDraw = sectionMesh.getSectionDraw(layer);
                        SectionRenderDispatcher.RenderSectionBufferSlice bufferSlice = dispatcher.getRenderSectionSlice(sectionMesh, layer);
                        // A layer is usable only with both a draw and a buffer slice and, if it
                        // uses a custom index buffer, a non-null one.
                        if (bufferSlice == null || sectionDraw == null) continue;
                        // skip draws whose custom index buffer is missing.
                        if (sectionDraw.hasCustomIndexBuffer() && bufferSlice.indexBuffer() == null) continue;

                        if (uniformIdx == -1) {
                            uniformIdx = chunkSectionInfos.size();
                            visibility = section.getVisibility(millis);
                            chunkSectionInfos.add(new DynamicUniforms.ChunkSectionInfo(new Matrix4f(modelView), sectionOrigin.getX(), sectionOrigin.getY(), sectionOrigin.getZ(), visibility, atlasWidth, atlasHeight));
                            sectionsDrawn++;
                        }
                        // Grouping key: draws with equal keys share one list. TRANSLUCENT keeps
                        // the bare seed, so all its draws land in one group; other layers mix in
                        // the vertex buffer's hash, e.g. 31 * 173 + h = 5363 + h.
                        int indexing = 173;
                        VertexFormat vertexFormat = layer.pipeline().getVertexFormatBinding(0);
                        GpuBuffer gpuBuffer = bufferSlice.vertexBuffer();
                        if (layer != ChunkSectionLayer.TRANSLUCENT) indexing = 31 * indexing + gpuBuffer.hashCode();

                        int firstIndex = 0;
                        GpuBuffer indexBuffer;
                        IndexType indexType;

                        if (!sectionDraw.hasCustomIndexBuffer()) {
                            if (sectionDraw.indexCount() > maxIndicesRequired) {
                                maxIndicesRequired = sectionDraw.indexCount();
                            }
                            // just null them out
                            indexBuffer = null;
                            indexType = null;
                        } else {
                            indexBuffer = bufferSlice.indexBuffer();
                            indexType = sectionDraw.indexType();
                            if (layer != ChunkSectionLayer.TRANSLUCENT) {
                                // For non-translucent layers the key also folds in the index
                                // buffer and the index type.
                                indexing = 31 * indexing + indexBuffer.hashCode();
                                indexing = 31 * indexing + indexType.hashCode();
                            }
                            // Byte offsets become element counts: an index offset of 1200 bytes
                            // with 4-byte indices gives firstIndex 300, and likewise a vertex
                            // offset of 2800 bytes with 28-byte vertices gives baseVertex 100
                            // below.
                            firstIndex = (int) (bufferSlice.indexBufferOffset() / indexType.bytes);
                        }
                        // Effectively final copy, since the lambda cannot capture uniformIdx,
                        // which is reassigned.
                        int uniformSlot = uniformIdx;
                        int baseVertex = (int)(bufferSlice.vertexBufferOffset() / vertexFormat.getVertexSize());
                        Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> drawGroups = drawGroupsPerLayer.get(layer);
                        List<RenderPass.Draw<GpuBufferSlice[]>> draws = drawGroups.get(indexing);
                        if (draws == null) {
                            draws = new ArrayList<>();
                            drawGroups.put(indexing, draws);
                        }
                        // Each draw's uniform upload reads slices[uniformSlot], so the slot must
                        // match this section's position in chunkSectionInfos, the array written
                        // after the walk.
                        draws.add(new RenderPass.Draw<>(0, gpuBuffer, indexBuffer, indexType, firstIndex, sectionDraw.indexCount(), baseVertex, (slices, uploadDynamicUniforms) -> uploadDynamicUniforms.upload("ChunkSection", slices[uniformSlot])));
                        drawsPerLayer[layer.ordinal()]++;
                        if (multiDraw) {
                            TerrainMultiDraw.noteDraw(layer.ordinal(), indexing, sectionDraw.hasCustomIndexBuffer(), firstIndex,
                                    indexType == null ? 0 : indexType.bytes, sectionDraw.indexCount(), baseVertex,
                                    sectionOrigin.getX(), sectionOrigin.getY(), sectionOrigin.getZ(), visibility);
                        }
                    }
                }
            } finally {
                dispatcher.unlock();
            }
        }
        if (multiDraw) TerrainMultiDraw.endFrame();

        // One write for all sections, after the lock is released; with no entries an empty array
        // is written.
        GpuBufferSlice[] gpuBufferSlices = RenderSystem.getDynamicUniforms().writeChunkSections(chunkSectionInfos.toArray(new DynamicUniforms.ChunkSectionInfo[0]));

        for (ChunkSectionLayer layer : layers) {
            int ord = layer.ordinal();
            TerrainSpike.noteLayer(ord, drawsPerLayer[ord], drawGroupsPerLayer.get(layer).size());
        }
        TerrainSpike.noteSections(sectionsVisited, sectionsDrawn);

        return new ChunkSectionsToRender(atlasView, drawGroupsPerLayer, maxIndicesRequired, gpuBufferSlices);
    }
}
