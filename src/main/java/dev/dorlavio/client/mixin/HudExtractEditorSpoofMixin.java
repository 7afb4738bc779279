/*
 * Wraps every Hud.extractRenderState call in a HudEditorSpoof begin and end pair, each given the
 * Minecraft singleton, so the spoof scope covers the whole HUD extraction.
 */
package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.HudEditorSpoof;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens and closes the {@link HudEditorSpoof} scope around the HUD's
 * {@code extractRenderState}.
 */
@Mixin(Hud.class)
public abstract class HudExtractEditorSpoofMixin {

    /**
     * HEAD runs before any vanilla HUD extraction in the method.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void dorlavio$beginEditorSpoof(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker,
                                         CallbackInfo ci) {
        HudEditorSpoof.begin(Minecraft.getInstance());
    }

    /**
     * RETURN runs before each normal return, not when the method throws, so end is paired with
     * begin only on normal completion.
     */
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void dorlavio$endEditorSpoof(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker,
                                       CallbackInfo ci) {
        HudEditorSpoof.end(Minecraft.getInstance());
    }
}
