/*
 * Times each command encoder submit by calling PresentTimer's begin at entry and its end at
 * return, only while the timer is enabled.
 */
package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.systems.CommandEncoder;

import dev.dorlavio.client.perf.PresentTimer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Instrumentation for the present path: brackets {@link CommandEncoder#submit}
 * with {@link PresentTimer} timing while it is enabled.
 */
@Mixin(CommandEncoder.class)
public abstract class CommandEncoderSubmitMixin {

	@Inject(method = "submit", at = @At("HEAD"))
	private void dorlavio$submitStart(CallbackInfo ci) {
		if (PresentTimer.enabled()) PresentTimer.beginSubmit();
	}

	@Inject(method = "submit", at = @At("RETURN"))
	private void dorlavio$submitEnd(CallbackInfo ci) {
		// Runs at each normal return of submit; an exception thrown from submit skips this end
		// call.
		if (PresentTimer.enabled()) PresentTimer.endSubmit();
	}
}
