package dev.dorlavio.client.mixin;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code affectedByCulling} and {@code getBoundingBoxForCulling}, which are
 * not public on {@link EntityRenderer}, so any entity renderer can be queried for
 * its culling behaviour.
 */
@Mixin(EntityRenderer.class)
public interface EntityRendererCullInvoker {

	/** Vanilla's per-renderer culling opt-in ({@code affectedByCulling}). */
	@Invoker("affectedByCulling")
	boolean dorlavio$affectedByCulling(Entity entity);

	/** The box vanilla culls the entity against ({@code getBoundingBoxForCulling}). */
	@Invoker("getBoundingBoxForCulling")
	AABB dorlavio$getBoundingBoxForCulling(Entity entity);
}
