package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.RenderStatePool;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Pool acquire point: where the renderer makes a fresh state for an entity, it asks
 * {@link RenderStatePool#acquire} instead, which hands out a pooled instance only when armed.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererStatePoolMixin {

	/**
	 * Only the no-argument createRenderState call inside createRenderState(Entity, float) is
	 * replaced. Whether the state comes out new or pooled depends on the arm set around each
	 * entity's extraction.
	 */
	@Redirect(method = "createRenderState(Lnet/minecraft/world/entity/Entity;F)Lnet/minecraft/client/renderer/entity/state/EntityRenderState;",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;createRenderState()Lnet/minecraft/client/renderer/entity/state/EntityRenderState;"))
	private EntityRenderState dorlavio$acquire(EntityRenderer<?, ?> renderer) {
		return RenderStatePool.acquire(renderer);
	}
}
