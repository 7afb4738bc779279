package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.ServerRules;
import dev.dorlavio.client.perf.JoinSpan;
import dev.dorlavio.client.perf.PacketDrainBudget;
import dev.dorlavio.client.perf.StartupSpan;
import dev.dorlavio.client.ui.PackScreenHook;
import dev.dorlavio.client.ui.VideoScreenHook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Single {@code setScreen} hook on {@code Minecraft} and {@code Gui}: the incoming
 * screen passes through the pack and video screen takeovers and the server-rule
 * filter, and the resulting screen is reported to the drain budget and the
 * startup and join spans.
 */
@Mixin({Minecraft.class, Gui.class})
public class SetScreenMixin {
	// Applies to both Minecraft.setScreen and Gui.setScreen. Either target may be missing, since
	// require = 0.
	@ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true, require = 0)
	private Screen dorlavio$takeoverScreens(Screen vanillaScreen) {
		// Order matters: the pack takeover runs first, then the video takeover, and the
		// server-rule filter has the last word.
		Screen result = ServerRules.filterScreen(
			VideoScreenHook.takeover(PackScreenHook.takeover(vanillaScreen)));
		// A null result means no screen will be open after this call.
		PacketDrainBudget.noteScreen(result != null); // whether a screen is open after this call
		StartupSpan.noteScreen(result);
		JoinSpan.noteScreen(result);
		return result;
	}
}
