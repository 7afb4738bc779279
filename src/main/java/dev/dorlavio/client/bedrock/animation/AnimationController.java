package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangScope;

/**
 * Drives one {@link AnimationStateMachine}. Holds one {@link AnimationLayer} per
 * state plus pose buffers; each tick it selects the current state, starts a
 * transition when the state changes, evaluates the active layer (cross-fading from
 * the outgoing one while transitioning), and accumulates the result into a
 * caller-supplied {@link PoseBuffer}.
 *
 * <p>A transition blends from the outgoing state's pose to the incoming one over
 * the machine's transition ticks with its easing. A state change during a running
 * transition blends from the last blended pose, frozen.
 */
public final class AnimationController {

    private final AnimationStateMachine machine;
    private final MolangScope scope;
    private final AnimationLayer[] layers;
    private final PoseBuffer to;          // the active state's evaluated pose
    private final PoseBuffer from;        // the outgoing state's evaluated pose
    private final PoseBuffer frozen;      // blended pose captured when a transition is interrupted
    private final PoseBuffer out;         // the blended result

    private int current = -1;             // committed state; -1 before the first tick
    private int previous = -1;            // outgoing state mid-transition, or -1
    private boolean transitioning;
    /** {@code true} when the outgoing pose is the captured one in {@link #frozen}. */
    private boolean frozenFrom;
    private int transitionElapsed;        // ticks through the current transition
    private int transitionTotal;          // the current transition's length in ticks
    private Easing transitionEasing = Easing.LINEAR;
    private float weight = 1.0f;

    AnimationController(AnimationStateMachine machine, GeometryModel model, MolangScope scope) {
        this.machine = machine;
        this.scope = scope;
        // One layer per state, playing that state's animations.
        this.layers = new AnimationLayer[machine.stateCount()];
        for (int i = 0; i < layers.length; i++) {
            AnimationState st = machine.states[i];
            AnimationLayer layer = new AnimationLayer(model);
            for (int a = 0; a < st.animations.length; a++) {
                AnimationInstance inst = layer.play(st.animations[a]);
                // A constant per-state weight is set once; other weights are re-evaluated each tick.
                MolangExpr w = st.weights[a];
                // A constant weight is applied here once, and applyStateWeights skips it on every
                // tick. Changing one side without the other would drop or double-apply it.
                if (w != null && w.isConstant()) {
                    inst.setWeight((float) w.constantValue());
                }
            }
            layers[i] = layer;
        }
        this.to = PoseBuffer.forModel(model);
        this.from = PoseBuffer.forModel(model);
        this.frozen = PoseBuffer.forModel(model);
        this.out = PoseBuffer.forModel(model);
    }

    public AnimationStateMachine machine() {
        return machine;
    }

    /** The committed current state, or {@code null} before the first tick. */
    public AnimationState currentState() {
        return current < 0 ? null : machine.states[current];
    }

    /** The committed current state's name, or {@code null} before the first tick. */
    public String currentStateName() {
        return current < 0 ? null : machine.states[current].name();
    }

    /** The outgoing state while a transition blends from it, or {@code null} otherwise. */
    public AnimationState previousState() {
        return previous < 0 ? null : machine.states[previous];
    }

    /** {@code true} while a cross-fade is blending two poses. */
    public boolean transitioning() {
        return transitioning;
    }

    /** The transition's progress in {@code [0,1]}, or {@code 1.0} when not transitioning. */
    public float transitionProgress() {
        if (!transitioning) {
            return 1.0f;
        }
        // A non-positive total counts as complete, which avoids dividing by zero.
        return transitionTotal <= 0 ? 1.0f : Math.min(1.0f, (float) transitionElapsed / transitionTotal);
    }

    /** The layer holding the state's animations, so the caller can play extra animations onto it. */
    public AnimationLayer layer(int stateIndex) {
        return layers[stateIndex];
    }

    /** The layer of the state named {@code stateName}; throws {@link AnimationParseException} if unknown. */
    public AnimationLayer layer(String stateName) {
        int i = machine.indexOf(stateName);
        if (i < 0) {
            throw new AnimationParseException(machine.source() + ": no state \"" + stateName + "\"");
        }
        return layers[i];
    }

    /** The overall controller weight applied when accumulating into the target. */
    public float weight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /** The controller's blended pose (valid after the latest {@link #tickInto}). */
    public PoseBuffer pose() {
        return out;
    }

    // ==================================================================
    // Control
    // ==================================================================

    /**
     * Jumps to the state named {@code stateName} without a transition, cancelling
     * any running one, {@linkplain AnimationState#restartsOnEnter() restarts} its
     * layer if configured, and fires its {@code enter}.
     */
    public void snapTo(String stateName) {
        int i = machine.indexOf(stateName);
        if (i < 0) {
            throw new AnimationParseException(machine.source() + ": no state \"" + stateName + "\"");
        }
        // Unlike the first tick in startTransition, this restarts the layer before firing enter.
        this.current = i;
        this.previous = -1;
        this.transitioning = false;
        this.frozenFrom = false;
        this.transitionElapsed = 0;
        this.transitionTotal = 0;
        if (machine.states[i].restartsOnEnter()) {
            layers[i].restart();
        }
        machine.states[i].enter(scope);
    }

    // ==================================================================
    // Per-tick
    // ==================================================================

    /**
     * Advances one tick and <strong>accumulates</strong> the final pose into {@code
     * target} (never clears it).
     *
     * <ol>
     *   <li>Selects the first state whose {@link AnimationState#playsWhen} holds, or
     *       keeps the current one.</li>
     *   <li>On a change, starts a transition.</li>
     *   <li>Evaluates the active layer into {@code to}; advances it by {@code seconds}.</li>
     *   <li>While transitioning, blends {@code out} from the outgoing pose (the
     *       outgoing layer, evaluated and advanced, or the frozen pose) to {@code to}
     *       by the eased progress, and steps the transition.</li>
     *   <li>Accumulates {@code out} into {@code target} scaled by {@link #weight}.</li>
     * </ol>
     *
     * @param target  the pose buffer to accumulate into
     * @param seconds delta time fed to each layer's advance
     * @param binding the shared {@code anim_time} binding
     */
    void tickInto(PoseBuffer target, double seconds, AnimTimeBinding binding) {
        // Selection and enter run without a pinned anim_time.
        binding.clear();

        int selected = select();
        if (selected != current) {
            startTransition(selected);
        }

        // select() never returns -1, so current is a valid index after the transition step.
        AnimationLayer active = layers[current];

        applyStateWeights(machine.states[current], active);
        to.reset();
        active.evaluateInto(to, scope, binding);
        // The layer is evaluated before it is advanced, so this tick renders the pre-advance
        // clock.
        active.advance(seconds, scope, binding);

        if (transitioning) {
            // Progress is measured before incrementing, so the first transition tick blends at t =
            // 0.
            float raw = transitionTotal <= 0 ? 1.0f : (float) transitionElapsed / transitionTotal;
            float t = transitionEasing.apply(raw);
            if (frozenFrom) {
                // Interrupted transition: blend from the captured pose, which does not advance.
                out.blend(frozen, to, t);
            } else {
                AnimationLayer outgoing = layers[previous];
                applyStateWeights(machine.states[previous], outgoing);
                from.reset();
                outgoing.evaluateInto(from, scope, binding);
                outgoing.advance(seconds, scope, binding);
                out.blend(from, to, t);
            }
            transitionElapsed++;
            // The transition ends only after elapsed exceeds total, so it spans total + 1 ticks.
            // With a total of 4, t takes the values 0, 0.25, 0.5, 0.75 and 1.
            if (transitionElapsed > transitionTotal) {
                transitioning = false;
                frozenFrom = false;
                previous = -1;
            }
        } else {
            out.copyFrom(to);
        }

        // The binding is unpinned again so code that runs after the tick does not read a leftover
        // instance time.
        binding.clear();
        // target is never reset here. The caller must clear it, and several controllers can add
        // into it.
        target.accumulate(out, weight);
    }

    // ==================================================================
    // Private
    // ==================================================================

    /**
     * The first state whose condition holds; otherwise the current state, or the
     * last state before the first tick.
     */
    private int select() {
        for (int i = 0; i < machine.states.length; i++) {
            if (machine.states[i].playsWhen(scope)) {
                return i;
            }
        }
        // When no condition holds on the first tick, the last state is the fallback.
        return current >= 0 ? current : machine.states.length - 1;
    }

    /**
     * Switches to {@code selected}: records the outgoing state (or freezes the
     * blended pose if a transition is running), restarts and enters the incoming
     * state, and sets up the transition from the machine's settings.
     */
    private void startTransition(int selected) {
        // The first commit fires enter before restarting, the reverse of the order used for later
        // switches.
        if (current < 0) {
            // First tick: no transition — commit the first state and enter it.
            current = selected;
            machine.states[selected].enter(scope);
            if (machine.states[selected].restartsOnEnter()) {
                layers[selected].restart();
            }
            return;
        }
        if (transitioning) {
            // Interrupted: capture the partially-blended out as the new source.
            frozen.copyFrom(out);
            frozenFrom = true;
            // The previous layer is no longer advanced once its blend is frozen.
            previous = -1;
        } else {
            previous = current;
            frozenFrom = false;
        }
        current = selected;
        AnimationState st = machine.states[selected];
        if (st.restartsOnEnter()) {
            layers[selected].restart();
        }
        st.enter(scope);
        transitionTotal = machine.transitionTicksOf(st);
        transitionEasing = machine.transitionEasingOf(st);
        transitionElapsed = 0;
        // A zero-tick transition switches instantly. Previous is dropped, so the blend branch
        // never reads layers[-1].
        transitioning = transitionTotal > 0;
        if (!transitioning) {
            // Instant switch — no blend.
            previous = -1;
            frozenFrom = false;
        }
    }

    /**
     * Re-evaluates each non-constant per-state weight and applies it to the matching
     * instance (a constant weight is set at construction).
     */
    private void applyStateWeights(AnimationState st, AnimationLayer layer) {
        MolangExpr[] ws = st.weights;
        for (int i = 0; i < ws.length; i++) {
            MolangExpr w = ws[i];
            if (w != null && !w.isConstant()) {
                // Weights are matched to instances by index. This assumes the layer still begins
                // with the state's animations in construction order.
                layer.instances().get(i).setWeight((float) w.eval(scope));
            }
        }
    }

    @Override
    public String toString() {
        return "AnimationController[" + currentStateName()
                + (transitioning ? " <- " + (frozenFrom ? "frozen" : machine.states[previous].name())
                + " " + transitionElapsed + "/" + transitionTotal : "") + "]";
    }
}
