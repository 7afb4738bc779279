/*
 * Wraps options saving with two FullbrightModule calls on the same Options instance: one at the
 * head before anything is written, one at the return once writing is done.
 */
package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.modules.FullbrightModule;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps Fullbright's boosted gamma out of options.txt: the player's own gamma is saved instead. */
@Mixin(Options.class)
public abstract class OptionsSaveMixin {

	/**
	 * Must run at HEAD, before save writes any value.
	 */
	@Inject(method = "save", at = @At("HEAD"))
	private void dorlavio$beginSave(CallbackInfo ci) {
		FullbrightModule.beginOptionsSave((Options) (Object) this);
	}

	@Inject(method = "save", at = @At("RETURN"))
	private void dorlavio$endSave(CallbackInfo ci) {
		FullbrightModule.endOptionsSave((Options) (Object) this);
	}
}
