package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for {@code Window.setMode}, to re-apply the current window mode.
 */
@Mixin(Window.class)
public interface WindowInvoker {
	/**
	 * Re-runs setMode, which passes through WindowBorderlessMixin where that mixin is applied.
	 */
	@Invoker("setMode")
	void dorlavio$setMode();
}
