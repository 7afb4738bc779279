// Stand-in for the game's net.minecraft.client.renderer.feature.ModelFeatureRenderer: not the real thing; named by the mod only.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public record CrumblingOverlay() {
    }
}
