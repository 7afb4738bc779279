// Stand-in for the game's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: not the real thing; it
// keeps the frame's submitted models and runs them through the model feature renderer; of every other submit only
// the pose it was made at is kept, to be read once the frame is done (nothing is drawn).
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Matrix4f;

public class FeatureRenderDispatcher {
    private final ModelFeatureRenderer modelFeatureRenderer = new ModelFeatureRenderer();
    private final List<ModelFeatureRenderer.Submit> models = new ArrayList<>();
    private final Map<String, Matrix4f> poses = new HashMap<>();
    private Map<String, Matrix4f> lastFramePoses = Map.of();
    private final SubmitNodeCollector storage = (SubmitNodeCollector) Proxy.newProxyInstance(
            SubmitNodeCollector.class.getClassLoader(), new Class<?>[] {SubmitNodeCollector.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "order" -> proxy;
                case "submitModel" -> models.add(new ModelFeatureRenderer.Submit((Model<?>) args[0], args[1]));
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> "submit node storage";
                default -> {
                    if (args != null && args[0] instanceof PoseStack pose) poses.put(method.getName(), new Matrix4f(pose.last().pose()));
                    yield null;
                }
            });

    /** Where the frame's renderers submit: models are kept, of everything else only its pose (no 3D). */
    public SubmitNodeCollector getSubmitNodeStorage() {
        return storage;
    }

    /** Runs the frame's submitted models as one group, then forgets them. */
    public void renderAllFeatures() {
        List<ModelFeatureRenderer.Submit> group = List.copyOf(models);
        models.clear();
        lastFramePoses = Map.copyOf(poses);
        poses.clear();
        modelFeatureRenderer.render(group);
    }

    /** The pose of the last frame's last submit of that kind (e.g. "submitItem"); null if none was made. */
    public Matrix4f lastFramePose(String submit) {
        return lastFramePoses.get(submit);
    }
}
