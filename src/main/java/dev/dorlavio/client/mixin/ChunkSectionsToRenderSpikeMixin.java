package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import dev.dorlavio.client.perf.DorlavioTerrainPipelines;
import dev.dorlavio.client.perf.TerrainMultiDraw;
import dev.dorlavio.client.perf.TerrainSpike;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Instrumentation for terrain submission: makes the section-layer submit
 * measurable.
 *
 * <p>When {@link TerrainSpike} is enabled, {@link ChunkSectionsToRender#renderGroup}
 * is cancelled and its work is redone here, timed, with an optional collapsed
 * submit per draw group through {@link TerrainMultiDraw}. When it is disabled the
 * vanilla body runs unchanged.
 */
@Mixin(ChunkSectionsToRender.class)
public abstract class ChunkSectionsToRenderSpikeMixin {

	@Unique
	private ChunkSectionsToRender dorlavio$self() {
		return (ChunkSectionsToRender) (Object) this;
	}

	@Inject(method = "renderGroup", at = @At("HEAD"), cancellable = true)
	private void dorlavio$renderGroup(ChunkSectionLayerGroup group, GpuSampler textureSampler, CallbackInfo ci) {
		// Returning without cancelling lets the vanilla body run unchanged.
		if (!TerrainSpike.enabled()) return; // knob off -> fully vanilla
		// The timing covers only the submit and excludes vanilla's cancelled body.
		long t0 = System.nanoTime();
		dorlavio$submitGroup(group, textureSampler);
		TerrainSpike.noteSubmitNanos(System.nanoTime() - t0);
		// Cancelled only after our own submit, so the group is never drawn twice.
		ci.cancel();
	}

	// Mirrors vanilla's renderGroup body, with a collapsed-submit attempt per draw group.
	@Unique
	private void dorlavio$submitGroup(ChunkSectionLayerGroup group, GpuSampler textureSampler) {
		ChunkSectionsToRender self = dorlavio$self();
		RenderSystem.AutoStorageIndexBuffer sequentialBuffer = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		int maxIndicesRequired = self.maxIndicesRequired();
		// With no indices required there is no shared index buffer, and the collapsed path refuses
		// the group.
		GpuBuffer sharedIndexBuffer = maxIndicesRequired == 0 ? null : sequentialBuffer.getBuffer(maxIndicesRequired);
		IndexType sharedIndexType = maxIndicesRequired == 0 ? null : sequentialBuffer.type();
		ChunkSectionLayer[] orderedLayers = group.layers();
		Minecraft minecraft = Minecraft.getInstance();
		// Wireframe needs both the debug-hotkeys build flag and the runtime toggle.
		boolean isWireframe = SharedConstants.DEBUG_HOTKEYS && minecraft.wireframe;
		RenderTarget target = group.outputTarget();

		// One render pass covers every layer in the group; try-with-resources closes it even if a
		// draw throws.
		try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(
						() -> "Section layers for " + group.label(),
						target.getColorTextureView(),
						Optional.empty(),
						target.getDepthTextureView(),
						OptionalDouble.empty()
				)) {
			RenderSystem.bindDefaultUniforms(renderPass);
			renderPass.bindTexture("Sampler0", self.textureView(), textureSampler);
			renderPass.bindTexture(
					"Sampler2",
					minecraft.gameRenderer.lightmap(),
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)
			);
			GpuBufferSlice[] chunkSectionInfos = self.chunkSectionInfos();
			// Tracks the bound pipeline so that setPipeline is called only when it changes.
			RenderPipeline lastPipeline = null;

			for (ChunkSectionLayer layer : orderedLayers) {
				RenderPipeline pipelineToUse = isWireframe ? RenderPipelines.WIREFRAME : layer.pipeline();
				// Assumed present for every layer in the group; a missing layer would throw a
				// NullPointerException here.
				Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> drawGroups = self.drawGroupsPerLayer().get(layer);

				for (Int2ObjectMap.Entry<List<RenderPass.Draw<GpuBufferSlice[]>>> entry : drawGroups.int2ObjectEntrySet()) {
					List<RenderPass.Draw<GpuBufferSlice[]>> draws = entry.getValue();
					// Empty groups are skipped, so neither path sees an empty draw list.
					if (draws.isEmpty()) continue;

					// Try the collapsed submit first; if it draws the whole group, move on
					// to the next group. Otherwise the group goes through vanilla's
					// drawMultipleIndexed below.
					if (dorlavio$trySubmitCollapsed(renderPass, layer, entry.getIntKey(), draws, isWireframe, sharedIndexBuffer, sharedIndexType, chunkSectionInfos)) {
						// The collapsed path bound its own pipeline, so the cached value no longer
						// matches what is bound.
						lastPipeline = null; // pipeline changed; force a fresh setPipeline next time
						continue;
					}
					// A refused or failed collapsed submit may already have bound its own pipeline.
					lastPipeline = null;

					if (lastPipeline != pipelineToUse) {
						lastPipeline = pipelineToUse;
						renderPass.setPipeline(pipelineToUse);
					}

					// Translucent draws are submitted in reverse order, as vanilla does.
					List<RenderPass.Draw<GpuBufferSlice[]>> orderedDraws = layer == ChunkSectionLayer.TRANSLUCENT ? draws.reversed() : draws;
					// Draws use the shared index buffer; a null buffer is passed through when no
					// indices are required.
					renderPass.drawMultipleIndexed(orderedDraws, sharedIndexBuffer, sharedIndexType, List.of("ChunkSection"), chunkSectionInfos);
				}
			}
		}
	}

	/**
	 * Submits a non-translucent, non-wireframe draw group through
	 * {@link TerrainMultiDraw}: binds the Dorlavio pipeline for the layer, the first
	 * draw's vertex buffer, the shared index buffer and the {@code ChunkSection} and
	 * {@code DorlavioSections} uniforms, then lets {@link TerrainMultiDraw} draw.
	 *
	 * <p>Returns {@code false} when the group can't be collapsed or the submit fails,
	 * so the caller draws it through vanilla instead.
	 */
	@Unique
	private boolean dorlavio$trySubmitCollapsed(RenderPass renderPass, ChunkSectionLayer layer, int drawGroupKey,
			List<RenderPass.Draw<GpuBufferSlice[]>> draws, boolean isWireframe,
			GpuBuffer sharedIndexBuffer, IndexType sharedIndexType, GpuBufferSlice[] chunkSectionInfos) {
		// Translucent groups need reverse ordering and wireframe needs its own pipeline, so both
		// stay on the vanilla path.
		if (isWireframe || layer == ChunkSectionLayer.TRANSLUCENT
				|| sharedIndexBuffer == null || chunkSectionInfos.length == 0) return false;
		if (!TerrainMultiDraw.canSubmit(layer.ordinal(), drawGroupKey)) return false;
		RenderPipeline pipeline = DorlavioTerrainPipelines.forLayer(layer.ordinal());
		GpuBuffer table = TerrainMultiDraw.sectionTable(layer.ordinal(), drawGroupKey);
		// Either piece being missing means the group isn't ready; vanilla draws it instead.
		if (pipeline == null || table == null) return false;
		try {
			renderPass.setPipeline(pipeline);
			// Only the first draw's vertex buffer is bound; the section table must describe every
			// draw in the group relative to it.
			renderPass.setVertexBuffer(0, draws.get(0).vertexBuffer().slice());
			renderPass.setIndexBuffer(sharedIndexBuffer, sharedIndexType);
			// Only the first section info is bound; per-draw data comes from DorlavioSections.
			renderPass.setUniform("ChunkSection", chunkSectionInfos[0]);
			renderPass.setUniform("DorlavioSections", table);
			return TerrainMultiDraw.submitGroup(renderPass, layer.ordinal(), drawGroupKey);
		} catch (Throwable dispatchFail) {
			TerrainMultiDraw.noteSubmitFailure(dispatchFail);
			return false;
		}
	}
}
