package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.modules.FreecamModule;
import dev.dorlavio.client.features.modules.ZoomModule;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the per-frame camera: passes the FOV through {@link ZoomModule} and, while
 * {@link FreecamModule} is active, replaces the entity-locked placement with the
 * freecam position and rotation.
 *
 * <p>The freecam pose is written after {@code alignWithEntity} through the class's
 * own {@code setRotation} and {@code setPosition}.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

	@Shadow
	protected abstract void setPosition(double x, double y, double z);

	@Shadow
	protected abstract void setRotation(float yRot, float xRot);

	/**
	 * Every FOV the camera computes passes through the zoom module, even while zoom is inactive.
	 */
	@Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
	private void dorlavio$applyZoom(float tickProgress, CallbackInfoReturnable<Float> cir) {
		cir.setReturnValue(ZoomModule.applyToFov(cir.getReturnValueF()));
	}

	/**
	 * Hooked at RETURN so the freecam pose overwrites the entity-locked placement vanilla just
	 * set.
	 */
	@Inject(method = "alignWithEntity", at = @At("RETURN"))
	private void dorlavio$freecam(float partialTicks, CallbackInfo ci) {
		if (!FreecamModule.active()) return;
		// Advanced once per camera alignment, before the pose is read, so rotation and position
		// come from the same step.
		FreecamModule.advance();
		// Rotation is set before position, matching the order vanilla's own placement uses.
		setRotation(FreecamModule.yaw(), FreecamModule.pitch());
		setPosition(FreecamModule.x(), FreecamModule.y(), FreecamModule.z());
	}
}
