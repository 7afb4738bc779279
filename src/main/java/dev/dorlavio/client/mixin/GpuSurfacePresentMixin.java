/*
 * Calls PresentTimer.beginPresent at the start of each GpuSurface.present and
 * PresentTimer.endPresent at its returns, each only while PresentTimer.enabled() reports true.
 */
package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.systems.GpuSurface;

import dev.dorlavio.client.perf.PresentTimer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Present-time measurement around {@code GpuSurface.present}, bracketed by explicit
 * begin/end calls. No-op unless {@link PresentTimer#enabled()}.
 */
@Mixin(GpuSurface.class)
public abstract class GpuSurfacePresentMixin {

    @Inject(method = "present", at = @At("HEAD"))
    private void dorlavio$presentStart(CallbackInfo ci) {
        if (PresentTimer.enabled()) PresentTimer.beginPresent();
    }

    /**
     * RETURN hooks run at each normal return, so a present that throws gets a begin without an
     * end; enabled() is read again here rather than reused from the start.
     */
    @Inject(method = "present", at = @At("RETURN"))
    private void dorlavio$presentEnd(CallbackInfo ci) {
        if (PresentTimer.enabled()) PresentTimer.endPresent();
    }
}
