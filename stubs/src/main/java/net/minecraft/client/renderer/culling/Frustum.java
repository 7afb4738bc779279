// Stand-in for the game's net.minecraft.client.renderer.culling.Frustum: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
