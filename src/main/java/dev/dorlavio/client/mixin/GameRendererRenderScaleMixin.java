package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.dorlavio.client.perf.RenderScale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Render-scale hooks around {@code GameRenderer.renderLevel}.
 *
 * <p>Render-scale redirects the main render target around the world render: the field
 * is swapped to the target returned by {@link RenderScale#beginWorld} at {@code renderLevel}
 * HEAD, and swapped back right after {@code LevelRenderer.render} returns, so only the
 * world passes see the swapped target.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererRenderScaleMixin {

    // writable: the swap assigns this field around the world render.
    @Shadow @Final @Mutable
    private RenderTarget mainRenderTarget;

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void dorlavio$renderScaleBegin(DeltaTracker deltaTracker, CallbackInfo ci) {
        // beginWorld gets the current target and returns the one the world passes should draw
        // into, or null to leave the field as it is.
        RenderTarget swapped = RenderScale.beginWorld(mainRenderTarget);
        // Only this assignment redirects the world render; every later read of the field in
        // renderLevel sees the swapped target until endWorld hands back the original.
        if (swapped != null) mainRenderTarget = swapped;
    }

    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;render(Lcom/mojang/blaze3d/resource/GraphicsResourceAllocator;Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/renderer/state/level/CameraRenderState;Lorg/joml/Matrix4fc;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V",
            shift = At.Shift.AFTER))
    private void dorlavio$renderScaleEnd(DeltaTracker deltaTracker, CallbackInfo ci) {
        // Runs right after LevelRenderer.render so passes later in renderLevel draw into the
        // restored target; a null result leaves the field unchanged.
        RenderTarget main = RenderScale.endWorld(mainRenderTarget);
        if (main != null) mainRenderTarget = main;
    }

    /**
     * A second endWorld at RETURN must return null once the swap is already undone, or it would
     * overwrite the restored target.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void dorlavio$renderScaleEndFallback(DeltaTracker deltaTracker, CallbackInfo ci) {
        // Fallback restore in case the swap was not undone after LevelRenderer.render.
        RenderTarget main = RenderScale.endWorld(mainRenderTarget);
        if (main != null) mainRenderTarget = main;
    }

    /**
     * Runs at the start of every frame, before renderLevel, so a swap left over from an earlier
     * frame cannot leak into this one.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void dorlavio$renderScaleFrameGuard(DeltaTracker deltaTracker, boolean tick, CallbackInfo ci) {
        // Per-frame guard: write back the target forceRestore hands out, if any.
        RenderTarget main = RenderScale.forceRestore();
        if (main != null) mainRenderTarget = main;
    }

    /**
     * Without this, a resize during a swap would size the swapped target and leave the original
     * stale.
     */
    @Inject(method = "resize", at = @At("HEAD"))
    private void dorlavio$renderScaleResizeGuard(int width, int height, CallbackInfo ci) {
        // Restore before resizing so the resize applies to the restored target.
        RenderTarget main = RenderScale.forceRestore();
        if (main != null) mainRenderTarget = main;
    }
}
