// Stand-in for the game's net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.HumanoidArm;

public class FirstPersonHandsAndItemsRenderer {
    private void applyItemArmTransform(PoseStack poseStack, HumanoidArm arm, float xOffset) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        poseStack.translate(side * 0.56F, -0.52F + xOffset * -0.6F, -0.72F);
    }
}
