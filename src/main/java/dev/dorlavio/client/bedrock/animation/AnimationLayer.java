package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.molang.MolangScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@linkplain AnimationInstance animation instances} bound to one
 * {@link GeometryModel}. The layer evaluates them in play order into a pose buffer
 * and advances each clock.
 */
public final class AnimationLayer {

    private final GeometryModel model;
    private final List<AnimationInstance> instances = new ArrayList<>(2);
    /** Unmodifiable view of {@link #instances}. */
    private final List<AnimationInstance> view = Collections.unmodifiableList(instances);
    /** Reused {@code float[3]} channel-evaluation scratch. */
    private final float[] scratch = new float[3];

    AnimationLayer(GeometryModel model) {
        this.model = model;
    }

    // ==================================================================
    // Instance management
    // ==================================================================

    /**
     * Plays {@code animation}, appending a new instance to the layer and returning
     * it so the caller can read its clock or {@link AnimationInstance#setWeight set a
     * weight}.
     */
    public AnimationInstance play(Animation animation) {
        AnimationInstance instance = new AnimationInstance(animation, model);
        instances.add(instance);
        return instance;
    }

    /** Removes {@code instance} from the layer; {@code true} if it was present. */
    public boolean stop(AnimationInstance instance) {
        // Instances are matched by equals, and only the first occurrence is removed.
        return instances.remove(instance);
    }

    /** Removes every instance playing {@code animation}; {@code true} if any were removed. */
    public boolean stop(Animation animation) {
        boolean removed = false;
        // The loop runs backwards so that removing by index does not skip the following element.
        for (int i = instances.size() - 1; i >= 0; i--) {
            // Animations are matched by identity, not by name.
            if (instances.get(i).animation() == animation) {
                instances.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Removes every instance.
     */
    public void clear() {
        instances.clear();
    }

    /**
     * The layer's instances, in play order. Unmodifiable.
     */
    public List<AnimationInstance> instances() {
        return view;
    }

    /**
     * {@code true} when the layer has no instances.
     */
    public boolean isEmpty() {
        return instances.isEmpty();
    }

    // ==================================================================
    // Per-tick
    // ==================================================================

    /**
     * {@code true} when every instance has finished. An empty layer is finished.
     */
    public boolean finished() {
        for (int i = 0; i < instances.size(); i++) {
            if (!instances.get(i).finished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops every finished instance.
     */
    public void removeFinished() {
        for (int i = instances.size() - 1; i >= 0; i--) {
            if (instances.get(i).finished()) {
                instances.remove(i);
            }
        }
    }

    /**
     * Restarts every instance's clock to 0.
     */
    public void restart() {
        for (int i = 0; i < instances.size(); i++) {
            instances.get(i).restart();
        }
    }

    /**
     * Accumulates every instance, in play order, into {@code out}.
     *
     * @param out     the pose accumulator to evaluate into
     * @param scope   the evaluation scope
     * @param binding the shared {@code anim_time} resolver (pinned per instance)
     */
    void evaluateInto(PoseBuffer out, MolangScope scope, AnimTimeBinding binding) {
        for (int i = 0; i < instances.size(); i++) {
            // Play order matters to the extent that PoseBuffer.accumulate is order-sensitive. Each
            // instance adds its own weighted contribution.
            instances.get(i).evaluateInto(out, scope, binding, scratch);
        }
    }

    /**
     * Advances every instance's clock by {@code seconds}, each per its own loop mode.
     */
    void advance(double seconds, MolangScope scope, AnimTimeBinding binding) {
        for (int i = 0; i < instances.size(); i++) {
            instances.get(i).advance(seconds, scope, binding);
        }
    }

    @Override
    public String toString() {
        return "AnimationLayer" + instances;
    }
}
