package dev.dorlavio.client.perf;

import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.AABB;

public final class ShadowExtractFilter {
	private ShadowExtractFilter() {
	}
	private static final double MARGIN = 8.0; // padding added around the entity box
	private static final double DEGENERATE_HALF = 2.0; // minimum half-extent around the entity origin

	/**
	 * A value of 0 or below means inert, and rejectedByShadowBox then rejects nothing.
	 */
	private static double radius = -1.0;

	/**
	 * Arms the filter for this extraction with the given cull radius, or
	 * leaves it inert (-1) when the tweak is off.
	 */
	public static void beginExtraction(double cullRadius) {
		radius = PerfTweaks.shadowExtractFilter() ? cullRadius : -1.0;
	}

	/**
	 * The armed cull radius for this extraction (−1 when inert).
	 */
	public static double cullRadius() {
		return radius;
	}

	/** Whether the entity's padded box lies entirely outside the cull box around the camera. */
	public static boolean rejectedByShadowBox(Entity entity, double camX, double camY, double camZ) {
		double r = radius;
		if (r <= 0.0) {
			return false;
		}
		// A tickCount of 0 means the entity has not ticked yet, so its box may not be settled.
		if (entity.tickCount == 0) {
			return false; // freshly spawned entities are never rejected
		}
		if (entity instanceof Player
				|| entity instanceof Leashable
				|| entity instanceof Display
				|| entity instanceof EnderDragon
				|| entity instanceof FishingHook
				|| entity instanceof LightningBolt) {
			return false; // conservative set: these keep vanilla extraction
		}
		AABB box = entity.getBoundingBox();
		double ex = entity.getX(), ey = entity.getY(), ez = entity.getZ();
		// The box is widened to at least 2 blocks each way from the origin, then padded by 8. For
		// example, a 0.6-wide mob at x=0 spans -10 to 10 on x.
		double minX = Math.min(box.minX, ex - DEGENERATE_HALF) - MARGIN;
		double maxX = Math.max(box.maxX, ex + DEGENERATE_HALF) + MARGIN;
		double minY = Math.min(box.minY, ey - DEGENERATE_HALF) - MARGIN;
		double maxY = Math.max(box.maxY, ey + DEGENERATE_HALF) + MARGIN;
		double minZ = Math.min(box.minZ, ez - DEGENERATE_HALF) - MARGIN;
		double maxZ = Math.max(box.maxZ, ez + DEGENERATE_HALF) + MARGIN;
		// Each axis is tested separately against a cube of half-size r. Any single axis being
		// separated is enough to reject.
		return maxX < camX - r || minX > camX + r
				|| maxY < camY - r || minY > camY + r
				|| maxZ < camZ - r || minZ > camZ + r;
	}
}
