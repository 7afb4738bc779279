package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.PerfTweaks;
import dev.dorlavio.client.perf.PunchyScanCache;

import net.minecraft.client.renderer.item.ItemModelResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caches the result of {@code ItemModelResolver.isOutlinePackBypassActive}.
 *
 * When the cache tweak is on and {@link PunchyScanCache} holds a value, that value is returned
 * without running the method; every computed result is stored back into the cache.
 */
@Mixin(value = ItemModelResolver.class, priority = 1100)
public abstract class PunchyOutlineScanCacheMixin {
    @Inject(method = "isOutlinePackBypassActive()Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dorlavio$cachedOutlineBypass(CallbackInfoReturnable<Boolean> cir) {
        // With the tweak off the method always runs, but the RETURN injector still stores its
        // result.
        if (!PerfTweaks.punchyScanCache()) return;
        Boolean cached = PunchyScanCache.cached();
        // Setting the return value at HEAD cancels the rest of the method; a null cache lets it
        // compute.
        if (cached != null) cir.setReturnValue(cached);
    }

    @Inject(method = "isOutlinePackBypassActive()Z", at = @At("RETURN"), remap = false)
    private static void dorlavio$storeOutlineBypass(CallbackInfoReturnable<Boolean> cir) {
        // Also runs when the cache was switched off, so the cache is kept current for when it is
        // turned back on.
        PunchyScanCache.store(cir.getReturnValueZ());
    }
}
