// Stand-in for the game's net.minecraft.client.renderer.entity.player.AvatarRenderer: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

public class AvatarRenderer<AvatarlikeEntity extends Avatar> extends LivingEntityRenderer<AvatarlikeEntity, AvatarRenderState, PlayerModel> {
    /**
     * No layers are added, so submit runs none; the game's player renderer adds armour, held item,
     * cape and others.
     */
    public AvatarRenderer(boolean slim) {
        super(new PlayerModel(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64).bakeRoot(), slim));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(AvatarlikeEntity avatar, AvatarRenderState state, float partialTick) {
        super.extractRenderState(avatar, state, partialTick);
        state.id = avatar.getId();
        state.isSpectator = avatar.isSpectator();
        if (avatar instanceof AbstractClientPlayer player) {
            state.skin = player.getSkin();
        }
    }
}
