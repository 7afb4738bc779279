package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.molang.MolangScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays animations on one {@link GeometryModel}: a base {@link AnimationLayer} for animations
 * played directly, plus one {@link AnimationController} per state machine. Keyframe time is
 * tick-driven: {@link #tick()} advances 1/20 s and keeps the previous and current pose, and
 * {@link #apply(float)} writes the pose between them into the live bones each frame.
 */
public final class AnimationPlayer {

    /** One game tick of animation time, in seconds. */
    private static final double TICK_SECONDS = 0.05;

    private final GeometryModel model;
    private final MolangScope scope;
    private final AnimTimeBinding binding;
    private final AnimationLayer base;
    private final List<AnimationController> controllers = new ArrayList<>(1);
    /**
     * A live read-only view: controllers added later show up in it, and callers cannot add or
     * remove through it.
     */
    private final List<AnimationController> controllersView = Collections.unmodifiableList(controllers);
    /** The pose one tick ago and the pose now; {@link #apply} blends between them. */
    private final PoseBuffer previous;
    private final PoseBuffer current;
    /**
     * False until the first tick; tick() uses it to fill both pose buffers on that tick.
     */
    private boolean ticked;

    public AnimationPlayer(GeometryModel model, MolangScope scope) {
        this.model = model;
        this.scope = scope;
        // anim_time resolves through the binding from here on.
        this.binding = AnimTimeBinding.bind(scope);
        this.base = new AnimationLayer(model);
        this.previous = PoseBuffer.forModel(model);
        this.current = PoseBuffer.forModel(model);
    }

    /** Plays {@code animation} on the base layer and returns its instance. */
    public AnimationInstance play(Animation animation) {
        return base.play(animation);
    }

    /** Adds a controller driving {@code machine}; controllers run in the order they were added. */
    public AnimationController addController(AnimationStateMachine machine) {
        AnimationController controller = new AnimationController(machine, model, scope);
        controllers.add(controller);
        return controller;
    }

    /** The controllers, in the order they were added. Unmodifiable. */
    public List<AnimationController> controllers() {
        return controllersView;
    }

    /** The scope every expression of this player evaluates against. */
    public MolangScope scope() {
        return scope;
    }

    /** The bone names some played animation targets but the model lacks, each once. */
    public List<String> unresolvedBones() {
        Set<String> names = new LinkedHashSet<>();
        collect(base, names);
        for (AnimationController controller : controllers) {
            // Every state's layer is searched, not only the one playing, so bones of states not
            // yet entered are reported too.
            for (int i = 0; i < controller.machine().stateCount(); i++) {
                collect(controller.layer(i), names);
            }
        }
        // An immutable snapshot in first-seen order; later plays do not change a list already
        // returned.
        return List.copyOf(names);
    }

    private static void collect(AnimationLayer layer, Set<String> names) {
        for (AnimationInstance instance : layer.instances()) {
            names.addAll(instance.unresolvedBones());
        }
    }

    /**
     * One tick: the current pose becomes the previous one, then the base layer is evaluated and
     * advanced and each controller accumulates on top. The first tick fills both buffers, so
     * the first frame does not blend from the rest pose.
     */
    public void tick() {
        if (ticked) {
            // Must come before reset(), which clears current.
            previous.copyFrom(current);
        }
        current.reset();
        // Evaluating before advancing means this tick's pose is taken at the time the previous
        // tick reached; the first tick poses time 0.
        base.evaluateInto(current, scope, binding);
        base.advance(TICK_SECONDS, scope, binding);
        // Controllers select states with no anim_time pinned.
        binding.clear();
        // Order matters: each controller accumulates onto what the base layer and earlier
        // controllers wrote.
        for (int i = 0; i < controllers.size(); i++) {
            controllers.get(i).tickInto(current, TICK_SECONDS, binding);
        }
        if (!ticked) {
            // On the first tick previous equals current, so apply(t) gives the same pose for every
            // t.
            previous.copyFrom(current);
            ticked = true;
        }
    }

    /**
     * Writes every bone's pose for this frame, {@code partialTick} of the way from the previous
     * tick's pose to the current one. It overwrites the live poses, so limb binding and physics
     * add onto them afterwards.
     */
    public void apply(float partialTick) {
        // partialTick 0 gives the previous tick's pose and 1 the current one.
        current.writeInterpolated(model, previous, partialTick);
    }

    @Override
    public String toString() {
        return "AnimationPlayer[" + base + ", " + controllers + "]";
    }
}
