package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.HudCompositor;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The GUI extract's side of the HUD compositor: once the main state has reset, a capture frame adds
 * the composite blit to it, and the extraction itself writes into {@link HudCompositor#extractionState}.
 */
@Mixin(Gui.class)
public abstract class GuiExtractCompositorMixin {

	/**
	 * Shift AFTER: this runs once reset() has cleared the main state, so the composite blit added
	 * here is not wiped for this frame.
	 */
	@Inject(method = "extractFrame",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/state/gui/GuiRenderState;reset()V",
					shift = At.Shift.AFTER))
	private void dorlavio$afterMainReset(GuiRenderState state, DeltaTracker deltaTracker, CallbackInfo ci) {
		HudCompositor.afterMainReset(state);
	}

	/**
	 * index 1 is the GuiRenderState argument of the GuiGraphicsExtractor constructor. The
	 * extractor draws into whichever state comes back, main or the compositor's own.
	 */
	@ModifyArg(method = "extractFrame",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;<init>(Lnet/minecraft/client/Minecraft;Lnet/minecraft/client/renderer/state/gui/GuiRenderState;II)V"),
			index = 1)
	private GuiRenderState dorlavio$extractionState(GuiRenderState main) {
		return HudCompositor.extractionState(main);
	}
}
