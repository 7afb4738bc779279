// Stand-in for the game's net.minecraft.client.renderer.entity.state.TntRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.entity.state;

public class TntRenderState extends EntityRenderState {
    public float fuseRemainingInTicks;
}
