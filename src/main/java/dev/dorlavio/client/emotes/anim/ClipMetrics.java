package dev.dorlavio.client.emotes.anim;

import dev.dorlavio.client.emotes.rig.Rig;
import dev.dorlavio.client.emotes.rig.RigPose;

import java.util.Arrays;
import java.util.Locale;

/**
 * Measurements of a decoded {@link EmoteClip}: per-channel spans (max − min over the
 * sampled frames), the largest value and slope jump at the loop seam, foot slide and
 * contact fraction of both soles, and a count of non-finite samples.
 */
public final class ClipMetrics {

    /** Contact band for the foot-slide metric: a sole within this of its lowest point is in contact. */
    public static final float CONTACT_BAND = 1.0f;

    /** Half-width of the seam slope difference, in frames. */
    private static final float SLOPE_H = 0.25f;

    private final EmoteClip clip;
    private final float[] spans;     // [Rig.COUNT * 9]
    private final float seamJump;
    private final int seamChannel;
    private final float seamSlopeJump;
    private final int seamSlopeChannel;
    private final float rightFootSlide;
    private final float leftFootSlide;
    private final float rightContact;
    private final float leftContact;
    private final int nanCount;
    private final int samples;

    private ClipMetrics(EmoteClip clip, float[] spans, float seamJump, int seamChannel,
                        float seamSlopeJump, int seamSlopeChannel, float rightFootSlide,
                        float leftFootSlide, float rightContact, float leftContact,
                        int nanCount, int samples) {
        this.clip = clip;
        this.spans = spans;
        this.seamJump = seamJump;
        this.seamChannel = seamChannel;
        this.seamSlopeJump = seamSlopeJump;
        this.seamSlopeChannel = seamSlopeChannel;
        this.rightFootSlide = rightFootSlide;
        this.leftFootSlide = leftFootSlide;
        this.rightContact = rightContact;
        this.leftContact = leftContact;
        this.nanCount = nanCount;
        this.samples = samples;
    }

    public static ClipMetrics of(EmoteClip clip) {
        return of(clip, 1);
    }

    /**
     * @param samplesPerFrame samples taken per clip frame (at least 1); the clip is sampled
     *                        {@code ceil(length · samplesPerFrame) + 1} times.
     */
    public static ClipMetrics of(EmoteClip clip, int samplesPerFrame) {
        int per = Math.max(1, samplesPerFrame);
        // A 30.5-frame clip at 2 samples per frame takes 61 steps and 62 samples.
        int steps = (int) Math.ceil(clip.length() * per);
        int count = steps + 1;
        float dt = 1f / per;

        float[] spans = new float[Rig.COUNT * 9];
        float[] lo = new float[spans.length];
        float[] hi = new float[spans.length];
        Arrays.fill(lo, Float.POSITIVE_INFINITY);
        Arrays.fill(hi, Float.NEGATIVE_INFINITY);

        RigPose pose = new RigPose();
        RigKinematics fk = new RigKinematics();
        // Segment search hints, reused across samples.
        int[] hints = clip.newHints();
        float[] right = new float[3];
        float[] left = new float[3];
        float[] rx = new float[count], ry = new float[count], rz = new float[count];
        float[] lx = new float[count], ly = new float[count], lz = new float[count];

        int nan = 0;
        for (int s = 0; s < count; s++) {
            // The last sample is clamped to the clip's length.
            float frame = Math.min(s * dt, clip.length());
            clip.evaluate(frame, pose, hints);

            for (int bone = 0; bone < Rig.COUNT; bone++) {
                int o = bone * 3;
                for (int a = 0; a < 3; a++) {
                    nan += track(lo, hi, EmoteClip.index(bone, 0, a), pose.loc[o + a]);
                    nan += track(lo, hi, EmoteClip.index(bone, 1, a), pose.rot[o + a]);
                    nan += track(lo, hi, EmoteClip.index(bone, 2, a), pose.scale[o + a]);
                }
            }

            fk.solve(pose);
            // Counts one extra per sample whose solved pose is non-finite, on top of per-channel
            // counts.
            if (!fk.finite()) nan++;
            // Sole positions of bones 11 (right foot) and 13 (left foot).
            fk.tip(11, Rig.SOLE_OFFSET[0], Rig.SOLE_OFFSET[1], Rig.SOLE_OFFSET[2], right);
            fk.tip(13, Rig.SOLE_OFFSET[0], Rig.SOLE_OFFSET[1], Rig.SOLE_OFFSET[2], left);
            rx[s] = right[0]; ry[s] = right[1]; rz[s] = right[2];
            lx[s] = left[0];  ly[s] = left[1];  lz[s] = left[2];
        }

        for (int i = 0; i < spans.length; i++) {
            // A channel with no finite sample has lo above hi and gets span zero rather than
            // negative infinity.
            spans[i] = lo[i] > hi[i] ? 0f : hi[i] - lo[i];
        }

        float[] right2 = slide(rx, ry, rz);
        float[] left2 = slide(lx, ly, lz);

        float seamJump = 0f;
        int seamChannel = -1;
        float seamSlope = 0f;
        int seamSlopeChannel = -1;

        float length = clip.length();
        for (int bone = 0; bone < Rig.COUNT; bone++) {
            for (int group = 0; group < 3; group++) {
                for (int a = 0; a < 3; a++) {
                    int idx = EmoteClip.index(bone, group, a);
                    Channel c = clip.channel(bone, group, a);
                    if (c == null) continue; // an absent curve cannot jump

                    // Value difference between the clip's start and end.
                    float f0 = c.evaluate(0f);
                    float f1 = c.evaluate(length);
                    float jump = Math.abs(f1 - f0);
                    if (jump > seamJump) { seamJump = jump; seamChannel = idx; }

                    // Difference between the slope arriving at the end and the slope
                    // leaving the start.
                    float sIn = (f1 - c.evaluate(length - SLOPE_H)) / SLOPE_H;
                    float sOut = (c.evaluate(SLOPE_H) - f0) / SLOPE_H;
                    float sSlope = Math.abs(sIn - sOut);
                    if (sSlope > seamSlope) { seamSlope = sSlope; seamSlopeChannel = idx; }
                }
            }
        }

        return new ClipMetrics(clip, spans, seamJump, seamChannel,
                seamSlope, seamSlopeChannel,
                right2[0], left2[0], right2[1], left2[1], nan, count);
    }

    private static int track(float[] lo, float[] hi, int i, float v) {
        // Non-finite values are counted, not tracked.
        if (!Float.isFinite(v)) return 1;
        if (v < lo[i]) lo[i] = v;
        if (v > hi[i]) hi[i] = v;
        return 0;
    }

    /**
     * Total path length and contact fraction of one foot's sole, with contact measured
     * relative to the lowest point the foot reaches.
     */
    private static float[] slide(float[] x, float[] y, float[] z) {
        int n = x.length;
        float floor = Float.POSITIVE_INFINITY;
        for (float v : y) if (Float.isFinite(v) && v < floor) floor = v;
        // All-NaN heights give zero slide and zero contact instead of a NaN result.
        if (!Float.isFinite(floor)) return new float[]{0f, 0f};

        float bar = floor + CONTACT_BAND;
        int contacts = 0;
        float path = 0f;
        for (int i = 0; i < n; i++) {
            boolean contact = y[i] <= bar;
            if (contact) contacts++;

            // Both samples must be in contact, so a foot landing or lifting does not add its
            // travel.
            if (i > 0 && contact && y[i - 1] <= bar) {
                // Only movement between consecutive samples in contact counts as slide.
                float dx = x[i] - x[i - 1];
                float dz = z[i] - z[i - 1];
                path += (float) Math.sqrt(dx * dx + dz * dz);
            }
        }
        // The contact fraction divides by every sample, including non-finite ones that never count
        // as contact.
        return new float[]{path, n == 0 ? 0f : contacts / (float) n};
    }

    public EmoteClip clip() { return clip; }

    /** Biggest |value(0) − value(end)| over every channel. */
    public float seamJump() { return seamJump; }

    /** {@code bone.group.axis} of the widest seam, or {@code "-"} when there is none. */
    public String seamChannelName() { return channelName(seamChannel); }

    /** Biggest difference between the outgoing and the incoming slope at the seam. */
    public float seamSlopeJump() { return seamSlopeJump; }

    /** {@code bone.group.axis} of the widest slope mismatch, or {@code "-"}. */
    public String seamSlopeChannelName() { return channelName(seamSlopeChannel); }

    public float rightFootSlide() { return rightFootSlide; }

    public float leftFootSlide() { return leftFootSlide; }

    public float footSlide() { return Math.max(rightFootSlide, leftFootSlide); }

    /** Fraction of samples in which the right sole is within {@link #CONTACT_BAND} of its lowest point. */
    public float rightContactFraction() { return rightContact; }

    public float leftContactFraction() { return leftContact; }

    /** Samples that decoded to NaN or infinity. */
    public int nanCount() { return nanCount; }

    public int samples() { return samples; }

    /** Excursion (max − min) of one channel. */
    public float span(int bone, int group, int axis) { return spans[EmoteClip.index(bone, group, axis)]; }

    /** Widest axis of one channel group on one bone. */
    public float span(int bone, int group) {
        float max = 0f;
        for (int a = 0; a < 3; a++) max = Math.max(max, spans[EmoteClip.index(bone, group, a)]);
        return max;
    }

    /** Which bone moves widest within a group, or -1 if none moves. */
    public int loudestBone(int group) {
        int best = -1;
        float max = 0f;
        for (int bone = 0; bone < Rig.COUNT; bone++) {
            float s = span(bone, group);
            if (s > max) { max = s; best = bone; }
        }
        return best;
    }

    public float maxSpan(int group) {
        int bone = loudestBone(group);
        return bone < 0 ? 0f : span(bone, group);
    }

    private static String channelName(int index) {
        if (index < 0) return "-";
        // Inverts the nine-per-bone layout of the spans array: index 23 is bone 2, rotation, z, if
        // EmoteClip.index uses that layout.
        int bone = index / 9;
        int group = (index % 9) / 3;
        int axis = index % 3;
        String g;
        switch (group) {
            case 0: g = "location"; break;
            case 1: g = "rotation"; break;
            default: g = "scale"; break;
        }
        return Rig.NAMES[bone] + "." + g + "." + "xyz".charAt(axis);
    }

    /** One-line summary of the metrics. */
    public String summary() {
        return String.format(Locale.ROOT,
                "%s: seam %.4f (%s), seam slope %.4f (%s), foot slide R %.3f / L %.3f px,"
                        + " max rot %.3f rad, max loc %.3f px, NaN %d",
                clip.id(), seamJump, seamChannelName(), seamSlopeJump, seamSlopeChannelName(),
                rightFootSlide, leftFootSlide, maxSpan(1), maxSpan(0), nanCount);
    }

    @Override
    public String toString() {
        return summary();
    }
}
