package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlavio.client.features.modules.LowShieldModule;

import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link LowShieldModule} adjust the first-person pose: after vanilla's
 * {@code applyItemArmTransform} returns, the module is applied to the same pose
 * stack for that arm.
 */
@Mixin(targets = "net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer")
public abstract class FirstPersonHandsRendererMixin {

	/**
	 * Runs at RETURN, so the module's change stacks on vanilla's arm transform.
	 */
	@Inject(method = "applyItemArmTransform", at = @At("RETURN"))
	private void dorlavio$lowShield(PoseStack poseStack, HumanoidArm arm, float xOffset, CallbackInfo ci) {
		// Called for every arm transform; the module decides whether to change anything.
		LowShieldModule.applyTo(poseStack, arm);
	}
}
