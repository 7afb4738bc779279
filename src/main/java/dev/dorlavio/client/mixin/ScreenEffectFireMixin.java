package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlavio.client.features.modules.LowFireModule;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Lowers the first-person on-fire overlay by the {@link LowFireModule} drop:
 * around {@code submitFire} the pose is translated down, and where
 * {@code renderFire} exists its {@code PoseStack.translate} Y argument is lowered.
 */
@Mixin(ScreenEffectRenderer.class)
public class ScreenEffectFireMixin {
	/**
	 * Pushes a pose lowered by {@link LowFireModule#beginFire()}'s drop before the
	 * fire is submitted; with a zero drop nothing is pushed.
	 */
	@Inject(method = "submitFire", at = @At("HEAD"), require = 0)
	private static void dorlavio$lowFire(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, TextureAtlasSprite sprite, CallbackInfo callbackInfo) {
		// beginFire and endFire are called as a pair on every submitFire.
		float drop = LowFireModule.beginFire();
		// Only a positive drop pushes a pose, which keeps the stack balanced with the pop in the
		// RETURN hook.
		if (drop > 0.0F) {
			poseStack.pushPose();
			poseStack.translate(0.0F, -drop, 0.0F);
		}
	}

	@Inject(method = "submitFire", at = @At("RETURN"), require = 0)
	private static void dorlavio$lowFireEnd(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, TextureAtlasSprite sprite, CallbackInfo callbackInfo) {
		// endFire must report true exactly when beginFire pushed a pose. Otherwise the pose stack
		// is popped unbalanced.
		if (LowFireModule.endFire()) poseStack.popPose();
	}

	/**
	 * This hook is optional, like the other two. On versions without renderFire it does nothing.
	 */
	@ModifyArgs(
		method = "renderFire",
		at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V"),
		require = 0
	)
	private static void dorlavio$lowFireLegacy(Args args) {
		float drop = LowFireModule.drop();
		if (drop > 0.0F) {
			// Index 1 is the Y argument. For example, a translate Y of -0.3 with a drop of 0.2
			// becomes -0.5.
			args.set(1, (Float) args.get(1) - drop);
		}
	}
}
