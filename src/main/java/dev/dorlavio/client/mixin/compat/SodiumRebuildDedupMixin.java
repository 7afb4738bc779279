package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.ChunkCoalesce;

import it.unimi.dsi.fastutil.longs.LongList;

import net.minecraft.core.SectionPos;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes Sodium's {@code RenderSectionManager.scheduleRebuild} requests through {@link ChunkCoalesce}:
 * a request it holds back is cancelled right after the {@code ClonedChunkSectionCache} invalidation,
 * and held-back sections are re-scheduled once they fall due at the start of a frame.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager",
        priority = 1100, remap = false)
public abstract class SodiumRebuildDedupMixin {
    @Shadow(remap = false) private Vector3dc cameraPosition;

    @Shadow(remap = false)
    public abstract void scheduleRebuild(int x, int y, int z, boolean important);

    /**
     * At the top of each frame's chunk prep, hands every due held-back section back to the real
     * {@code scheduleRebuild}, inside a release window so those calls are not held back again.
     * Returns early when nothing is due.
     */
    @Inject(method = "prepareRender", at = @At("HEAD"), remap = false)
    private void dorlavio$releaseCoalesced(CallbackInfo ci) {
        // beginFrame runs before the empty check, so ChunkCoalesce receives the camera position
        // every frame, even on frames where nothing is due.
        ChunkCoalesce.beginFrame(this.cameraPosition);
        LongList due = ChunkCoalesce.pollDue();
        if (due.isEmpty()) {
            return;
        }

        // The release window is opened only when there is something to release. endRelease sits in
        // finally, so an exception from one rebuild cannot leave the window open into later
        // requests.
        ChunkCoalesce.beginRelease();
        try {
            for (int i = 0; i < due.size(); i++) {
                long pos = due.getLong(i);
                // Due entries are packed SectionPos longs, unpacked here with SectionPos.x/y/z.
                // Released sections always go back with important set to false.
                this.scheduleRebuild(SectionPos.x(pos), SectionPos.y(pos), SectionPos.z(pos), false);
            }
        } finally {
            ChunkCoalesce.endRelease();
        }
    }

    /**
     * {@code destroy()} tears down Sodium's render section manager; anything still held back is
     * dropped with it.
     */
    @Inject(method = "destroy", at = @At("HEAD"), remap = false)
    private void dorlavio$discardCoalesced(CallbackInfo ci) {
        ChunkCoalesce.discard();
    }

    /**
     * Cancels the rest of a rebuild request that {@link ChunkCoalesce} decides to hold back. Checked
     * right after the cache invalidation, so the invalidation itself always happens.
     */
    @Inject(method = "scheduleRebuild",
            at = @At(value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/world/cloned/ClonedChunkSectionCache;invalidate(J)V",
                    shift = At.Shift.AFTER),
            cancellable = true, remap = false)
    private void dorlavio$coalesceRebuild(int x, int y, int z, boolean important, CallbackInfo ci) {
        // A true result means ChunkCoalesce kept the request. It comes back through
        // dorlavio$releaseCoalesced once pollDue reports it due.
        if (ChunkCoalesce.noteRebuildRequest(x, y, z, important)) {
            ci.cancel();
        }
    }
}
