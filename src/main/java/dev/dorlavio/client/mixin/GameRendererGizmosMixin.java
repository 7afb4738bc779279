package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.modules.BlockOverlayModule;
import dev.dorlavio.client.features.modules.ChunkBordersModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the chunk borders and the block overlay to the gizmos the game collects each frame. */
@Mixin(GameRenderer.class)
public abstract class GameRendererGizmosMixin {

	/**
	 * TAIL, so these gizmos are added after the game's own for the frame. Chunk borders are
	 * emitted before the block overlay.
	 */
	@Inject(method = "collectPerFrameGizmos", at = @At("TAIL"))
	private void dorlavio$emitGizmos(CallbackInfo ci) {
		Minecraft mc = Minecraft.getInstance();
		ChunkBordersModule.emit(mc);
		BlockOverlayModule.emit(mc);
	}
}
