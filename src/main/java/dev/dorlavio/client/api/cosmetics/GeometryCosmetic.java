package dev.dorlavio.client.api.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * A cosmetic that submits its own geometry for the wearer.
 */
public interface GeometryCosmetic extends Cosmetic {
    /**
     * Submits the cosmetic's geometry. {@code model} is the wearer's model and
     * {@code state} the wearer's render state.
     */
    void submit(PoseStack pose, SubmitNodeCollector collector,
                int light, AvatarRenderState state, PlayerModel model);
}
