// Stand-in for the game's net.minecraft.client.renderer.feature.ModelFeatureRenderer: not the real thing; it runs
// a group of submitted models (each model's pose set up from its state); nothing is drawn.
package net.minecraft.client.renderer.feature;

import java.util.List;

import net.minecraft.client.model.Model;

public class ModelFeatureRenderer {
    public record CrumblingOverlay() {
    }

    /** One submitted model and the state it was submitted with. */
    public record Submit(Model<?> model, Object state) {
    }

    @SuppressWarnings("unchecked")
    public void render(List<Submit> group) {
        for (Submit submit : group) {
            ((Model<Object>) submit.model()).setupAnim(submit.state());
        }
    }
}
