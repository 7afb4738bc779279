package dev.dorlavio.client.mixin;

import dev.dorlavio.client.presence.DorlavioUsers;
import dev.dorlavio.client.presence.RemoteHosting;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prefixes Dorlavio users in the player-list overlay with the Dorlavio badge, and
 * appends a hosting marker for those that are hosting.
 */
@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {
	/** Muted " ⌂" marker appended for a player that is hosting. */
	private static final Component DORLAVIO$HOSTING = Component.literal(" \u2302").withStyle(ChatFormatting.GRAY);

	/**
	 * Runs after vanilla so that any team or custom name is kept behind the badge.
	 */
	@Inject(
		method = "getNameForDisplay",
		at = @At("RETURN"),
		cancellable = true
	)
	private void dorlavio$prependBadge(PlayerInfo playerInfo, CallbackInfoReturnable<Component> cir) {
		// The profile id drives both the badge and the hosting check.
		UUID id = playerInfo.getProfile().id();
		if (!DorlavioUsers.isDorlavioUser(id)) {
			return;
		}
		// Badge placed before the vanilla display name.
		Component name = Component.empty()
			.append(DorlavioUsers.badge())
			.append(cir.getReturnValue());
		// The hosting marker is added only to names that already carry the badge.
		cir.setReturnValue(RemoteHosting.isHosting(id)
			? Component.empty().append(name).append(DORLAVIO$HOSTING)
			: name);
	}

}
