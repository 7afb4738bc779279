package dev.dorlavio.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dorlavio.client.perf.RenderStatePool;

import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Arms the render-state pool around each entity's extraction, so exactly the state made for that
 * entity may come from the pool; the arm is revoked even when the extraction throws.
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorStatePoolMixin {

	@WrapOperation(method = "extractEntities",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/LevelExtractor;extractEntity(Lnet/minecraft/client/renderer/entity/EntityRenderer;Lnet/minecraft/world/entity/Entity;F)Lnet/minecraft/client/renderer/entity/state/EntityRenderState;"))
	private EntityRenderState dorlavio$armedExtract(LevelExtractor self, EntityRenderer<Entity, EntityRenderState> renderer,
			Entity entity, float partialTick, Operation<EntityRenderState> original) {
		// Armed immediately before the extraction, so the createRenderState redirect inside it may
		// draw from the pool.
		RenderStatePool.armForExtract();
		try {
			return original.call(self, renderer, entity, partialTick);
		} finally {
			// Without the finally, a throw in one entity's extraction would leave the pool armed
			// for acquires outside any extraction.
			RenderStatePool.disarm();
		}
	}
}
