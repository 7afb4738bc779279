// Stand-in for the game's net.minecraft.client.renderer.item.TrackingItemStackRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.item;

public class TrackingItemStackRenderState extends ItemStackRenderState {
}
