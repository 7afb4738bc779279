package dev.dorlavio.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the boss bars currently held by {@link BossHealthOverlay}.
 *
 * <p>The {@code events} map is the overlay's bar collection, keyed by UUID.
 */
@Mixin(BossHealthOverlay.class)
public interface BossHealthOverlayAccessor {

	/**
	 * The returned map is the overlay's own collection, not a copy, so changes to it affect the
	 * overlay directly.
	 */
	@Accessor("events")
	Map<UUID, LerpingBossEvent> dorlavio$events();
}
