/*
 * Swaps the message callback handed to the screenshot grab during a key press for the one
 * ScreenshotChat.wrap builds around it.
 */
package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.ScreenshotChat;

import java.util.function.Consumer;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Routes the screenshot key's "saved" message through {@link ScreenshotChat}. */
@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerScreenshotMixin {

	/**
	 * Index 4 is the grab's fifth argument, the Consumer of Component that receives the result
	 * message; the other arguments pass through unchanged.
	 */
	@ModifyArg(method = "keyPress", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/Screenshot;grab(Ljava/io/File;Ljava/lang/String;Lcom/mojang/blaze3d/pipeline/RenderTarget;ILjava/util/function/Consumer;)V"),
			index = 4)
	private Consumer<Component> dorlavio$wrapScreenshotMessage(Consumer<Component> original) {
		return ScreenshotChat.wrap(original);
	}
}
