// Stand-in for the game's net.minecraft.client.renderer.ItemInHandRenderer: not the real thing; the first-person
// hands pass: each hand holding an item is placed by its arm's transform and the item submitted (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector,
            LocalPlayer player, int lightCoords) {
        for (InteractionHand hand : InteractionHand.values()) {
            boolean main = hand == InteractionHand.MAIN_HAND;
            ItemStack stack = main ? player.getMainHandItem() : player.getOffhandItem();
            // Empty hands are skipped, while the game still draws the bare arm for an empty main
            // hand.
            if (stack.isEmpty()) continue;
            HumanoidArm arm = main ? player.getMainArm() : player.getMainArm().getOpposite();
            poseStack.pushPose();
            // Equip progress stays at 0, with no swing or view bob, unlike the game.
            applyItemArmTransform(poseStack, arm, 0.0F);
            collector.submitItem(poseStack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, lightCoords, 0, 0, new int[0], List.of(),
                    ItemStackRenderState.FoilType.NONE);
            poseStack.popPose();
        }
    }

    private void applyItemArmTransform(PoseStack poseStack, HumanoidArm arm, float equippedProgress) {
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        poseStack.translate(side * 0.56F, -0.52F + equippedProgress * -0.6F, -0.72F);
    }
}
