/*
 * Lets outside code call LivingEntityRenderer.addLayer by casting a renderer to this interface,
 * which Mixin applies to that class; the boolean result is vanilla's.
 */
package dev.dorlavio.client.mixin;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes {@code LivingEntityRenderer.addLayer}. */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererInvoker {

    @Invoker("addLayer")
    boolean dorlavio$addLayer(RenderLayer<?, ?> layer);
}
