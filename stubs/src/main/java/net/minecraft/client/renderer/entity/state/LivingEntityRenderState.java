// Stand-in for the game's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public Pose pose = Pose.STANDING;
    public Component scoreText;
    public final ItemStackRenderState headItem = new ItemStackRenderState();

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }
}
