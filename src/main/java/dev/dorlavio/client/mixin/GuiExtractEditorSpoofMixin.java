/*
 * Brackets the Gui's render-state extraction with a begin call at its head and an end call at its
 * return, both given the game instance, so whatever the HUD elements extract in between sees the
 * editor spoof.
 */
package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.HudEditorSpoof;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 26.1: opens and closes the {@link HudEditorSpoof} scope around the {@link Gui}'s
 * {@code extractRenderState}; the twin of {@link HudExtractEditorSpoofMixin}.
 */
@Mixin(Gui.class)
public abstract class GuiExtractEditorSpoofMixin {

	@Inject(method = "extractRenderState", at = @At("HEAD"))
	private void dorlavio$beginEditorSpoof(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
		HudEditorSpoof.begin(Minecraft.getInstance());
	}

	/**
	 * RETURN matches every return point of the method, so each normal exit closes the scope opened
	 * at HEAD.
	 */
	@Inject(method = "extractRenderState", at = @At("RETURN"))
	private void dorlavio$endEditorSpoof(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
		HudEditorSpoof.end(Minecraft.getInstance());
	}
}
