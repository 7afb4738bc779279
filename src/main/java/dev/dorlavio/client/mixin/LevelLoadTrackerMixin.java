/*
 * Zeroes the close delay stored by LevelLoadTracker's long constructor when
 * PerfTweaks.joinInstantClose() is on; otherwise the constructor's value stays.
 */
package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.PerfTweaks;

import net.minecraft.client.multiplayer.LevelLoadTracker;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sets {@code LevelLoadTracker}'s {@code closeDelayMs} to 0 after construction.
 * Gated by {@link PerfTweaks#joinInstantClose}.
 */
@Mixin(LevelLoadTracker.class)
public abstract class LevelLoadTrackerMixin {

    // final field, made writable via @Mutable.
    @Shadow
    @Final
    @Mutable
    private long closeDelayMs;

    /**
     * TAIL runs after the constructor body has assigned the field, so this write is the one that
     * stays.
     */
    @Inject(method = "<init>(J)V", at = @At("TAIL"))
    private void dorlavio$instantClose(long closeDelayMs, CallbackInfo ci) {
        if (PerfTweaks.joinInstantClose()) {
            // The parameter shares the field's name, hence the explicit this.
            this.closeDelayMs = 0L;
        }
    }
}
