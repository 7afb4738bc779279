package dev.dorlavio.client.mixin;

import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.cosmetics.CosmeticVisibility;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.CustomCapes;
import dev.dorlavio.client.cosmetics.DorlavioCosmeticsLayer;
import dev.dorlavio.client.cosmetics.data.DataCosmetic;
import dev.dorlavio.client.emotes.EmoteEngine;
import dev.dorlavio.client.emotes.EmoteLimbsLayer;
import dev.dorlavio.client.emotes.EmoteMeshLayer;

import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wires Dorlavio's cosmetic and emote layers onto the player renderer, and adjusts
 * the vanilla hat and cape flags for equipped cosmetics and custom capes.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {

	/**
	 * Runs at the end of every constructor, so each renderer instance gets the layers exactly
	 * once.
	 */
	@Inject(method = "<init>*", at = @At("RETURN"))
	private void dorlavio$addCosmeticsLayer(CallbackInfo ci) {
		// The double cast through Object is needed because the mixin class itself doesn't declare
		// the vanilla supertype.
		@SuppressWarnings("unchecked")
		RenderLayerParent<AvatarRenderState, PlayerModel> self =
				(RenderLayerParent<AvatarRenderState, PlayerModel>) (Object) this;
		((LivingEntityRendererInvoker) this).dorlavio$addLayer(new DorlavioCosmeticsLayer(self));
		// Emote limb layer, registered after the cosmetics layer.
		((LivingEntityRendererInvoker) this).dorlavio$addLayer(new EmoteLimbsLayer(self));
		// Emote mesh layer, registered last.
		((LivingEntityRendererInvoker) this).dorlavio$addLayer(new EmoteMeshLayer(self));
		// Register the renderer's model with the emote engine.
		EmoteEngine.registerSkinModel((HumanoidModel) (Object) self.getModel());
	}

	/**
	 * Hides the vanilla hat when a visible head cosmetic asks for it, hides the
	 * vanilla cape when a visible back cosmetic is equipped, and otherwise swaps in
	 * the player's custom cape texture.
	 */
	@Inject(
			method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
			at = @At("TAIL")
	)
	private void dorlavio$dressTheBack(Avatar avatar, AvatarRenderState state, float tickDelta, CallbackInfo ci) {
		// Only client players carry Dorlavio cosmetics; other avatars keep vanilla state.
		if (!((Object) avatar instanceof AbstractClientPlayer player)) return;
		UUID uuid = player.getUUID();
		// A head cosmetic that hides the vanilla hat layer turns the hat off while it is shown.
		if (CosmeticsManager.equipped(uuid, CosmeticSlot.HEAD) instanceof DataCosmetic head
				&& head.descriptor().hideVanilla().stream().anyMatch("HAT_LAYER"::equalsIgnoreCase)
				&& CosmeticVisibility.shows(head, state)) {
			// Runs at TAIL, so this overrides whatever vanilla extracted for this frame.
			state.showHat = false;
		}
		// A shown back-slot cosmetic replaces the vanilla cape.
		Cosmetic back = CosmeticsManager.equipped(uuid, CosmeticSlot.BACK);
		// A shown back cosmetic takes priority over a custom cape, so the custom cape is never
		// applied on top of it.
		if (back != null && CosmeticVisibility.shows(back, state)) {
			state.showCape = false;
			return;
		}
		// Players without a custom cape keep the vanilla cape flag and skin.
		if (!CustomCapes.isWearing(uuid)) return;
		Identifier tex = CustomCapes.textureFor(uuid);
		// No texture resolved yet: hide rather than render vanilla's cape.
		if (tex == null) {
			state.showCape = false;
			return;
		}
		// The same texture is used for both the cape and elytra slots of the skin.
		ClientAsset.Texture tint = new ClientAsset.ResourceTexture(tex, tex);
		PlayerSkin s = state.skin;
		// The skin is rebuilt rather than mutated; body, model and secure flag are carried over
		// unchanged.
		state.skin = new PlayerSkin(s.body(), tint, tint, s.model(), s.secure());
	}
}
