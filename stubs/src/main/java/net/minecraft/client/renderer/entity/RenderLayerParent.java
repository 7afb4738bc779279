// Stand-in for the game's net.minecraft.client.renderer.entity.RenderLayerParent: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public interface RenderLayerParent<S extends EntityRenderState, M extends Model<? super S>> {
    M getModel();
}
