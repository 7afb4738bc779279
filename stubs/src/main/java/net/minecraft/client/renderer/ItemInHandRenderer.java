// Stand-in for the game's net.minecraft.client.renderer.ItemInHandRenderer: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.HumanoidArm;

public class ItemInHandRenderer {
    private void applyItemArmTransform(PoseStack poseStack, HumanoidArm arm, float equippedProgress) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        poseStack.translate(side * 0.56F, -0.52F + equippedProgress * -0.6F, -0.72F);
    }
}
