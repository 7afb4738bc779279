/*
 * Adds the LowShieldModule transform to held-item arm placement by running after
 * applyItemArmTransform, on the same PoseStack vanilla just moved.
 */
package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlavio.client.features.modules.LowShieldModule;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Low Shield: applies {@link LowShieldModule}'s transform after vanilla has placed the arm.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

    /**
     * At RETURN the pose stack already holds vanilla's arm placement, so anything applied here
     * composes on top of it; equippedProgress is not used.
     */
    @Inject(method = "applyItemArmTransform", at = @At("RETURN"))
    private void dorlavio$lowShield(PoseStack poseStack, HumanoidArm arm, float equippedProgress,
                                  CallbackInfo info) {
        LowShieldModule.applyTo(poseStack, arm);
    }
}
