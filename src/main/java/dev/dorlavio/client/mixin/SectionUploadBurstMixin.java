/*
 * Replaces the boolean result of the staged-allocation upload call inside the terrain upload
 * methods, so callers see "no work done" while a join mesh burst runs behind an open screen. There
 * are two injectors, one for each target method and upload signature. Each is marked require = 0,
 * so a target that is absent is skipped instead of failing.
 */
package dev.dorlavio.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.dorlavio.client.perf.PacketDrainBudget;
import dev.dorlavio.client.perf.PerfTweaks;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While {@link PerfTweaks#joinMeshBurst()} holds and a screen is open, the
 * staged terrain-upload flush is reported as having done no work.
 */
@Mixin(SectionRenderDispatcher.class)
public abstract class SectionUploadBurstMixin {
	/**
	 * Both conditions are checked on every upload call, so turning the tweak off or closing the
	 * screen restores the real result on the next call.
	 */
	private static boolean dorlavio$bursting() {
		return PerfTweaks.joinMeshBurst() && PacketDrainBudget.screenOpen();
	}

	@ModifyExpressionValue(
		method = "uploadTerrainBuffersToGpu",
		at = @At(
			value = "INVOKE",
			target = "Lcom/mojang/blaze3d/vertex/UberGpuBuffer;uploadStagedAllocations(Lcom/mojang/blaze3d/systems/GpuDevice;Lcom/mojang/blaze3d/vertex/StagingBuffer$Uploader;)Z"
		),
		require = 0
	)
	private boolean dorlavio$burstUploads262(boolean didWork) {
		// Only the reported flag changes; the upload call itself still runs.
		return dorlavio$bursting() ? false : didWork;
	}

	@ModifyExpressionValue(
		method = "uploadGlobalGeomBuffersToGPU",
		at = @At(
			value = "INVOKE",
			target = "Lcom/mojang/blaze3d/vertex/UberGpuBuffer;uploadStagedAllocations(Lcom/mojang/blaze3d/systems/GpuDevice;Lcom/mojang/blaze3d/systems/CommandEncoder;)Z"
		),
		require = 0
	)
	private boolean dorlavio$burstUploads261(boolean didWork) {
		return dorlavio$bursting() ? false : didWork;
	}
}
