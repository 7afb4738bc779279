package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.presence.DorlavioUsers;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Puts the Dorlavio badge in front of the name tag of every player who is a Dorlavio
 * user, while the {@code namebadge} module is enabled.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {

	/** The {@code namebadge} module, looked up on first use and then cached. */
	@Unique private static dev.dorlavio.client.features.Module dorlavio$badgeModule;

	@Inject(method = "getNameTag(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/network/chat/Component;",
			at = @At("RETURN"), cancellable = true)
	private void dorlavio$badgeNameTag(Entity entity, CallbackInfoReturnable<Component> cir) {
		Component name = cir.getReturnValue();
		// A null name means vanilla shows no tag, and no badge is added to it.
		if (name == null || !(entity instanceof Player) || !DorlavioUsers.isDorlavioUser(entity.getUUID())) return;
		dev.dorlavio.client.features.Module mod = dorlavio$badgeModule;
		// A failed lookup isn't cached, so the lookup repeats until the module exists.
		if (mod == null) mod = dorlavio$badgeModule = FeaturesManager.byId("namebadge");
		if (mod == null || !mod.enabled()) return;
		// The badge is prepended to the vanilla name, which keeps its own style.
		cir.setReturnValue(Component.empty().append(DorlavioUsers.badge()).append(name));
	}
}
