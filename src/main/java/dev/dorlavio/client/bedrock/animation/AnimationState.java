package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangScope;

/**
 * One state of an {@link AnimationStateMachine}: the animations it plays (each with an optional
 * Molang weight), the condition under which it is chosen, whether entering it restarts its
 * animations, the Molang statements run on entry, and optional own transition settings.
 */
public final class AnimationState {

    private final String name;
    /** The state's animations, in authored order. */
    final Animation[] animations;
    /** Parallel to {@link #animations}: each one's weight, or {@code null} for weight 1. */
    final MolangExpr[] weights;
    /** Null when the state has no condition (it always plays). */
    private final MolangExpr playsWhen;
    private final boolean restart;
    /**
     * The parser always passes an array here, empty when there are no statements; enter() does not
     * check for null.
     */
    private final MolangExpr[] onEnter;
    /** The state's own transition length in ticks, or {@code -1} for the machine's. */
    final int transitionTicks;
    /** The state's own transition easing, or {@code null} for the machine's. */
    final Easing transitionEasing;

    /**
     * The arrays are stored as given, not copied; weights must have the same length as animations.
     */
    AnimationState(String name, Animation[] animations, MolangExpr[] weights, MolangExpr playsWhen,
                   boolean restart, MolangExpr[] onEnter, int transitionTicks, Easing transitionEasing) {
        this.name = name;
        this.animations = animations;
        this.weights = weights;
        this.playsWhen = playsWhen;
        this.restart = restart;
        this.onEnter = onEnter;
        this.transitionTicks = transitionTicks;
        this.transitionEasing = transitionEasing;
    }

    public String name() {
        return name;
    }

    /**
     * Whether the state's condition holds: no condition always does; otherwise the value must
     * be non-zero, and NaN counts as false.
     */
    public boolean playsWhen(MolangScope scope) {
        if (playsWhen == null) {
            return true;
        }
        double value = playsWhen.eval(scope);
        // The NaN test is needed because NaN != 0.0 is true and would otherwise count as holding.
        return !Double.isNaN(value) && value != 0.0;
    }

    /** Whether entering the state restarts its animations from time 0. */
    public boolean restartsOnEnter() {
        return restart;
    }

    /** Runs the state's on-enter statements, in order, against {@code scope}. */
    public void enter(MolangScope scope) {
        for (MolangExpr statement : onEnter) {
            // The results are discarded; only the statements' effects on the scope matter.
            statement.eval(scope);
        }
    }

    @Override
    public String toString() {
        return "AnimationState[" + name + ", " + animations.length + " animations]";
    }
}
