// Stand-in for the game's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModelPart {
}
