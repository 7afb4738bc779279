package dev.dorlavio.client.emotes.rig;

import java.util.Arrays;

/** One sampled pose: per-bone (x, y, z) transforms plus visibility. */
public final class RigPose {
    /** Per-bone delta location. */
    public final float[] loc = new float[Rig.COUNT * 3];
    /** Per-bone delta rotation. */
    public final float[] rot = new float[Rig.COUNT * 3];
    /** Per-bone scale, 1 at rest. */
    public final float[] scale = new float[Rig.COUNT * 3];
    /**
     * Per-bone visibility; prop and ground bones ({@link Rig#PROP_1} onward)
     * start hidden.
     */
    public final boolean[] visible = new boolean[Rig.COUNT];

    /**
     * Starts at rest, so a new pose can be rendered without any further setup.
     */
    public RigPose() {
        reset();
    }

    /** Identity rest: no offsets, unit scale, only body bones visible. */
    public void reset() {
        java.util.Arrays.fill(loc, 0f);
        java.util.Arrays.fill(rot, 0f);
        java.util.Arrays.fill(scale, 1f);
        // Prop and ground bones (index 14 and up) start hidden. Only indices 0 to 13 are visible.
        for (int i = 0; i < Rig.COUNT; i++) visible[i] = i < Rig.PROP_1;
    }

    /**
     * Copies the values into this pose's own arrays and never aliases the source.
     */
    public void set(RigPose from) {
        System.arraycopy(from.loc, 0, loc, 0, loc.length);
        System.arraycopy(from.rot, 0, rot, 0, rot.length);
        System.arraycopy(from.scale, 0, scale, 0, scale.length);
        System.arraycopy(from.visible, 0, visible, 0, visible.length);
    }

    /** Componentwise lerp; visibility flips at the midpoint. */
    public void lerp(RigPose a, RigPose b, float t) {
        // Loc, rot and scale have equal lengths (COUNT * 3), so one loop covers all three.
        for (int i = 0; i < loc.length; i++) {
            loc[i] = a.loc[i] + (b.loc[i] - a.loc[i]) * t;
            rot[i] = a.rot[i] + (b.rot[i] - a.rot[i]) * t;
            scale[i] = a.scale[i] + (b.scale[i] - a.scale[i]) * t;
        }
        // Visibility can't be blended: t below 0.5 takes a, and t at or above 0.5 takes b.
        boolean[] src = t >= 0.5f ? b.visible : a.visible;
        System.arraycopy(src, 0, visible, 0, visible.length);
    }
}
