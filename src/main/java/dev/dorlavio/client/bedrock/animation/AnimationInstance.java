package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.bedrock.geometry.GeometryBone;
import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangScope;

import java.util.ArrayList;
import java.util.List;

/**
 * One playback of an {@link Animation} against one {@link GeometryModel}. It owns
 * only runtime state — its {@code anim_time}, a finished flag, and a weight
 * multiplier — and resolves its bone <em>names</em> to the model's bone indices
 * once, at construction.
 *
 * <p>The time is advanced by {@link #advance} (which applies the loop mode and
 * {@code anim_time_update}) and sampled by {@link #evaluateInto}. The driving
 * {@link AnimationLayer} hands in the shared {@link AnimTimeBinding}.
 */
public final class AnimationInstance {

    private final Animation animation;
    /** Per bone animation, the resolved model bone index, or {@code -1} if the bone is absent. */
    private final int[] boneIndex;
    /** The bone names this instance referenced but the model lacks. */
    private final List<String> unresolved;
    private double animTime;
    private boolean finished;
    private float weight = 1.0f;

    AnimationInstance(Animation animation, GeometryModel model) {
        this.animation = animation;
        BoneAnimation[] channels = animation.bones;
        this.boneIndex = new int[channels.length];
        List<String> missing = null;
        List<GeometryBone> bones = model.bones();
        for (int i = 0; i < channels.length; i++) {
            int index = -1;
            String name = channels[i].bone();
            // Bones are resolved by linear name search once at construction. A model with
            // duplicate names binds to the first match.
            for (int b = 0; b < bones.size(); b++) {
                if (bones.get(b).name().equals(name)) {
                    index = b;
                    break; // first matching bone wins
                }
            }
            boneIndex[i] = index;
            if (index < 0) {
                if (missing == null) {
                    missing = new ArrayList<>(2);
                }
                missing.add(name);
            }
        }
        // An immutable empty list is shared when every bone resolved, avoiding an allocation in
        // the common case.
        this.unresolved = missing == null ? List.of() : List.copyOf(missing);
    }

    /** The animation this instance plays. */
    public Animation animation() {
        return animation;
    }

    /**
     * The bone names this instance references but the bound model lacks (skipped at
     * evaluation). Empty when every bone resolved.
     */
    public List<String> unresolvedBones() {
        return unresolved;
    }

    /** The current {@code anim_time} in seconds. */
    public double animTime() {
        return animTime;
    }

    /**
     * Sets the current {@code anim_time} directly and clears the finished flag.
     */
    public void setAnimTime(double seconds) {
        this.animTime = seconds;
        this.finished = false;
    }

    /** {@code true} once a {@link Animation.LoopMode#ONCE} animation has reached its end. */
    public boolean finished() {
        return finished;
    }

    /** Resets the clock to {@code 0} and clears the finished flag. */
    public void restart() {
        this.animTime = 0.0;
        this.finished = false;
    }

    /** The per-instance weight multiplier applied at evaluation ({@code 1} by default). */
    public float weight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    // ==================================================================
    // Evaluation (package-private; driven by AnimationLayer)
    // ==================================================================

    /**
     * Samples each resolved bone at the current {@code anim_time} and accumulates it
     * into {@code out} with this instance's weight times the animation's
     * {@code blend_weight}.
     *
     * @param out      the pose accumulator
     * @param scope    the evaluation scope
     * @param binding  the shared resolver, pinned to this instance's {@code anim_time}
     * @param scratch  the reused {@code float[3]} channel-evaluation scratch
     */
    void evaluateInto(PoseBuffer out, MolangScope scope, AnimTimeBinding binding, float[] scratch) {
        // Pinning happens before blend_weight is evaluated, so that expression also sees this
        // instance's time.
        binding.set(this.animTime); // channels + expressions read this anim_time
        float w = this.weight;
        MolangExpr blend = this.animation.blendWeight();
        if (blend != null) {
            w *= (float) blend.eval(scope);
        }
        // A zero weight skips all channel evaluation, but the binding stays pinned.
        if (w == 0.0f) {
            return;
        }
        BoneAnimation[] channels = this.animation.bones;
        for (int i = 0; i < channels.length; i++) {
            int index = this.boneIndex[i];
            if (index < 0) {
                continue; // a bone absent on this model — skip its channels
            }
            BoneAnimation ba = channels[i];
            // Absent channels contribute the identity: zero rotation and position, and unit scale.
            float rx = 0.0f;
            float ry = 0.0f;
            float rz = 0.0f;
            float px = 0.0f;
            float py = 0.0f;
            float pz = 0.0f;
            float sx = 1.0f;
            float sy = 1.0f;
            float sz = 1.0f;
            if (ba.rotation != null) {
                // The three channels reuse one scratch array, so each result is copied out before
                // the next eval overwrites it.
                ba.rotation.eval(animTime, scope, scratch);
                rx = scratch[0];
                ry = scratch[1];
                rz = scratch[2];
            }
            if (ba.position != null) {
                ba.position.eval(animTime, scope, scratch);
                px = scratch[0];
                py = scratch[1];
                pz = scratch[2];
            }
            if (ba.scale != null) {
                ba.scale.eval(animTime, scope, scratch);
                sx = scratch[0];
                sy = scratch[1];
                sz = scratch[2];
            }
            out.accumulate(index, rx, ry, rz, px, py, pz, sx, sy, sz, w);
        }
    }

    /**
     * Advances the instance clock and applies its loop policy. With an authored
     * {@code anim_time_update}, its result replaces the clock; otherwise the clock
     * advances by {@code seconds}. A timed animation then wraps ({@code LOOP}), holds
     * at its length ({@code HOLD}), or stops at its length and is marked finished
     * ({@code ONCE}).
     */
    void advance(double seconds, MolangScope scope, AnimTimeBinding binding) {
        MolangExpr update = this.animation.animTimeUpdate();
        if (update != null) {
            // An anim_time_update expression reads query.anim_time, so expose the current
            // instance clock before replacing it with the evaluated result.
            binding.set(this.animTime);
            this.animTime = update.eval(scope);
        } else {
            // When anim_time_update is authored, seconds is ignored entirely.
            this.animTime += seconds;
        }
        double length = this.animation.length();
        if (length <= 0.0) {
            return; // endless: no wrapping or clamping
        }
        switch (this.animation.loopMode()) {
            case LOOP:
                // The % operator keeps the sign of the dividend, so a negative time is shifted up.
                // With length 2, -0.5 % 2 is -0.5, which becomes 1.5.
                if (this.animTime >= length || this.animTime < 0.0) {
                    this.animTime %= length;
                    if (this.animTime < 0.0) {
                        this.animTime += length;
                    }
                }
                break;
            case HOLD:
                // HOLD clamps only above the length. A negative time from anim_time_update is left
                // as is, and finished is never set.
                if (this.animTime > length) {
                    this.animTime = length;
                }
                break;
            case ONCE:
                // Reaching exactly the length finishes, unlike HOLD, which uses a strict
                // comparison.
                if (this.animTime >= length) {
                    this.animTime = length;
                    this.finished = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "AnimationInstance[" + animation.name() + " @" + animTime + "s"
                + (finished ? " finished" : "") + "]";
    }
}
