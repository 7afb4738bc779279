package dev.dorlavio.client.mixin;

import dev.dorlavio.client.video.DorlavioIdleThrottle;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The idle throttle's cap on the game's frame-rate limit: while {@link DorlavioIdleThrottle#framerateLimit()}
 * is above zero, the lower of the two holds.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftIdleThrottleMixin {

	@Inject(method = "getFramerateLimit", at = @At("RETURN"), cancellable = true)
	private void dorlavio$idleCap(CallbackInfoReturnable<Integer> cir) {
		int cap = DorlavioIdleThrottle.framerateLimit();
		// Zero or less means no cap. With a cap of 30, a limit of 144 becomes 30, while a limit of
		// 20 stays 20.
		if (cap > 0 && cap < cir.getReturnValueI()) {
			cir.setReturnValue(cap);
		}
	}
}
