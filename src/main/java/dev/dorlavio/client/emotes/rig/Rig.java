package dev.dorlavio.client.emotes.rig;

import java.util.HashMap;
import java.util.Map;

/**
 * The fixed 20-bone rig shared by the in-model skeleton and every emote clip.
 * Clips reference bones by name.
 *
 * <p>Tree: root( low_body( body( head, right_arm(low_right_arm(right_hand)),
 * left_arm(low_left_arm(left_hand)) ), right_leg(low_right_leg), left_leg
 * (low_left_leg) ), prop_1, prop_2, prop_3 ); ground_1, ground_2 and ground_3
 * have no parent.
 */
public final class Rig {
    /**
     * Holds static tables only and is never instantiated.
     */
    private Rig() {}

    /**
     * The array order defines bone indices, and every table below and the index constants must
     * match it.
     */
    public static final String[] NAMES = {
            "root", "low_body", "body", "head",
            "right_arm", "low_right_arm", "right_hand",
            "left_arm", "low_left_arm", "left_hand",
            "right_leg", "low_right_leg",
            "left_leg", "low_left_leg",
            "prop_1", "prop_2", "prop_3",
            "ground_1", "ground_2", "ground_3",
    };

    /** Parent bone index per bone, {@code -1} for unparented bones. */
    public static final int[] PARENT = {
            -1,       // root
            0,        // low_body -> root
            1,        // body -> low_body
            2, 2, 4,  // head -> body; right_arm -> body; low_right_arm -> right_arm
            5, 2, 7,  // right_hand -> low_right_arm; left_arm -> body; low_left_arm -> left_arm
            8, 1,     // left_hand -> low_left_arm; right_leg -> low_body
            10, 1,    // low_right_leg -> right_leg; left_leg -> low_body
            12, 0, 0, 0, // low_left_leg -> left_leg; prop_1..3 -> root
            -1, -1, -1,  // ground_1..3: no parent
    };

    /** Rest-pose pivot per bone, in model pixels. */
    public static final float[][] PIVOT = {
            {0, 0, 0},     // root
            {0, 12, 0},    // low_body (child of root)
            {0, 18, 0},    // body (child of low_body)
            {0, 24, 0},    // head
            {-5, 22, 0},   // right_arm
            {-5, 18, 0},   // low_right_arm
            {-5, 12, 0},   // right_hand
            {5, 22, 0},    // left_arm
            {5, 18, 0},    // low_left_arm
            {5, 12, 0},    // left_hand
            {-1.9f, 12, 0}, // right_leg
            {-1.9f, 6, 0}, // low_right_leg
            {1.9f, 12, 0}, // left_leg
            {1.9f, 6, 0},  // low_left_leg
            {0, 0, 0},     // prop_1 (root)
            {0, 0, 0},     // prop_2
            {0, 0, 0},     // prop_3
            {0, 0, 0},     // ground_1
            {0, 0, 0},     // ground_2
            {0, 0, 0},     // ground_3
    };

    /**
     * 20 bones. RigPose arrays take their size from this.
     */
    public static final int COUNT = NAMES.length;

    /** Bone lengths in pixels (also recoverable from {@link #PIVOT} chains). */
    public static final float UPPER_ARM_LENGTH = 4f;
    public static final float LOWER_ARM_LENGTH = 6f;
    public static final float UPPER_LEG_LENGTH = 6f;
    public static final float LOWER_LEG_LENGTH = 6f;

    /** Sole point relative to low_left/right_leg. */
    public static final float[] SOLE_OFFSET = {0f, -6f, 0f};
    /** Fingertip relative to right/left hand. */
    public static final float[] HAND_TIP_OFFSET = {0f, -1f, 0f};

    // Bone indices into NAMES.
    public static final int ROOT = 0;
    public static final int LOW_BODY = 1;
    public static final int BODY = 2;
    public static final int HEAD = 3;
    public static final int RIGHT_ARM = 4;
    public static final int LOW_RIGHT_ARM = 5;
    public static final int RIGHT_HAND = 6;
    public static final int LEFT_ARM = 7;
    public static final int LOW_LEFT_ARM = 8;
    public static final int LEFT_HAND = 9;
    public static final int RIGHT_LEG = 10;
    public static final int LOW_RIGHT_LEG = 11;
    public static final int LEFT_LEG = 12;
    public static final int LOW_LEFT_LEG = 13;
    public static final int PROP_1 = 14;
    public static final int PROP_2 = 15;
    public static final int PROP_3 = 16;
    public static final int GROUND_1 = 17;
    public static final int GROUND_2 = 18;
    public static final int GROUND_3 = 19;

    /**
     * Filled once at class load. Names are unique, so each one maps to its position.
     */
    private static final Map<String, Integer> INDEX = new HashMap<>();
    static {
        for (int i = 0; i < NAMES.length; i++) INDEX.put(NAMES[i], i);
    }

    /** Bone index by exact name, {@code -1} if unknown. */
    public static int index(String name) {
        Integer i = INDEX.get(name);
        // Unknown names give -1 rather than throwing, so callers must check before indexing.
        return i == null ? -1 : i;
    }
}
