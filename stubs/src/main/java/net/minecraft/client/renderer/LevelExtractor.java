// Stand-in for the game's net.minecraft.client.renderer.LevelExtractor: not the real thing; it fills the level
// render state with the render state of each entity that passes the visibility test (no frustum: all do).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LevelExtractor {
    /** The renderer of each extracted state, in the order of the level render state's list. */
    private final List<EntityRenderer<Entity, EntityRenderState>> renderers = new ArrayList<>();

    /** The frame's entities; the camera's own entity only when the camera is not first person. */
    public void extractEntities(ClientLevel level, Camera camera, Frustum frustum, float partialTick, LevelRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        Vec3 cam = camera.position();
        renderers.clear();
        // Nothing in the loop adds or removes level entities, or changes the camera entity or view,
        // so the level's collection is iterated directly and the entity to skip is found once.
        Entity cameraEntity = mc.getCameraEntity();
        Entity skip = cameraEntity != null && mc.options.getCameraType().isFirstPerson() ? cameraEntity : null;
        for (Entity entity : level.entitiesForRendering()) {
            if (skip != null && entity == skip) continue;
            // The stub's dispatcher passes every entity here, unlike the game's, which culls by
            // the frustum.
            if (!dispatcher.shouldRender(entity, frustum, cam.x, cam.y, cam.z)) continue;
            EntityRenderer<Entity, EntityRenderState> renderer = rendererFor(dispatcher, entity);
            state.entityRenderStates.add(extractEntity(renderer, entity, partialTick));
            renderers.add(renderer);
        }
    }

    private EntityRenderState extractEntity(EntityRenderer<Entity, EntityRenderState> renderer, Entity entity, float partialTick) {
        return renderer.createRenderState(entity, partialTick);
    }

    @SuppressWarnings("unchecked")
    private static EntityRenderer<Entity, EntityRenderState> rendererFor(EntityRenderDispatcher dispatcher, Entity entity) {
        return (EntityRenderer<Entity, EntityRenderState>) dispatcher.getRenderer(entity);
    }

    List<EntityRenderer<Entity, EntityRenderState>> renderers() {
        return renderers;
    }
}
