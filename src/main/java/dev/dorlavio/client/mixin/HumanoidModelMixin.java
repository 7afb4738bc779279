package dev.dorlavio.client.mixin;

import dev.dorlavio.client.emotes.EmoteEngine;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands every humanoid model posed for an avatar to the emote engine once its vanilla pose is
 * set up, so the skin, its layers, capes and armour all take the emote.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

	/**
	 * TAIL, so the vanilla pose is fully set before the emote engine captures or overrides it.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
	private void dorlavio$emotePose(HumanoidRenderState state, CallbackInfo ci) {
		// Only avatars (players and the preview figures) carry emotes.
		if (!(state instanceof AvatarRenderState avatar)) return;
		// The cast through Object is needed because the mixin class is not itself a HumanoidModel
		// at compile time.
		HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
		// Exact class check rather than instanceof, so a subclass of PlayerModel takes the layer
		// branch.
		if (model.getClass() == PlayerModel.class) {
			// The skin model captures its vanilla pose as the v2 base before the emote lands;
			// armour models of the same class only take the emote.
			EmoteEngine.applyBase(model, avatar);
		} else {
			// Capes and any other humanoid layer assert the emote pose and let EMF recapture.
			EmoteEngine.assertLayerPose(model, avatar);
		}
		// Capes and armour then ride the emote root; the skin model and other models are left alone.
		EmoteEngine.armorRidesBodyRoot(model, avatar);
	}
}
