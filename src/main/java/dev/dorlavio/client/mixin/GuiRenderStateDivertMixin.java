package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.HudCompositor;

import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Diverts live GUI element submissions to the HUD compositor.
 *
 * <p>The submission is only cancelled when {@link HudCompositor#divert} takes it;
 * otherwise vanilla proceeds unchanged.</p>
 */
@Mixin(GuiRenderState.class)
public abstract class GuiRenderStateDivertMixin {

    /**
     * Runs before vanilla stores the element, so a cancelled submission never reaches this state's
     * own lists.
     */
    @Inject(method = "addGuiElement", at = @At("HEAD"), cancellable = true)
    private void dorlavio$divertLive(GuiElementRenderState elementState, CallbackInfo ci) {
        // The cast reaches the target instance; divert returns true only when it has taken the
        // element, and the vanilla add is skipped only then.
        if (HudCompositor.divert((GuiRenderState) (Object) this, elementState)) {
            ci.cancel();
        }
    }
}
