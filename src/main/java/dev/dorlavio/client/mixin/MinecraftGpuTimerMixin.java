package dev.dorlavio.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.systems.TimerQuery;

import dev.dorlavio.client.perf.GpuFrameTimer;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The timer-query gate at the top of {@code Minecraft.runTick}: forced on while the bench wants the
 * GPU frame span, and every frame reports the ring's current value to {@link GpuFrameTimer}.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftGpuTimerMixin {
	/**
	 * Read every frame for the last measured span, whether or not the gate opens.
	 */
	@Shadow
	@Final
	private TimerQuery timerQuery;

	/** Runs once per frame, whatever the gate decides, so the timer always sees the hook attached. */
	@ModifyExpressionValue(method = "runTick",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/gui/components/DebugScreenOverlay;showDebugScreen()Z"))
	private boolean dorlavio$gpuTimerGate(boolean vanillaGate) {
		boolean forced = GpuFrameTimer.benchForcesRing();
		GpuFrameTimer.noteGate(this.timerQuery.lastFrameNanos(), forced);
		// Only widens the gate: with the debug screen open, vanilla's true stands whatever the
		// bench wants.
		return vanillaGate || forced;
	}
}
