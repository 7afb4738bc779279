/*
 * Draws a bent-limb overlay model over a visible, non-spectator player while an emote sample has
 * enough weight and noticeable limb bends. Each submit samples the emote into a static scratch
 * pose, picks the model for the skin's arm width, builds it on first use, and submits it with the
 * skin texture in a translucent render type.
 */
package dev.dorlavio.client.emotes;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.PlayerModelType;

/**
 * Draws {@link BendyLimbsModel} over the player while the sampled emote pose is weighted in and
 * has bent limbs. One model per arm width is baked lazily on first use.
 */
public final class EmoteLimbsLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Static, so every instance of this layer writes into the same pose; it is read only within
     * the submit call that just filled it.
     */
    private static final EmotePose SCRATCH = new EmotePose();
    private BendyLimbsModel wide;
    private BendyLimbsModel slim;

    public EmoteLimbsLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /**
     * Slim and wide arms get separate models, each baked on first request and reused afterwards.
     */
    private BendyLimbsModel model(boolean slimArms) {
        if (slimArms) {
            if (slim == null) {
                slim = new BendyLimbsModel(BendyLimbsModel.createLayer(true).bakeRoot(), true);
            }
            return slim;
        }
        if (wide == null) {
            wide = new BendyLimbsModel(BendyLimbsModel.createLayer(false).bakeRoot(), false);
        }
        return wide;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
                       AvatarRenderState state, float yRot, float xRot) {
        if (state.isInvisible || state.isSpectator || state.skin == null) return;
        float w = EmoteEngine.sample(state, SCRATCH);
        // Skips weights of 0.02 or less and bends whose absolute sum is 0.01 or less; for example,
        // weight 0.5 with all bends at zero draws nothing.
        if (w <= 0.02F || !SCRATCH.hasBends()) return;

        BendyLimbsModel m = model(state.skin.model() == PlayerModelType.SLIM);
        // The push and pop around the submit leave the pose stack at the same depth for later
        // layers.
        poseStack.pushPose();
        // Submitted in the layer's own frame, with no extra transform.
        collector.submitModel(m, state, poseStack,
                RenderTypes.entityTranslucent(state.skin.body().texturePath()),
                packedLight, OverlayTexture.NO_OVERLAY, state.outlineColor, null);
        poseStack.popPose();
    }
}
