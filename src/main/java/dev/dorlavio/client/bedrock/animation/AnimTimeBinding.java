package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.molang.MolangQueryResolver;
import dev.dorlavio.client.molang.MolangScope;

/**
 * The animation-time query resolver installed on a {@link MolangScope}. While an
 * instance evaluates it {@linkplain #set pins} the current {@code anim_time}; once
 * {@linkplain #clear cleared}, {@code anim_time} falls back to the
 * {@linkplain #delegate delegate}. Every other query goes to the delegate.
 */
public final class AnimTimeBinding implements MolangQueryResolver {

    private final MolangScope scope;
    private final int animTimeSlot;
    private MolangQueryResolver delegate;
    private double animTime;
    private boolean active;

    private AnimTimeBinding(MolangScope scope, MolangQueryResolver delegate) {
        this.scope = scope;
        // A null resolver becomes NONE, so query and knows never need a null check.
        this.delegate = delegate == null ? MolangQueryResolver.NONE : delegate;
        // The slot is resolved once, so each query is an int comparison rather than a name lookup.
        this.animTimeSlot = scope.querySlot("anim_time");
    }

    /**
     * Binds an animation-time resolver onto {@code scope}. If the scope's resolver is
     * already a binding for {@code scope}, that binding is returned unchanged.
     * Otherwise the scope's resolver is captured as the {@linkplain #delegate
     * delegate} and replaced by a fresh, idle binding.
     */
    public static AnimTimeBinding bind(MolangScope scope) {
        MolangQueryResolver current = scope.queryResolver();
        // Binding is idempotent per scope, so repeated bind calls do not stack bindings that each
        // delegate to the previous one.
        if (current instanceof AnimTimeBinding binding && binding.scope == scope) {
            return binding;
        }
        AnimTimeBinding created = new AnimTimeBinding(scope, current);
        scope.setQueryResolver(created);
        return created;
    }

    /** The resolver that all other queries, and an unpinned {@code anim_time}, fall back to. */
    public MolangQueryResolver delegate() {
        return delegate;
    }

    /** Pins the current {@code anim_time}; subsequent reads see it. */
    void set(double seconds) {
        this.animTime = seconds;
        this.active = true;
    }

    /** Unpins — {@code anim_time} delegates again. */
    void clear() {
        this.active = false;
        // The stored time is zeroed so a stale value cannot linger between instances.
        this.animTime = 0.0;
    }

    /** The pinned time, or {@code 0.0} when idle. */
    public double animTime() {
        // When idle this returns 0.0 rather than the delegate's value, unlike query.
        return active ? animTime : 0.0;
    }

    @Override
    public double query(int slot) {
        if (slot == animTimeSlot) {
            // When unpinned, anim_time falls through to the delegate only if it knows the slot,
            // and is 0.0 otherwise.
            return active ? animTime : delegateAnimTime();
        }
        return delegate.query(slot);
    }

    @Override
    public boolean knows(int slot) {
        // The binding always claims anim_time, even while idle.
        return slot == animTimeSlot || delegate.knows(slot);
    }

    private double delegateAnimTime() {
        return delegate.knows(animTimeSlot) ? delegate.query(animTimeSlot) : 0.0;
    }

    @Override
    public String toString() {
        return "AnimTimeBinding[" + (active ? (animTime + "s") : "idle") + " -> " + delegate + "]";
    }
}
