package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.HudCompositor;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.GameRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The HUD compositor around the frame's GUI extract: {@link HudCompositor#beginExtract} decides
 * first (true means the frame is already handled and the vanilla extract is skipped), and after
 * the extract a capture frame renders its HUD offscreen.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererGuiCompositorMixin {
	/**
	 * The frame's GUI render state, handed to the compositor before vanilla extracts into it.
	 */
	@Shadow
	@Final
	private GameRenderState gameRenderState;

	/**
	 * HEAD, so a cancel here skips the whole vanilla extract, and with it the TAIL hook below.
	 */
	@Inject(method = "extractGui", at = @At("HEAD"), cancellable = true)
	private void dorlavio$compositorBegin(DeltaTracker deltaTracker, boolean shouldRenderLevel, CallbackInfo ci) {
		if (HudCompositor.beginExtract(this.gameRenderState.guiRenderState, deltaTracker, shouldRenderLevel)) {
			ci.cancel();
		}
	}

	/** Only reached when the extract ran; renderCapture does nothing outside a capture frame. */
	@Inject(method = "extractGui", at = @At("TAIL"))
	private void dorlavio$compositorCapture(DeltaTracker deltaTracker, boolean shouldRenderLevel, CallbackInfo ci) {
		HudCompositor.renderCapture();
	}
}
