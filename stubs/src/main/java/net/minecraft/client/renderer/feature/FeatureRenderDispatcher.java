// Stand-in for the game's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {
}
