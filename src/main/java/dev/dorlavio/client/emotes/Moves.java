package dev.dorlavio.client.emotes;

import net.minecraft.util.Mth;

/**
 * Procedural emote timelines: each function writes pose offsets from the rest pose for tick
 * {@code t}.
 */
public final class Moves {
    private Moves() {}

    /**
     * Raises the right arm and wags the hand, with a slight lean and head turn, then lowers it
     * between ticks 44 and 52.
     */
    public static void wave(EmotePose p, float t) {
        // release goes from 1 to 0 over ticks 44..52 and scales every pose term through up.
        float release = 1f - EmoteMath.ramp(t, 44f, 52f);
        float up = EmoteMath.easeOutBack(t / 6f) * release;
        // The wag fades in over 5..9 and out over 38..44, so it is gone before the arm lowers.
        float wag = Mth.sin(t * 1.1f) * 0.26f * EmoteMath.ramp(t, 5f, 9f)
                * (1f - EmoteMath.ramp(t, 38f, 44f));

        p.rArmZ = up * 2.2f + wag;      // lift plus wag
        p.rArmX = -0.15f * up;          // slightly forward
        p.rArmBend = -0.85f * up;       // hand up

        p.lArmZ = -0.04f;               // relaxed at the side
        p.bodyZ = -0.07f * up;          // slight sideways lean
        p.headZ = -0.11f * up;          // head tilts
        p.headY = -0.1f * up;           // glances at the gesture
        p.headX = Mth.sin(t * 0.4f) * 0.03f * up;

        p.dropY = EmoteMath.bounce(t * 0.4f) * 0.25f * up;
        p.rLegBend = 0.12f * up;        // knees give slightly
        p.lLegBend = 0.12f * up;
    }

    /** T-Pose: arms snap up to horizontal over three ticks and stay. */
    public static void tPose(EmotePose p, float t) {
        float snap = EmoteMath.smooth(t / 3f);
        // Pi/2 radians, so both arms end horizontal; the signs mirror left and right.
        p.rArmZ = 1.5707964f * snap;
        p.lArmZ = -1.5707964f * snap;
    }

    /** Sit: settles into a seated pose over about five ticks, then holds while the head slowly
     *  looks around and the arms breathe. */
    public static void sit(EmotePose p, float t) {
        // The smooth input passes 1 at tick 5, after which every down-scaled term holds.
        float down = EmoteMath.smooth(t / 5f);  // seated after ~5 ticks, then holds
        p.dropY = 10.8f * down;                  // lowers the body to the seat
        p.rLegX = -1.42f * down;                 // folded hip: thigh up to the seat
        p.lLegX = -1.42f * down;
        p.rLegBend = 0.4f * down;               // shins hang
        p.lLegBend = 0.4f * down;
        p.rLegY = 0.22f * down;                  // knees open
        p.lLegY = -0.22f * down;
        p.rArmX = -0.55f * down;                // forearms forward
        p.lArmX = -0.55f * down;
        p.rArmBend = -0.55f * down;
        p.lArmBend = -0.55f * down;
        p.rArmZ = 0.1f * down;
        p.lArmZ = -0.1f * down;
        p.bodyX = 0.08f * down;
        p.headY = Mth.sin(EmoteMath.phase(t, 140f)) * 0.34f * down;   // slow look around
        p.headX = (0.05f + Mth.sin(EmoteMath.phase(t, 56f)) * 0.03f) * down;
        // Equal and opposite on the two arms so the breathing stays symmetric.
        float breathe = Mth.sin(EmoteMath.phase(t, 40f)) * 0.012f;
        p.rArmZ += breathe;
        p.lArmZ -= breathe;
    }

    /** Facepalm keyframes as tick/value pairs, played once. */
    private static final float[] FP_RARM_X  = {0, 0, 5,-1.78f, 9,-1.65f, 60,-1.45f, 74, 0};
    private static final float[] FP_RARM_BEND = {0, 0, 5,-1.55f, 60,-1.35f, 72, 0};
    private static final float[] FP_HEAD_X  = {0, 0, 5, .10f, 9, .45f, 60, .38f, 74, 0};
    private static final float[] FP_BODY_X  = {0, 0, 12,.12f, 60,.16f, 74, 0};

    /** Facepalm: the right hand comes up to the face while the head drops, holds with a slow head
     *  shake, then releases back to rest. */
    public static void facepalm(EmotePose p, float t) {
        // in covers the non-keyed terms and fades over 64..76, near where the keyed tracks reach
        // zero.
        float in = EmoteMath.smooth(t / 5f)
                * (1f - EmoteMath.ramp(t, 64f, 76f));   // fades out over ticks 64..76
        p.rArmX = EmoteMath.onceKeys(t, FP_RARM_X);
        p.rArmBend = EmoteMath.onceKeys(t, FP_RARM_BEND);
        p.rArmZ = 0.35f * in;           // elbow out, palm to face
        p.headX = EmoteMath.onceKeys(t, FP_HEAD_X);
        // head shake on its own envelope
        p.headY = Mth.sin(t * 0.35f) * 0.17f
                * EmoteMath.ramp(t, 12f, 20f)
                * (1f - EmoteMath.ramp(t, 50f, 62f));
        p.bodyX = EmoteMath.onceKeys(t, FP_BODY_X);
        p.dropY = 0.7f * in;            // the body sinks slightly
        p.rLegBend = 0.2f * in;
        p.lLegBend = 0.2f * in;
        // off arm relaxed open
        p.lArmX = -0.2f * in;
        p.lArmZ = 0.06f * in;
    }

    /** Six-seven elbow keys as tick/value pairs over one loop; the two arms run opposite. */
    private static final float[] SS_RISE = {0, -1.6f, 4.5f,-1.55f, 6.5f,-0.6f, 11,-0.55f};
    private static final float[] SS_FALL = {0, -0.6f, 4.5f,-0.55f, 6.5f,-1.6f, 11,-1.55f};

    public static void sixSeven(EmotePose p, float t) {
        // Ramps everything in over three ticks so the loop does not start with a jump.
        float in = EmoteMath.smooth(t / 3f);
        float T = 13f;                   // one cycle in ticks
        float rise = EmoteMath.loopKeys(t, T, SS_RISE);
        float fall = EmoteMath.loopKeys(t, T, SS_FALL);
        p.rArmBend = rise * in;              // alternating elbow pump
        p.lArmBend = fall * in;
        p.rArmX = -0.22f * in;
        p.lArmX = -0.22f * in;
        p.rArmZ = 0.12f * in;
        p.lArmZ = -0.12f * in;
        float s = Mth.sin(EmoteMath.phase(t, T));
        p.headZ = -s * 0.09f * in;       // head sways with the cycle
        p.headY = -s * 0.10f * in;
        p.bodyZ = -s * 0.05f * in;
        p.dropY = EmoteMath.bounce(EmoteMath.phase(t, T)) * 0.35f * in;
        p.rLegBend = 0.1f * in;
        p.lLegBend = 0.1f * in;
    }
}
