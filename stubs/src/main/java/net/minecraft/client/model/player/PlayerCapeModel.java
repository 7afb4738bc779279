// Stand-in for the game's net.minecraft.client.model.player.PlayerCapeModel: not the real thing; plain members the mod calls.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerCapeModel extends HumanoidModel<AvatarRenderState> {
    /**
     * Unlike the game's cape model, this stub looks up no cape part and sets no cape pose.
     */
    public PlayerCapeModel(ModelPart root) {
        super(root);
    }
}
