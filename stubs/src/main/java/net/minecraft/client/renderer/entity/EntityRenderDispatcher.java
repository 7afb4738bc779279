// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRenderDispatcher: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.PlayerModelType;

public class EntityRenderDispatcher {
    private AvatarRenderer<Avatar> wideAvatar;
    private AvatarRenderer<Avatar> slimAvatar;
    private final TntRenderer tnt = new TntRenderer();
    private final EntityRenderer<Entity, EntityRenderState> plain = new EntityRenderer<>() {
        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    };

    /** Player renderers are made on first use, as the game makes them on its first resource load. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof Avatar) {
            boolean slim = entity instanceof AbstractClientPlayer player && player.getSkin() != null
                    && player.getSkin().model() == PlayerModelType.SLIM;
            if (slim && slimAvatar == null) slimAvatar = new AvatarRenderer<>(true);
            if (!slim && wideAvatar == null) wideAvatar = new AvatarRenderer<>(false);
            return (EntityRenderer<? super T, ?>) (Object) (slim ? slimAvatar : wideAvatar);
        }
        if (entity instanceof PrimedTnt) return (EntityRenderer<? super T, ?>) (Object) tnt;
        // Other entity types get this base-only renderer; the game has one renderer for each type.
        return plain;
    }

    /**
     * Every entity passes here; the game asks the entity's renderer, which culls by distance and
     * frustum.
     */
    public boolean shouldRender(Entity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return true;
    }
}
