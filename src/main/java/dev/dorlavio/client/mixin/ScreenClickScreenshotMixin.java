/*
 * Offers each clicked chat style to ScreenshotChat before the screen's own handling; a true answer
 * ends the click as handled.
 */
package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.ScreenshotChat;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link ScreenshotChat} take the clicks on its own chat actions before vanilla sees them. */
@Mixin(Screen.class)
public abstract class ScreenClickScreenshotMixin {

	@Inject(method = "handleComponentClicked", at = @At("HEAD"), cancellable = true)
	private void dorlavio$screenshotClick(Style style, CallbackInfoReturnable<Boolean> cir) {
		// A null style is never offered; returning true cancels the vanilla handler, which then
		// never runs for that click.
		if (style != null && ScreenshotChat.handleClick(style)) cir.setReturnValue(true);
	}
}
