package dev.dorlavio.client.emotes.anim;

import dev.dorlavio.client.emotes.rig.Rig;

/**
 * A timed hook in an {@link EmoteClip}: a type, an id, an optional bone, a frame range and an
 * offset and rotation relative to the bone. The id is passed through uninterpreted.
 */
public final class EmoteEvent {

    /** What kind of work the event triggers. */
    public enum Type {

        /** A prop parented to the named bone for the event's {@code from}..{@code to} range. */
        PROP,

        /** A particle effect at the named bone, on the event's frame. */
        PARTICLE,

        /** A sound on the event's frame; needs no bone. */
        SOUND,

        /** A free-form camera hint on the event's frame; needs no bone and is not validated as an id. */
        CAMERA
    }

    private final Type type;
    private final String id;
    /**
     * -1 for sound and camera events with no bone; otherwise an index valid for Rig.NAMES.
     */
    private final int bone;

    /** Activation window, inclusive, in frames. A one-shot has {@code from == to}. */
    private final float from;
    private final float to;
    /**
     * Stored as parsed, with 0 as the default; it is independent of the from..to window.
     */
    private final float duration;

    /** Emitter / prop transform relative to the bone. */
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;
    private final float rotationX;
    private final float rotationY;
    private final float rotationZ;

    /**
     * Volume and pitch default to 1 and are stored for every type, not only sound.
     */
    private final float volume;
    private final float pitch;

    EmoteEvent(Type type, String id, int bone, float from, float to, float duration,
               float offsetX, float offsetY, float offsetZ,
               float rotationX, float rotationY, float rotationZ,
               float volume, float pitch) {
        this.type = type;
        this.id = id;
        this.bone = bone;
        this.from = from;
        this.to = to;
        this.duration = duration;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.rotationX = rotationX;
        this.rotationY = rotationY;
        this.rotationZ = rotationZ;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** Kind of event. */
    public Type type() { return type; }

    /** The prop, effect or sound id, or the camera hint; passed through uninterpreted. */
    public String id() { return id; }

    /** Same as {@link #id()}. */
    public String hint() { return id; }

    /** Target bone, or {@code -1} if the event is not bone-relative. */
    public int bone() { return bone; }

    /** Name of the target bone, or {@code null} if the event is not bone-relative. */
    public String boneName() { return bone < 0 ? null : Rig.NAMES[bone]; }

    /** Local-space offset from the bone origin. */
    public float offsetX() { return offsetX; }
    public float offsetY() { return offsetY; }
    public float offsetZ() { return offsetZ; }

    /** Local-space rotation. */
    public float rotationX() { return rotationX; }
    public float rotationY() { return rotationY; }
    public float rotationZ() { return rotationZ; }

    /** First active frame. For a one-shot event, the frame it fires on. */
    public float from() { return from; }

    /** Last active frame (inclusive). Equal to {@link #from()} for a one-shot event. */
    public float to() { return to; }

    /** The event's {@code duration} value, 0 if not given. */
    public float duration() { return duration; }

    /** The frame the event fires on: {@link #from()}. */
    public float frame() { return from; }

    public float volume() { return volume; }

    public float pitch() { return pitch; }

    /** Whether this is a prop event active at this (possibly fractional) frame. */
    public boolean activeAt(float frame) {
        // Only prop events have a window; a particle, sound or camera event returns false even on
        // its own frame.
        return type == Type.PROP && frame >= from && frame <= to;
    }

    @Override
    public String toString() {
        // boneName() yields null for events with no bone, which appears as "null" in the output.
        return type + "[" + id + "@" + boneName() + " " + from + ".." + to + "]";
    }
}
