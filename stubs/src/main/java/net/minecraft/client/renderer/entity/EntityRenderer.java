// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRenderer: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        // The current position is used, not interpolated by partialTick as the game does.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        AABB box = entity.getBoundingBox();
        state.boundingBoxWidth = (float) (box.maxX - box.minX);
        state.boundingBoxHeight = (float) (box.maxY - box.minY);
        state.nameTag = shouldShowName(entity, 0.0) ? getNameTag(entity) : null;
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        // This stub always returns 0; the game packs the entity's block and sky light.
        return 0;
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return true;
    }

    protected Component getNameTag(T entity) {
        return entity.getName();
    }

    protected boolean affectedByCulling(T entity) {
        return true;
    }

    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox();
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
