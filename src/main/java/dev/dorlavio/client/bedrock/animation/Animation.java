package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.molang.MolangExpr;

import java.util.List;

/**
 * An immutable parsed animation: a name, its source, a {@link LoopMode}, a
 * {@linkplain #length() length}, an optional {@code anim_time_update}, an optional
 * {@code blend_weight}, and the {@linkplain BoneAnimation bone animations} keyed by
 * bone <em>name</em>. It holds no runtime state; an {@link AnimationInstance} binds
 * its bones against a model.
 */
public final class Animation {

    /** The Bedrock loop policy. */
    public enum LoopMode {
        /**
         * ONCE stops at the length and finishes, LOOP wraps, and HOLD clamps without finishing.
         * See AnimationInstance.advance.
         */
        ONCE,
        LOOP,
        HOLD
    }

    private final String name;
    private final String source;
    private final LoopMode loop;
    /** {@code animation_length} in seconds; {@code <= 0} means an endless animation. */
    private final double length;
    /** The {@code anim_time_update} Molang, or {@code null} when time advances by the tick delta. */
    private final MolangExpr animTimeUpdate;
    /** The {@code blend_weight} Molang, or {@code null} when unauthored. */
    private final MolangExpr blendWeight;
    /**
     * This is package-visible so instances can walk the bones without the copy that
     * boneAnimations() makes.
     */
    final BoneAnimation[] bones;

    Animation(String name, String source, LoopMode loop, double length, MolangExpr animTimeUpdate,
              MolangExpr blendWeight, BoneAnimation[] bones) {
        this.name = name;
        this.source = source;
        this.loop = loop;
        this.length = length;
        this.animTimeUpdate = animTimeUpdate;
        this.blendWeight = blendWeight;
        this.bones = bones;
    }

    /** The animation key, e.g. {@code "animation.humanoid.idle"}. */
    public String name() {
        return name;
    }

    /** The source label recorded at parse. */
    public String source() {
        return source;
    }

    public LoopMode loopMode() {
        return loop;
    }

    /** The authored {@code animation_length} in seconds; {@code <= 0} {@linkplain #endless() is endless}. */
    public double length() {
        return length;
    }

    /** {@code true} when the length is not positive. */
    public boolean endless() {
        // Zero and negative lengths are both endless. AnimationInstance.advance then skips every
        // loop policy.
        return length <= 0.0;
    }

    /** The {@code anim_time_update} expression, or {@code null}. */
    MolangExpr animTimeUpdate() {
        return animTimeUpdate;
    }

    /** The {@code blend_weight} expression, or {@code null} when unauthored. */
    MolangExpr blendWeight() {
        return blendWeight;
    }

    /** The per-bone animations, in authored order. */
    public List<BoneAnimation> boneAnimations() {
        // This returns an unmodifiable copy, so callers cannot alter the shared bones array.
        return List.of(bones);
    }

    /** The number of animated bones. */
    public int boneCount() {
        return bones.length;
    }

    @Override
    public String toString() {
        return "Animation[" + name + " " + loop + " " + length + "s, "
                + bones.length + " bones]";
    }
}
