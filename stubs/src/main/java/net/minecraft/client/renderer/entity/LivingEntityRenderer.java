// Stand-in for the game's net.minecraft.client.renderer.entity.LivingEntityRenderer: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends Model<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    protected final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getYHeadRot() - entity.yBodyRot;
        state.xRot = entity.getXRot();
    }

    /** Your own tag is not shown: the game hides the camera entity's name. */
    @Override
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity != Minecraft.getInstance().getCameraEntity();
    }

    /** Runs the model's pose and the layers; nothing is drawn by the stand-in. */
    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        model.setupAnim(state);
        for (RenderLayer<S, M> layer : layers) {
            // Layers get fixed full-bright light, not the entity's own light as in the game, and
            // the model itself is never submitted.
            layer.submit(poseStack, collector, 0xF000F0, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
    }

    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        // This stub gives no hurt or white overlay, unlike the game.
        return OverlayTexture.NO_OVERLAY;
    }
}
