package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.ChunkChurnStats;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Chunk-system churn telemetry (<b>no behavior change</b>): brackets passes of Sodium's
 * {@code RenderSectionManager} for {@link dev.dorlavio.client.perf.ChunkChurnStats}.
 * <ul>
 *   <li>{@code prepareRender} {@code HEAD} → {@code beginFrame()}.
 *   <li>{@code consumeCullTaskResults(boolean)} {@code HEAD}/{@code RETURN} → time spent in
 *       blocking calls only.
 *   <li>{@code processChunkBuilds} {@code HEAD}/{@code RETURN} → time spent processing builds.
 * </ul>
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", priority = 1100, remap = false)
public abstract class SodiumChunkChurnStatsMixin {

    @Inject(method = "prepareRender", at = @At("HEAD"), remap = false)
    private void dorlavio$churnFrameEdge(CallbackInfo ci) {
        ChunkChurnStats.beginFrame();
    }

    @Inject(method = "consumeCullTaskResults", at = @At("HEAD"), remap = false)
    private void dorlavio$churnCullBlockStart(boolean blocking, CallbackInfo ci) {
        // Non-blocking calls are not timed, so begin and end must use the same flag to stay
        // paired.
        if (blocking) ChunkChurnStats.beginCullBlock();
    }

    @Inject(method = "consumeCullTaskResults", at = @At("RETURN"), remap = false)
    private void dorlavio$churnCullBlockEnd(boolean blocking, CallbackInfo ci) {
        // Fires on normal return only; an exception would leave the block open.
        if (blocking) ChunkChurnStats.endCullBlock();
    }

    @Inject(method = "processChunkBuilds", at = @At("HEAD"), remap = false)
    private void dorlavio$churnBuildsStart(CallbackInfo ci) {
        // Must stay paired with the RETURN end below.
        ChunkChurnStats.beginChunkBuilds();
    }

    @Inject(method = "processChunkBuilds", at = @At("RETURN"), remap = false)
    private void dorlavio$churnBuildsEnd(CallbackInfo ci) {
        ChunkChurnStats.endChunkBuilds();
    }
}
