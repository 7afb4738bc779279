package dev.dorlavio.client.emotes.anim;

import dev.dorlavio.client.emotes.rig.RigPose;

import java.util.Arrays;

/**
 * Drives an {@link EmoteClip} from a tick count, and blends the result over a base pose.
 *
 * <p>The player consumes a tick count plus a partial tick and produces a {@link RigPose} and a set
 * of events; nothing here reads a clock.
 *
 * <h3>Timing</h3>
 *
 * One tick advances the clip by one frame. {@link #tick()} steps one tick;
 * {@link #evaluate(float, RigPose)} samples at {@code ticks + partialTick}.
 *
 * <h3>Looping and non-looping</h3>
 *
 * A looping clip wraps its frame modulo its length. A non-looping clip plays once and then holds
 * its final frame: {@link #atEnd()} becomes true and {@link #evaluate} clamps to the last frame.
 * The player does not end a clip on its own; it only becomes {@link #finished()} after
 * {@link #stop()} and the blend-out, or after {@link #clear()}.
 *
 * <h3>Blend in/out</h3>
 *
 * {@link #stop()} does not end the emote; it starts a blend-out. {@link #weight} eases the clip
 * pose over the base pose over the clip's blend-in on entry and its blend-out on exit, using a
 * smoothstep curve so both ends are soft. A blend-out of zero makes {@link #stop()} release the
 * clip at once.
 *
 * <h3>Events</h3>
 *
 * Props hold for a span, so they are reported as the set active at the current frame
 * ({@link #activeProp}) rather than as one-shot triggers.
 *
 * <p>Events of a kind <em>other than</em> {@link EmoteEvent.Type#PROP} are exposed as transient
 * one-shots ({@link #firedCount}), recorded each time playback crosses their frame.
 */
public final class EmotePlayer
{

    /**
     * Null whenever nothing is playing; every method that touches the clip checks this first, and
     * release() is the only path back to null besides start(null).
     */
    private EmoteClip clip;

    /** Per-channel lookup hints handed to the clip's evaluation, reset on each start. */
    private int[] hints = new int[0];

    /**
     * Scratch pose the clip is sampled into, before it is blended over the base pose. Kept on the
     * player rather than reusing {@code out} because {@code out} may be the same object as the
     * {@code base} being blended over — writing the sample straight into {@code out} would destroy
     * the base before it is read.
     */
    private final RigPose clipPose = new RigPose();

    /** Ticks elapsed since {@link #start}. Advanced by {@link #tick()}. */
    private int ticks;
    /** Tick the emote was stopped on, or {@code -1} while it is playing. */
    private int stopTick = -1;
    /** {@code true} once a non-looping clip has played through to its final frame. */
    private boolean atEnd;

    /** Props active at the most recently collected frame — a span, not a trigger. */
    private EmoteEvent[] activeProps = new EmoteEvent[0];
    private int activePropCount;

    /** Non-prop events crossed during the most recent {@link #tick()} — transient one-shots. */
    private EmoteEvent[] fired = new EmoteEvent[0];
    private int firedCount;

    /** Starts playing {@code next} from its first frame. Restarting replaces whatever is playing. */
    public void start(EmoteClip next)
    {
        this.clip = next;
        this.ticks = 0;
        this.stopTick = -1;
        this.atEnd = false;
        activePropCount = 0;
        firedCount = 0;
        if (next == null)
            return;

        // Grows but never shrinks, so the arrays may be longer than the current clip needs; only
        // the first channelCount entries matter, and clearing them resets any lookup state left by
        // the previous clip.
        if (hints.length < next.channelCount())
            hints = new int[next.channelCount()];
        else
            Arrays.fill(hints, 0);

        // Both event buffers are sized to the event count because at most every event can be
        // active or fired at once, so the unchecked writes in collectActiveProps and fireBetween
        // cannot overrun.
        int events = next.eventCount();
        if (activeProps.length < events)
        {
            activeProps = new EmoteEvent[events];
            fired = new EmoteEvent[events];
        }

        // Frame 0 is taken inclusive here so an event placed exactly on the first frame fires on
        // start; later ticks take the lower bound exclusive so it does not fire twice.
        collectActiveProps(0f);
        fireBetween(0f, 0f, true);
    }

    /**
     * Begins the blend-out. The clip keeps playing under the fade and {@link #finished()} turns
     * true once the blend-out has elapsed. Stopping a player that is not playing is a no-op.
     */
    public void stop()
    {
        // A second stop() must not move stopTick forward, or the blend-out would restart from full
        // weight.
        if (clip == null || stopTick >= 0)
            return;
        stopTick = ticks;
        if (clip.blendOut() <= 0f)
            release();
    }

    /** Drops the clip immediately, with no blend-out. */
    public void clear() { release(); }

    private void release()
    {
        clip = null;
        stopTick = -1;
        atEnd = false;
        activePropCount = 0;
        firedCount = 0;
    }

    /**
     * Advances one tick, records the non-prop events crossed on the way (across the loop seam for
     * a looping clip), refreshes the active props, and releases the clip once the blend-out has
     * elapsed.
     */
    public void tick()
    {
        if (clip == null)
            return;

        // previous and current are wrapped or clamped frames, not raw ticks, so a drop from
        // previous to current is how a loop seam is detected.
        float previous = frameAt(ticks);
        ticks++;
        float current = frameAt(ticks);
        float length = clip.length();

        // Example with length 10 going from frame 9 to frame 0: events in (9, 10] fire, then
        // events in [0, 0], so an event on frame 0 is not missed at the seam.
        if (clip.loop() && current < previous)
        {
            // The exclusive call resets firedCount and the inclusive call after it appends, so
            // both halves of the seam end up in the same tick's set.
            fireBetween(previous, length, false);
            fireBetween(0f, current, true);
        }
        else
            fireBetween(previous, current, false);

        collectActiveProps(current);

        // Compared in ticks, which equal frames because one tick is one frame.
        if (!clip.loop() && ticks >= length)
            atEnd = true;
        // ticks - stopTick is a whole number compared to a float blend-out, so a blend-out of 2.5
        // releases on the third tick after stop().
        if (stopTick >= 0 && ticks - stopTick >= clip.blendOut())
            release();
    }

    /**
     * Evaluates the pose at {@code ticks + partialTick} and writes it to {@code out}.
     * Returns the blend weight of the clip (1.0 = pure clip, 0.0 = none).
     */
    public float evaluate(float partialTick, RigPose out)
    {
        return evaluate(partialTick, null, out);
    }

    /**
     * As {@link #evaluate(float, RigPose)}, but blended over {@code base} where supplied. A null
     * {@code base} means the caller has no rest pose to blend from, so the clip is written whole.
     */
    public float evaluate(float partialTick, RigPose base, RigPose out)
    {
        if (clip == null)
        {
            // Nothing to show. Fall back to the base pose, or to rest if there is none.
            if (base != null)
                out.set(base);
            else
                out.reset();
            return 0f;
        }

        float age = ticks + partialTick;                    // ticks since start, fractional within a tick
        float weight = weightAt(age);
        float clipFrame = frameAt(age);

        clip.evaluate(clipFrame, clipPose, hints);

        // A null base has nothing to fade over, so the clip is written at full strength even while
        // the weight is below one.
        if (base == null || weight >= 1f)
            out.set(clipPose);
        else if (weight <= 0f)
            out.set(base);
        else
        {
            // Assumes out, base and clipPose all have arrays of the same length; loc, rot and
            // scale share one index because each holds three floats per bone.
            for (int i = 0; i < out.loc.length; i++)
            {
                out.loc[i] = base.loc[i] + (clipPose.loc[i] - base.loc[i]) * weight;
                out.rot[i] = base.rot[i] + (clipPose.rot[i] - base.rot[i]) * weight;
                out.scale[i] = base.scale[i] + (clipPose.scale[i] - base.scale[i]) * weight;
            }
            // Visibility is not blendable. Show the clip's part set once it is mostly in, so a
            // part appears and disappears cleanly rather than flickering under the fade.
            boolean[] src = weight >= 0.5f ? clipPose.visible : base.visible;
            // Every bone at or above index 14 must fall within visible, or this write throws.
            System.arraycopy(src, 0, out.visible, 0, out.visible.length);
        }

        // An active prop on a bone from index 14 up forces that bone visible while the clip shows.
        if (weight > 0f)
        {
            for (int i = 0; i < activePropCount; i++)
            {
                int bone = activeProps[i].bone();
                // Bones below 14 keep whatever visibility the blend chose.
                if (bone >= 14)
                    out.visible[bone] = true;
            }
        }

        return weight;
    }

    /** The current blend weight without evaluating a pose (1.0 = pure emote, 0.0 = none). */
    public float weight(float partialTick)
    {
        return clip == null ? 0f : weightAt(ticks + partialTick);
    }

    /**
     * Weight at an age in ticks: the blend-in ease times the complement of the blend-out ease once
     * stopped, clamped to {@code [0, 1]}.
     */
    private float weightAt(float age)
    {
        // The blend-in ease is multiplied by one minus the blend-out ease. Example with blendIn 4
        // and blendOut 4, stopped at tick 10, age 12: in = 1, out = smooth(0.5) = 0.5, so the
        // weight is 0.5.
        float w = clip.blendIn() <= 0f ? 1f : smooth(age / clip.blendIn());

        if (stopTick >= 0)
        {
            float out = clip.blendOut() <= 0f ? 1f : smooth((age - stopTick) / clip.blendOut());
            w *= 1f - out;
        }

        return w < 0f ? 0f : (w > 1f ? 1f : w);
    }

    /** The sample position in frames at {@code partialTick} into the current tick. */
    public float frame(float partialTick)
    {
        return clip == null ? 0f : frameAt(ticks + partialTick);
    }

    /** Sample position in the clip's frame domain: wrapped when looping, held at the end otherwise. */
    private float frameAt(float age)
    {
        float length = clip.length();
        if (clip.loop())
        {
            // Java's % keeps the sign of the dividend, so a negative age would give a negative
            // remainder; adding length moves it back into [0, length).
            float f = age % length;
            return f < 0f ? f + length : f;
        }
        // A non-looping clip holds at exactly length, not length minus one, so the last sample is
        // the clip's end time.
        return age >= length ? length : age;
    }

    /**
     * Smoothstep with both ends flattened. Clamps rather than extrapolating, so a partial tick that
     * runs fractionally past the blend window cannot push the weight below zero or above one.
     */
    static float smooth(float x)
    {
        if (x <= 0f)
            return 0f;
        if (x >= 1f)
            return 1f;
        // Example: x = 0.25 gives 0.0625 × 2.5 = 0.15625; the slope is zero at both ends.
        return x * x * (3f - 2f * x);
    }

    /** Gathers the events whose span contains {@code frame}. */
    private void collectActiveProps(float frame)
    {
        // Checks every event, not only props; only the event's own activeAt decides whether it
        // counts as active.
        activePropCount = 0;
        for (int i = 0; i < clip.eventCount(); i++)
        {
            EmoteEvent e = clip.event(i);
            if (e.activeAt(frame))
                activeProps[activePropCount++] = e;
        }
    }

    /** Records the non-prop events crossed while playback moves from {@code lo} to {@code hi}. */
    private void fireBetween(float lo, float hi, boolean loInclusive)
    {
        // Only the exclusive call starts a new set; the inclusive calls append to what is already
        // there.
        if (!loInclusive)
            firedCount = 0;

        for (int i = 0; i < clip.eventCount(); i++)
        {
            EmoteEvent e = clip.event(i);
            if (e.type() == EmoteEvent.Type.PROP)
                continue;

            float f = e.frame();
            // Both bounds are inclusive on the first call, so an event at lo is recorded once and
            // not again by the next exclusive call.
            boolean low = loInclusive ? f >= lo : f > lo;
            if (low && f <= hi)
                fired[firedCount++] = e;
        }
    }

    /** Number of prop events active at the most recently collected frame. */
    public int activePropCount() { return activePropCount; }

    /** The prop active at {@code index}, in clip-definition order. */
    public EmoteEvent activeProp(int index) { return activeProps[index]; }

    /**
     * Copies the active prop set into {@code out} and returns how many were written. The caller
     * owns {@code out}, so this allocates nothing.
     */
    public int activeProps(EmoteEvent[] out)
    {
        // Copies fewer entries when out is short; the return value says how many were written.
        int n = Math.min(activePropCount, out.length);
        System.arraycopy(activeProps, 0, out, 0, n);
        return n;
    }

    /** Number of non-prop events crossed during the most recent {@link #tick()}. One-shots. */
    public int firedCount() { return firedCount; }

    /** The {@code index}'th non-prop event of the most recent tick. Valid only until the next tick. */
    public EmoteEvent firedEvent(int index) { return fired[index]; }

    /** Copies the most recent tick's non-prop events into {@code out}. Allocates nothing. */
    public int firedEvents(EmoteEvent[] out)
    {
        int n = Math.min(firedCount, out.length);
        System.arraycopy(fired, 0, out, 0, n);
        return n;
    }

    /** A reusable event buffer sized for {@code clip}, for the copy variants. */
    public static EmoteEvent[] newEventBuffer(EmoteClip clip)
    {
        return new EmoteEvent[clip == null ? 0 : clip.eventCount()];
    }

    public EmoteClip clip() { return clip; }

    /** {@code true} while a clip is assigned and has not yet fully faded out. */
    public boolean playing() { return clip != null; }

    /** {@code true} once {@link #stop()} has been called but the blend-out has not elapsed. */
    public boolean stopping() { return clip != null && stopTick >= 0; }

    /** {@code true} once a non-looping clip has reached and is holding its final frame. */
    public boolean atEnd() { return atEnd; }

    /** {@code true} once no clip is assigned, e.g. after the blend-out has fully elapsed. */
    public boolean finished() { return clip == null; }

    /** Ticks elapsed since {@link #start}. */
    public int ticks() { return ticks; }

}
