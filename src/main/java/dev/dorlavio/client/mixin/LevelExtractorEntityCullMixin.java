package dev.dorlavio.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dorlavio.client.perf.DorlavioEntityCull;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Entity occlusion culling at extraction: {@link DorlavioEntityCull#beginFrame} once per frame before
 * any entity, and an entity the culler has proven hidden fails the visibility test.
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorEntityCullMixin {

	/**
	 * HEAD, so the culler is set up with this frame's camera before any isCulled query in the loop
	 * below.
	 */
	@Inject(method = "extractEntities", at = @At("HEAD"))
	private void dorlavio$beginCullFrame(ClientLevel level, Camera camera, Frustum frustum, float partialTick,
			LevelRenderState state, CallbackInfo ci) {
		DorlavioEntityCull.beginFrame(camera);
	}

	/** The culled check runs first, so a hidden entity skips the vanilla test altogether. */
	@WrapOperation(method = "extractEntities",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;shouldRender(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/culling/Frustum;DDD)Z"))
	private boolean dorlavio$occlusionCull(EntityRenderDispatcher dispatcher, Entity entity, Frustum frustum,
			double cameraX, double cameraY, double cameraZ, Operation<Boolean> original) {
		// An entity the culler has not proven hidden gets vanilla's answer unchanged, so culling
		// can only hide an entity and never shows one.
		return !DorlavioEntityCull.isCulled(entity) && original.call(dispatcher, entity, frustum, cameraX, cameraY, cameraZ);
	}
}
