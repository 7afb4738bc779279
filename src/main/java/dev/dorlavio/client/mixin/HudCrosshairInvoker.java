/*
 * Lets other code run Hud's crosshair extraction directly by casting a Hud to this interface,
 * which Mixin applies to Hud.
 */
package dev.dorlavio.client.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokes the vanilla crosshair extract {@code Hud.extractCrosshair(GuiGraphicsExtractor, DeltaTracker)}.
 */
@Mixin(Hud.class)
public interface HudCrosshairInvoker {

    @Invoker("extractCrosshair")
    void dorlavio$extractCrosshair(GuiGraphicsExtractor g, DeltaTracker deltaTracker);
}
