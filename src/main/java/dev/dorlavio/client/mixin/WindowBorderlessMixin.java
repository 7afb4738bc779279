package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.video.MonitorGeometry;

import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Capture-safe fullscreen on Windows: instead of exclusive fullscreen, the window
 * is undecorated and detached from any monitor, then sized to the monitor's
 * current video mode. Without a current mode or when {@link MonitorGeometry#available}
 * is false, vanilla fullscreen runs unchanged.
 */
@Mixin(Window.class)
public abstract class WindowBorderlessMixin {
	@Shadow
	@Final
	private static Logger LOGGER;
	@Shadow
	@Final
	private long handle;
	@Shadow
	private boolean fullscreen;
	@Shadow
	private int x;
	@Shadow
	private int y;
	@Shadow
	private int width;
	@Shadow
	private int height;
	@Shadow
	private int windowedX;
	@Shadow
	private int windowedY;
	@Shadow
	private int windowedWidth;
	@Shadow
	private int windowedHeight;

	/**
	 * Set while this window is in detached borderless fullscreen.
	 */
	@Unique
	private boolean dorlavio$borderless;

	/**
	 * Runs at the head of every mode change. Fullscreen switches to the borderless path; leaving
	 * it restores the decorations and then lets vanilla lay out the window.
	 */
	@Inject(method = "setMode", at = @At("HEAD"), cancellable = true)
	private void dorlavio$borderlessSetMode(CallbackInfo ci) {
		if (Util.getPlatform() != Util.OS.WINDOWS) {
			return; // other platforms keep vanilla
		}
		if (fullscreen) {
			dorlavio$enterBorderless(ci);
			return;
		}
		// Leaving borderless fullscreen: restore the decorations, then vanilla continues.
		if (dorlavio$borderless) {
			dorlavio$borderless = false;
			GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_DECORATED, GLFW.GLFW_TRUE);
		}
	}

	@Unique
	private void dorlavio$enterBorderless(CallbackInfo ci) {
		Monitor monitor = ((Window) (Object) this).findBestMonitor();
		// Matches vanilla's behaviour when no monitor is found: fullscreen is turned off and
		// nothing is applied.
		if (monitor == null) {
			LOGGER.warn("Failed to find suitable monitor for fullscreen mode");
			fullscreen = false;
			ci.cancel();
			return;
		}
		VideoMode mode = MonitorGeometry.currentMode(monitor);
		// Vanilla exclusive fullscreen runs when there is no current video mode or when
		// MonitorGeometry is not available.
		if (mode == null || !MonitorGeometry.available()) {
			return; // vanilla exclusive fullscreen
		}
		// Windowed bounds are saved only when coming from a plain window, so moving
		// between monitors while borderless keeps the original windowed bounds.
		boolean attached = GLFW.glfwGetWindowMonitor(handle) != 0L;
		if (!attached && !dorlavio$borderless) {
			windowedX = x;
			windowedY = y;
			windowedWidth = width;
			windowedHeight = height;
		}
		GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
		GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_FLOATING, GLFW.GLFW_FALSE);
		// Auto-iconify is off so the window does not minimise when it loses focus.
		GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, GLFW.GLFW_FALSE);
		// Monitor rect, one pixel taller when MonitorGeometry compensates the anti-flip pixel.
		x = MonitorGeometry.x(monitor);
		y = MonitorGeometry.y(monitor);
		width = mode.getWidth();
		// For example, a 1920x1080 mode with compensation gives a window of 1920x1081.
		height = mode.getHeight() + (MonitorGeometry.compensatesAntiFlipPixel() ? 1 : 0);
		GLFW.glfwSetWindowMonitor(handle, 0L, x, y, width, height, GLFW.GLFW_DONT_CARE); // no monitor: a detached window
		// The log is written only on entry; resizing while already borderless stays quiet.
		if (!dorlavio$borderless) {
			LOGGER.info(
				"Dorlavio: capture-safe fullscreen \u2014 detached {}x{} at {},{}, anti-flip pixel {}",
				width,
				height,
				x,
				y,
				MonitorGeometry.compensatesAntiFlipPixel() ? "on" : "off (drop has no compensation)"
			);
		}
		dorlavio$borderless = true;
		ci.cancel();
	}

	/**
	 * Reports the borderless fullscreen window as a soft screen.
	 */
	@Inject(method = "isSoftScreen", at = @At("HEAD"), cancellable = true, require = 0)
	private void dorlavio$softScreen(CallbackInfoReturnable<Boolean> cir) {
		// Returns false by leaving vanilla's own answer in place when the window is not
		// borderless.
		if (dorlavio$borderless) {
			cir.setReturnValue(true);
		}
	}
}
