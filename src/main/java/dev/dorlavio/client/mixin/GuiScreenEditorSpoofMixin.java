package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.HudEditorSpoof;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 26.2+: the open screen lives on the {@link Gui}; while the HUD editor's spoof is open it reads as
 * none, so HUD elements draw as if no screen were open.
 */
@Mixin(Gui.class)
public abstract class GuiScreenEditorSpoofMixin {

	@Inject(method = "screen", at = @At("HEAD"), cancellable = true)
	private void dorlavio$spoofScreen(CallbackInfoReturnable<Screen> cir) {
		// Cancelling at HEAD skips the vanilla body, so every caller of screen() sees null while
		// the spoof is active.
		if (HudEditorSpoof.active()) cir.setReturnValue(null);
	}
}
