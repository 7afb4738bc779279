// Stand-in for the game's net.minecraft.client.renderer.state.level.LevelRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class LevelRenderState {
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    public boolean shouldResetSkyRenderer;

    public void reset() {
        entityRenderStates.clear();
    }
}
