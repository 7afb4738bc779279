package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.PerfTweaks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the {@code 512} limit used in Sodium's {@code ClonedChunkSectionCache.acquire()} to 2048
 * when {@link PerfTweaks#chunkCloneCache} is on; otherwise the stock value is kept.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache", priority = 1100, remap = false)
public abstract class SodiumChunkCloneCacheMixin {

    @ModifyConstant(method = "acquire", constant = @Constant(intValue = 512), remap = false)
    private int dorlavio$cloneCacheCeiling(int stock) {
        // The new ceiling is read on every call, so toggling the tweak takes effect on the next
        // acquire.
        return PerfTweaks.chunkCloneCache() ? 2048 : stock;
    }
}
