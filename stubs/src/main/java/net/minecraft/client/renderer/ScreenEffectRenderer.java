// Stand-in for the game's net.minecraft.client.renderer.ScreenEffectRenderer: not the real thing; the first-person
// fire overlay is submitted as custom geometry at its pose (the stand-in has no fire render type and draws nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class ScreenEffectRenderer {
    public static void submitFire(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, TextureAtlasSprite sprite) {
        poseStack.pushPose();
        poseStack.translate(0.0F, -0.3F, 0.0F);
        // Null render type and an empty renderer, so no vertices; the game emits fire quads.
        submitNodeCollector.submitCustomGeometry(poseStack, null, (pose, buffer) -> { });
        poseStack.popPose();
    }

    /** The older fire path (before submitFire); the game no longer calls it. */
    private static void renderFire(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, TextureAtlasSprite sprite) {
        poseStack.pushPose();
        poseStack.translate(0.0F, -0.3F, 0.0F);
        poseStack.popPose();
    }
}
