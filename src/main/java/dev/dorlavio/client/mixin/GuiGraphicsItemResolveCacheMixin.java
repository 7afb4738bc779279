/*
 * Puts a cache in front of the model resolve in the GUI item path, reading the perf toggle on
 * every call and keying entries on stack, level, owner and seed, with the captured local carrying
 * the state used afterwards.
 */
package dev.dorlavio.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.dorlavio.client.perf.GuiItemResolveCache;
import dev.dorlavio.client.perf.PerfTweaks;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The GUI's item submission reuses an identical resolve from {@link GuiItemResolveCache} while
 * {@link PerfTweaks#guiItemResolveCache} is on: a hit replaces the fresh state and skips the model
 * resolve; a miss resolves as vanilla and stores the result.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class GuiGraphicsItemResolveCacheMixin {

	@WrapOperation(method = "item(Lnet/minecraft/world/item/ItemStack;II)V",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/item/ItemModelResolver;updateForTopItem(Lnet/minecraft/client/renderer/item/ItemStackRenderState;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;I)V"))
	private void dorlavio$cachedResolve(ItemModelResolver resolver, ItemStackRenderState state, ItemStack stack,
			Level level, LivingEntity owner, int seed, Operation<Void> original,
			@Local LocalRef<TrackingItemStackRenderState> resolved) {
		// With the toggle off, the call runs exactly as vanilla and nothing is looked up or
		// stored.
		if (!PerfTweaks.guiItemResolveCache()) {
			original.call(resolver, state, stack, level, owner, seed);
			return;
		}
		TrackingItemStackRenderState hit = GuiItemResolveCache.lookup(stack, level, owner, seed);
		// A hit overwrites the method's local with the cached state, so the code after this call
		// works on it, and the resolver is not called.
		if (hit != null) {
			resolved.set(hit);
			return;
		}
		original.call(resolver, state, stack, level, owner, seed);
		// Stores the local read back after the resolve rather than the state parameter, so the
		// cache keeps the object the rest of the method uses.
		GuiItemResolveCache.store(stack, level, owner, seed, resolved.get());
	}
}
