package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.InputTracker;
import dev.dorlavio.client.features.modules.FreecamModule;
import dev.dorlavio.client.features.modules.ZoomModule;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    // report button press/release edges to the input tracker (action 1 = press).
    @Inject(method = "onButton", at = @At("HEAD"))
    private void dorlavio$onButton(long window, MouseButtonInfo info, int action, CallbackInfo ci) {
        // Only action 1 counts as a press; every other action value is reported as not pressed.
        InputTracker.onButton(info.button(), action == 1);
    }

    // Wheel while the mouse is grabbed: Freecam or Zoom may consume it.
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void dorlavio$onScroll(long window, double x, double y, CallbackInfo ci) {
        // Only while grabbed; Freecam is asked first, and Zoom only sees the wheel if Freecam
        // declines.
        if (isMouseGrabbed() && (FreecamModule.consumeScroll(y) || ZoomModule.consumeScroll(y))) {
            ci.cancel();
        }
    }

    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;

    @Shadow public abstract boolean isMouseGrabbed();

    /** Scales the accumulated look deltas through Zoom before they are handled. */
    @Inject(method = "handleAccumulatedMovement", at = @At("HEAD"))
    private void dorlavio$scaleLook(CallbackInfo ci) {
        // Scaled before vanilla consumes the deltas, so both turnPlayer and the Freecam camera get
        // the scaled values.
        accumulatedDX = ZoomModule.scaleLook(accumulatedDX);
        accumulatedDY = ZoomModule.scaleLook(accumulatedDY);
    }

    /**
     * Vanilla look-turn. When {@code FreecamModule.turnCamera} takes the accumulated deltas,
     * the player's own turn is cancelled.
     */
    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void dorlavio$freecamLook(double partialTick, CallbackInfo ci) {
        // turnCamera receives the deltas before vanilla's turn; when it takes them, the player's
        // rotation does not change.
        if (FreecamModule.turnCamera(accumulatedDX, accumulatedDY)) {
            ci.cancel();
        }
    }
}
