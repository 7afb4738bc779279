package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.FeaturesManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shows your own name tag in third person while the {@code selftag} module is enabled. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererSelfTagMixin {

	/** The {@code selftag} module, looked up on first use and then cached. */
	@Unique private static dev.dorlavio.client.features.Module dorlavio$selfTag;

	@Inject(method = "shouldShowName(Lnet/minecraft/world/entity/LivingEntity;D)Z", at = @At("RETURN"), cancellable = true)
	private void dorlavio$selfTag(LivingEntity entity, double distanceToCameraSq, CallbackInfoReturnable<Boolean> cir) {
		// Vanilla already shows the tag, so its true is left alone.
		if (cir.getReturnValueZ()) return;
		Minecraft mc = Minecraft.getInstance();
		// Only your own tag, and only with the camera behind or in front of you.
		if (entity != mc.player || mc.options.getCameraType().isFirstPerson()) return;
		dev.dorlavio.client.features.Module mod = dorlavio$selfTag;
		// A null result is not cached, so byId is tried again on every call until the module
		// exists.
		if (mod == null) mod = dorlavio$selfTag = FeaturesManager.byId("selftag");
		// Only turns false into true; this hook never hides a tag.
		if (mod != null && mod.enabled()) cir.setReturnValue(true);
	}
}
