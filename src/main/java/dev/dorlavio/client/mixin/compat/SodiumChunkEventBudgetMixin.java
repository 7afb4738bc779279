package dev.dorlavio.client.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.dorlavio.client.perf.ChunkCoalesce;

import it.unimi.dsi.fastutil.longs.LongSet;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Budgets the load drain in {@code ChunkTracker.forEachEvent}: the first {@code loadQueue} read
 * is replaced by the slice {@link ChunkCoalesce#sliceLoadQueue} returns, and the second read
 * yields that same slice, so only the processed entries are cleared.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTracker", priority = 1100, remap = false)
public abstract class SodiumChunkEventBudgetMixin {

    // Slice handed out by the first read, or null when the whole queue was used.
    @Unique private LongSet dorlavio$loadSlice;

    @ModifyExpressionValue(
        method = "forEachEvent",
        at = @At(value = "FIELD",
                 target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/map/ChunkTracker;loadQueue:Lit/unimi/dsi/fastutil/longs/LongSet;",
                 opcode = Opcodes.GETFIELD,
                 ordinal = 0),
        remap = false
    )
    private LongSet dorlavio$budgetLoadDrain(LongSet loadQueue) {
        // The slice may be the queue itself, meaning the full queue is drained this time.
        LongSet slice = ChunkCoalesce.sliceLoadQueue(loadQueue);
        // Null marks "no slice", so the clear read falls back to the real queue. Whatever was left
        // out stays queued for a later call.
        this.dorlavio$loadSlice = slice == loadQueue ? null : slice;
        return slice;
    }

    @ModifyExpressionValue(
        method = "forEachEvent",
        at = @At(value = "FIELD",
                 target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/map/ChunkTracker;loadQueue:Lit/unimi/dsi/fastutil/longs/LongSet;",
                 opcode = Opcodes.GETFIELD,
                 ordinal = 1),
        remap = false
    )
    private LongSet dorlavio$budgetLoadClear(LongSet loadQueue) {
        // Reads and resets the slice, so a stale slice cannot leak into the next forEachEvent.
        LongSet slice = this.dorlavio$loadSlice;
        this.dorlavio$loadSlice = null;
        return slice == null ? loadQueue : slice;
    }
}
