package dev.dorlavio.client.bedrock.animation;

/**
 * One bone's animation in an {@link Animation}: an optional rotation, position and
 * scale {@link AnimChannel} keyed by the bone's name.
 */
public final class BoneAnimation {

    private final String bone;

    /** Rotation channel, or {@code null} when the bone is not rotated. */
    final AnimChannel rotation;
    /** Position channel, or {@code null} when the bone is not moved. */
    final AnimChannel position;
    /** Scale channel, or {@code null} when the bone is not scaled. */
    final AnimChannel scale;

    BoneAnimation(String bone, AnimChannel rotation, AnimChannel position, AnimChannel scale) {
        this.bone = bone;
        this.rotation = rotation;
        this.position = position;
        this.scale = scale;
    }

    /** The name of the geometry bone this animates. */
    public String bone() { return bone; }

    /** @return whether this bone has a rotation channel */
    public boolean hasRotation() { return rotation != null; }

    /** @return whether this bone has a position channel */
    public boolean hasPosition() { return position != null; }

    /** @return whether this bone has a scale channel */
    public boolean hasScale() { return scale != null; }

    /** Latest keyframe time across all channels (used when the file omits the length). */
    double lastKeyframeTime() {
        // Starts at 0, so a bone whose channels report no later time contributes 0 to the derived
        // length.
        double last = 0;
        if (rotation != null) last = Math.max(last, rotation.lastKeyframeTime());
        if (position != null) last = Math.max(last, position.lastKeyframeTime());
        if (scale != null) last = Math.max(last, scale.lastKeyframeTime());
        return last;
    }

    @Override
    public String toString() {
        return "BoneAnimation[" + bone + "]";
    }
}
