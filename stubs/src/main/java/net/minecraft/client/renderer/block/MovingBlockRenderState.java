// Stand-in for the game's net.minecraft.client.renderer.block.MovingBlockRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.block;

public class MovingBlockRenderState {
}
