package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.features.modules.TntTimerModule;

import net.minecraft.client.renderer.entity.TntRenderer;
import net.minecraft.client.renderer.entity.state.TntRenderState;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.item.PrimedTnt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shows a primed TNT's remaining fuse as a name tag while the tnttimer feature
 * is enabled, formatted from the {@code fuseRemainingInTicks} vanilla already
 * puts on {@code TntRenderState}.
 */
@Mixin(TntRenderer.class)
public abstract class TntRendererMixin {
	/**
	 * The tnttimer feature is cached after the first successful lookup. A null lookup is retried
	 * on each extraction.
	 */
	@Unique
	private static Module dorlavio$tntTimer;

	/**
	 * Runs at TAIL, so the name tag set here overrides any vanilla name tag for the entity.
	 */
	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/item/PrimedTnt;Lnet/minecraft/client/renderer/entity/state/TntRenderState;F)V", at = @At("TAIL"))
	private void dorlavio$fuseCountdown(
		PrimedTnt entity, TntRenderState renderState, float partialTick, CallbackInfo ci
	) {
		Module module = dorlavio$tntTimer;
		if (module == null) {
			module = dorlavio$tntTimer = FeaturesManager.byId("tnttimer");
		}
		// A missing or disabled tnttimer feature leaves the render state untouched.
		if (module == null || !module.enabled()) {
			return;
		}

		renderState.nameTag = TntTimerModule.label(renderState.fuseRemainingInTicks);
		// The tag is attached at the name-tag point for the current interpolated yaw.
		renderState.nameTagAttachment = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getYRot(partialTick));
	}
}
