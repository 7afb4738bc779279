package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.DorlavioHud;

import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Taps the debug overlay's frame duration recorder to feed {@link DorlavioHud}:
 * every duration passed to {@code logFrameDuration} is forwarded as well. The
 * hook is observe-only.
 */
@Mixin(DebugScreenOverlay.class)
public abstract class DebugScreenOverlayMixin {

	/**
	 * Runs at HEAD and never cancels, so vanilla still records the same value.
	 */
	@Inject(method = "logFrameDuration", at = @At("HEAD"))
	private void dorlavio$recordFrame(long gpuDurationNanos, CallbackInfo ci) {
		DorlavioHud.recordFrameNanos(gpuDurationNanos);
	}
}
