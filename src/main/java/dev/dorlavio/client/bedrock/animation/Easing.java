package dev.dorlavio.client.bedrock.animation;

import java.util.Locale;

/**
 * The keyframe easing curves of Bedrock content (Blockbench's easing names): {@link #LINEAR},
 * {@link #STEP}, and ease-in, ease-out and ease-in-out of Sine, Quad, Cubic, Quart, Quint,
 * Expo, Circ, Back, Elastic and Bounce. Each maps a segment parameter in {@code [0,1]} with
 * {@code 0 -> 0} and {@code 1 -> 1}; Back and Elastic overshoot in between.
 */
public enum Easing {
    LINEAR,
    /** Holds the start value until the segment's end. */
    STEP,
    EASE_IN_SINE, EASE_OUT_SINE, EASE_IN_OUT_SINE,
    EASE_IN_QUAD, EASE_OUT_QUAD, EASE_IN_OUT_QUAD,
    EASE_IN_CUBIC, EASE_OUT_CUBIC, EASE_IN_OUT_CUBIC,
    EASE_IN_QUART, EASE_OUT_QUART, EASE_IN_OUT_QUART,
    EASE_IN_QUINT, EASE_OUT_QUINT, EASE_IN_OUT_QUINT,
    EASE_IN_EXPO, EASE_OUT_EXPO, EASE_IN_OUT_EXPO,
    EASE_IN_CIRC, EASE_OUT_CIRC, EASE_IN_OUT_CIRC,
    EASE_IN_BACK, EASE_OUT_BACK, EASE_IN_OUT_BACK,
    EASE_IN_ELASTIC, EASE_OUT_ELASTIC, EASE_IN_OUT_ELASTIC,
    EASE_IN_BOUNCE, EASE_OUT_BOUNCE, EASE_IN_OUT_BOUNCE;

    /**
     * Cached because values() clones the array on every call.
     */
    private static final Easing[] VALUES = values();

    /** The name as content writes it, e.g. {@code easeInOutSine}. */
    private final String key;
    /** {@link #key} lowercased, for {@link #find}. */
    private final String folded;

    /**
     * The content name comes from the constant's name, e.g. EASE_IN_OUT_SINE gives
     * "easeInOutSine". Renaming a constant changes which name content must use.
     */
    Easing() {
        StringBuilder camel = new StringBuilder();
        for (String part : name().toLowerCase(Locale.ROOT).split("_")) {
            // The first part stays lowercase and each later part is capitalized: "ease", "In",
            // "Out", "Sine".
            camel.append(camel.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        this.key = camel.toString();
        // e.g. "easeinoutsine", compared against the input after the same folding.
        this.folded = key.toLowerCase(Locale.ROOT);
    }

    /**
     * The easing named {@code name}, or {@code null} when unknown. Case is ignored, and so are
     * {@code _}, {@code -} and spaces: {@code easeInOutSine}, {@code ease_in_out_sine} and
     * {@code "Ease In-Out Sine"} are the same.
     */
    public static Easing find(String name) {
        if (name == null) {
            return null;
        }
        // "Ease In-Out Sine" folds to "easeinoutsine". No two constants fold to the same key, so
        // at most one entry matches.
        String want = name.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
        for (Easing easing : VALUES) {
            if (easing.folded.equals(want)) {
                return easing;
            }
        }
        return null;
    }

    /** Every name {@link #find} knows, comma-separated, for error messages. */
    public static String knownNames() {
        StringBuilder out = new StringBuilder();
        for (Easing easing : VALUES) {
            out.append(out.isEmpty() ? "" : ", ").append(easing.key);
        }
        return out.toString();
    }

    /** The eased value of {@code t}; {@link #LINEAR} returns {@code t} itself. */
    public float apply(float t) {
        return switch (this) {
            case LINEAR -> t;
            // STEP jumps only when the segment is complete.
            case STEP -> t >= 1.0f ? 1.0f : 0.0f;
            case EASE_IN_SINE -> 1.0f - (float) Math.cos(t * Math.PI / 2.0);
            case EASE_OUT_SINE -> (float) Math.sin(t * Math.PI / 2.0);
            case EASE_IN_OUT_SINE -> -((float) Math.cos(Math.PI * t) - 1.0f) / 2.0f;
            case EASE_IN_QUAD -> t * t;
            case EASE_OUT_QUAD -> 1.0f - (1.0f - t) * (1.0f - t);
            case EASE_IN_OUT_QUAD -> t < 0.5f ? 2.0f * t * t : 1.0f - pow(-2.0f * t + 2.0f, 2) / 2.0f;
            case EASE_IN_CUBIC -> t * t * t;
            case EASE_OUT_CUBIC -> 1.0f - pow(1.0f - t, 3);
            case EASE_IN_OUT_CUBIC -> t < 0.5f ? 4.0f * t * t * t : 1.0f - pow(-2.0f * t + 2.0f, 3) / 2.0f;
            case EASE_IN_QUART -> pow(t, 4);
            case EASE_OUT_QUART -> 1.0f - pow(1.0f - t, 4);
            case EASE_IN_OUT_QUART -> t < 0.5f ? 8.0f * pow(t, 4) : 1.0f - pow(-2.0f * t + 2.0f, 4) / 2.0f;
            case EASE_IN_QUINT -> pow(t, 5);
            case EASE_OUT_QUINT -> 1.0f - pow(1.0f - t, 5);
            case EASE_IN_OUT_QUINT -> t < 0.5f ? 16.0f * pow(t, 5) : 1.0f - pow(-2.0f * t + 2.0f, 5) / 2.0f;
            // The exponential curves are pinned at their ends, since 2^-10 is not exactly 0.
            case EASE_IN_EXPO -> t <= 0.0f ? 0.0f : (float) Math.pow(2.0, 10.0 * t - 10.0);
            case EASE_OUT_EXPO -> t >= 1.0f ? 1.0f : 1.0f - (float) Math.pow(2.0, -10.0 * t);
            case EASE_IN_OUT_EXPO -> t <= 0.0f ? 0.0f : t >= 1.0f ? 1.0f : t < 0.5f
                    ? (float) Math.pow(2.0, 20.0 * t - 10.0) / 2.0f
                    : (2.0f - (float) Math.pow(2.0, -20.0 * t + 10.0)) / 2.0f;
            // Math.max keeps sqrt from seeing a small negative value from float rounding or t
            // slightly past 1, which would give NaN.
            case EASE_IN_CIRC -> 1.0f - (float) Math.sqrt(Math.max(0.0f, 1.0f - t * t));
            case EASE_OUT_CIRC -> (float) Math.sqrt(Math.max(0.0f, 1.0f - (t - 1.0f) * (t - 1.0f)));
            case EASE_IN_OUT_CIRC -> t < 0.5f
                    ? (1.0f - (float) Math.sqrt(Math.max(0.0f, 1.0f - pow(2.0f * t, 2)))) / 2.0f
                    : ((float) Math.sqrt(Math.max(0.0f, 1.0f - pow(-2.0f * t + 2.0f, 2))) + 1.0f) / 2.0f;
            // At t = 1 this is C3 - C1 = 1. At t = 0.5 it is 2.70158 * 0.125 - 1.70158 * 0.25,
            // about -0.088, which is the dip below 0.
            case EASE_IN_BACK -> BACK_C3 * t * t * t - BACK_C1 * t * t;
            case EASE_OUT_BACK -> 1.0f + BACK_C3 * pow(t - 1.0f, 3) + BACK_C1 * pow(t - 1.0f, 2);
            case EASE_IN_OUT_BACK -> t < 0.5f
                    ? pow(2.0f * t, 2) * ((BACK_C2 + 1.0f) * 2.0f * t - BACK_C2) / 2.0f
                    : (pow(2.0f * t - 2.0f, 2) * ((BACK_C2 + 1.0f) * (t * 2.0f - 2.0f) + BACK_C2) + 2.0f) / 2.0f;
            // The ends are pinned because pow and sin evaluated in floating point do not land
            // exactly on 0 and 1.
            case EASE_IN_ELASTIC -> t <= 0.0f ? 0.0f : t >= 1.0f ? 1.0f
                    : -(float) (Math.pow(2.0, 10.0 * t - 10.0) * Math.sin((t * 10.0 - 10.75) * ELASTIC_C4));
            case EASE_OUT_ELASTIC -> t <= 0.0f ? 0.0f : t >= 1.0f ? 1.0f
                    : (float) (Math.pow(2.0, -10.0 * t) * Math.sin((t * 10.0 - 0.75) * ELASTIC_C4)) + 1.0f;
            case EASE_IN_OUT_ELASTIC -> t <= 0.0f ? 0.0f : t >= 1.0f ? 1.0f : t < 0.5f
                    ? -(float) (Math.pow(2.0, 20.0 * t - 10.0) * Math.sin((20.0 * t - 11.125) * ELASTIC_C5)) / 2.0f
                    : (float) (Math.pow(2.0, -20.0 * t + 10.0) * Math.sin((20.0 * t - 11.125) * ELASTIC_C5)) / 2.0f + 1.0f;
            // The in and in-out bounces are bounceOut reflected and scaled, so they share its
            // arcs.
            case EASE_IN_BOUNCE -> 1.0f - bounceOut(1.0f - t);
            case EASE_OUT_BOUNCE -> bounceOut(t);
            case EASE_IN_OUT_BOUNCE -> t < 0.5f
                    ? (1.0f - bounceOut(1.0f - 2.0f * t)) / 2.0f
                    : (1.0f + bounceOut(2.0f * t - 1.0f)) / 2.0f;
        };
    }

    /** The key as content writes it. */
    @Override
    public String toString() {
        return key;
    }

    /**
     * These are read only inside apply, which runs after class initialization, so declaring them
     * after the constants is fine.
     */
    private static final float BACK_C1 = 1.70158f;
    private static final float BACK_C2 = BACK_C1 * 1.525f;
    private static final float BACK_C3 = BACK_C1 + 1.0f;
    private static final double ELASTIC_C4 = 2.0 * Math.PI / 3.0;
    private static final double ELASTIC_C5 = 2.0 * Math.PI / 4.5;

    /**
     * Repeated multiplication for small non-negative n, kept in float. n = 0 gives 1.
     */
    private static float pow(float v, int n) {
        float r = 1.0f;
        for (int i = 0; i < n; i++) {
            r *= v;
        }
        return r;
    }

    /** The bounce-out curve: four parabolic arcs of shrinking height. */
    private static float bounceOut(float t) {
        // n1 is d1 squared (2.75 * 2.75 = 7.5625), so the first arc reaches exactly 1 at t = 1 /
        // d1.
        final float n1 = 7.5625f;
        final float d1 = 2.75f;
        if (t < 1.0f / d1) {
            return n1 * t * t;
        } else if (t < 2.0f / d1) {
            t -= 1.5f / d1;
            // The arcs bottom out at 1 - 1/4, 1 - 1/16 and 1 - 1/64. At t = 1 the last arc gives
            // 7.5625 * (0.125 / 2.75)^2 + 0.984375 = 1.
            return n1 * t * t + 0.75f;
        } else if (t < 2.5f / d1) {
            t -= 2.25f / d1;
            return n1 * t * t + 0.9375f;
        }
        t -= 2.625f / d1;
        return n1 * t * t + 0.984375f;
    }
}
