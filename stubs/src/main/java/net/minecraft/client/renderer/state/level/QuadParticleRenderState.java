// Stand-in for the game's net.minecraft.client.renderer.state.level.QuadParticleRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
