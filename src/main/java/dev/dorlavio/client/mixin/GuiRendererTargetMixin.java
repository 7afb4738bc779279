package dev.dorlavio.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.dorlavio.client.perf.HudCompositor;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sends the HUD compositor's own GUI renderer to its offscreen target; every other GUI renderer
 * keeps the main target.
 */
@Mixin(GuiRenderer.class)
public abstract class GuiRendererTargetMixin {

	@ModifyExpressionValue(method = "render",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/GameRenderer;mainRenderTarget()Lcom/mojang/blaze3d/pipeline/RenderTarget;"))
	private RenderTarget dorlavio$target(RenderTarget main) {
		// The cast through Object lets the mixin pass itself as the GuiRenderer. The compositor
		// matches it against its own renderer.
		return HudCompositor.targetFor((GuiRenderer) (Object) this, main);
	}
}
