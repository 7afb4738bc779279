// Stand-in for the game's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: not the real thing; it
// keeps the frame's submitted models and runs them through the model feature renderer (nothing else is kept).
package net.minecraft.client.renderer.feature;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;

public class FeatureRenderDispatcher {
    private final ModelFeatureRenderer modelFeatureRenderer = new ModelFeatureRenderer();
    private final List<ModelFeatureRenderer.Submit> models = new ArrayList<>();
    private final SubmitNodeCollector storage = (SubmitNodeCollector) Proxy.newProxyInstance(
            SubmitNodeCollector.class.getClassLoader(), new Class<?>[] {SubmitNodeCollector.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "order" -> proxy;
                case "submitModel" -> models.add(new ModelFeatureRenderer.Submit((Model<?>) args[0], args[1]));
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> "submit node storage";
                default -> null;
            });

    /** Where the frame's renderers submit: models are kept, everything else is dropped (no 3D). */
    public SubmitNodeCollector getSubmitNodeStorage() {
        return storage;
    }

    /** Runs the frame's submitted models as one group, then forgets them. */
    public void renderAllFeatures() {
        List<ModelFeatureRenderer.Submit> group = List.copyOf(models);
        models.clear();
        modelFeatureRenderer.render(group);
    }
}
