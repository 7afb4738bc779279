/*
 * Gives ChunkChurnStats a matched begin/end pair around each chunk-event pass; both injections
 * must stay in place together so each begin has a closing end.
 */
package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.ChunkChurnStats;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Chunk-event telemetry (<b>no behavior change</b>): brackets
 * {@code SodiumWorldRenderer.processChunkEvents}. {@code HEAD} → {@code beginChunkEvents()};
 * {@code RETURN} → {@code endChunkEvents()}.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", priority = 1100, remap = false)
public abstract class SodiumChunkEventsStatsMixin {

    @Inject(method = "processChunkEvents", at = @At("HEAD"), remap = false)
    private void dorlavio$churnEventsStart(CallbackInfo ci) {
        ChunkChurnStats.beginChunkEvents();
    }

    /**
     * A RETURN injection runs before each normal return, but not when the method exits by
     * throwing, in which case beginChunkEvents has no matching end.
     */
    @Inject(method = "processChunkEvents", at = @At("RETURN"), remap = false)
    private void dorlavio$churnEventsEnd(CallbackInfo ci) {
        ChunkChurnStats.endChunkEvents();
    }
}
