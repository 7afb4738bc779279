package dev.dorlavio.client.molang;

/**
 * The {@code math.*} namespace.
 *
 * <p>Angle functions speak <em>degrees</em> (Molang convention) and are converted
 * internally. Pure entries are eligible for compile-time folding; the random
 * functions are stateful (marked impure) and draw from the scope's generator.
 */
public final class MolangMath {
    /** Hard cap on {@code math.die_roll*} iterations. */
    static final int MAX_DIE_ROLLS = 1024;

    private MolangMath() {
    }

    /** Installs the full {@code math.*} namespace into {@code library}. */
    public static void install(MolangLibrary library) {
        // b is the base of the argument window, and argument k is read at a[b + k].
        library.register("math.abs", 1, (s, a, b, c) -> Math.abs(a[b]));
        // The inverse trig functions return degrees. An input outside [-1, 1] gives NaN from
        // Math.acos and Math.asin.
        library.register("math.acos", 1, (s, a, b, c) -> Math.toDegrees(Math.acos(a[b])));
        library.register("math.asin", 1, (s, a, b, c) -> Math.toDegrees(Math.asin(a[b])));
        library.register("math.atan", 1, (s, a, b, c) -> Math.toDegrees(Math.atan(a[b])));
        library.register("math.atan2", 2, (s, a, b, c) -> Math.toDegrees(Math.atan2(a[b], a[b + 1])));
        library.register("math.ceil", 1, (s, a, b, c) -> Math.ceil(a[b]));
        library.register("math.clamp", 3, (s, a, b, c) -> clamp(a[b], a[b + 1], a[b + 2]));
        library.register("math.cos", 1, (s, a, b, c) -> Math.cos(Math.toRadians(a[b])));
        library.register("math.exp", 1, (s, a, b, c) -> Math.exp(a[b]));
        library.register("math.floor", 1, (s, a, b, c) -> Math.floor(a[b]));
        library.register("math.hermite_blend", 1, (s, a, b, c) -> hermiteBlend(a[b]));
        library.register("math.lerp", 3, (s, a, b, c) -> lerp(a[b], a[b + 1], a[b + 2]));
        library.register("math.lerprotate", 3, (s, a, b, c) -> lerpRotate(a[b], a[b + 1], a[b + 2]));
        library.register("math.ln", 1, (s, a, b, c) -> Math.log(a[b]));
        // math.log is base 10 while math.ln is the natural log: log(100) = 2.
        library.register("math.log", 1, (s, a, b, c) -> Math.log10(a[b]));
        library.register("math.max", 2, (s, a, b, c) -> Math.max(a[b], a[b + 1]));
        library.register("math.min", 2, (s, a, b, c) -> Math.min(a[b], a[b + 1]));
        library.register("math.min_angle", 1, (s, a, b, c) -> minAngle(a[b]));
        library.register("math.mod", 2, (s, a, b, c) -> {
            double divisor = a[b + 1];
            // A zero divisor yields 0.0 instead of NaN. The sign follows the dividend: mod(-7, 3)
            // = -1 and mod(7, -3) = 1.
            return divisor == 0.0 ? 0.0 : a[b] % divisor; // truncated modulo, matching Java's %
        });
        library.register("math.pow", 2, (s, a, b, c) -> Math.pow(a[b], a[b + 1]));
        // Halves round upward: 2.5 → 3 and -2.5 → -2.
        library.register("math.round", 1, (s, a, b, c) -> Math.floor(a[b] + 0.5));
        library.register("math.sin", 1, (s, a, b, c) -> Math.sin(Math.toRadians(a[b])));
        library.register("math.sqrt", 1, (s, a, b, c) -> Math.sqrt(a[b]));
        library.register("math.tan", 1, (s, a, b, c) -> Math.tan(Math.toRadians(a[b])));
        library.register("math.trunc", 1, (s, a, b, c) -> trunc(a[b]));

        // stateful, so registered impure
        library.register("math.random", 0, 2, false, MolangMath::random);
        library.register("math.random_integer", 0, 2, false, MolangMath::randomInteger);
        library.register("math.die_roll", 3, 3, false, MolangMath::dieRoll);
        library.register("math.die_roll_integer", 3, 3, false, MolangMath::dieRollInteger);
    }

    /** Pi, exposed for hosts registering additional math-adjacent functions. */
    public static double pi() {
        return Math.PI;
    }

    /** Clamps {@code value} into {@code [low, high]} (bounds are normalized if given inverted). */
    public static double clamp(double value, double low, double high) {
        if (low > high) {
            double swap = low;
            low = high;
            high = swap;
        }
        // Inverted bounds are swapped, so clamp(15, 10, 0) = 10. A NaN value fails the < test and
        // passes through Math.min as NaN.
        return value < low ? low : Math.min(value, high);
    }

    /** Linear interpolation between {@code from} and {@code to} by {@code t}, with {@code t} clamped to {@code [0, 1]}. */
    public static double lerp(double from, double to, double t) {
        double f = clamp(t, 0.0, 1.0);
        // t is clamped, so lerp(10, 20, 1.5) = 20 and lerp(10, 20, -1) = 10.
        return from + (to - from) * f;
    }

    /** Interpolates between two rotation angles (degrees) taking the shortest arc, with {@code t} clamped to {@code [0, 1]}. */
    public static double lerpRotate(double from, double to, double t) {
        // Example: from 170, to -170. minAngle(-340) = 20, so t = 0.5 gives 180. The result itself
        // is not wrapped.
        double delta = minAngle(to - from);
        return from + delta * clamp(t, 0.0, 1.0);
    }

    /** Hermite blend {@code 3t² − 2t³}. */
    public static double hermiteBlend(double t) {
        // t is not clamped here: t = 0.5 gives 0.5, and t = 2 gives 12 − 16 = −4.
        return 3.0 * t * t - 2.0 * t * t * t;
    }

    /** Wraps an angle in degrees into the {@code [-180, 180)} range (molang {@code math.min_angle}). */
    public static double minAngle(double degrees) {
        // Java's % keeps the dividend's sign. -190 % 360 = -190, then +360 gives 170. 540 % 360 =
        // 180, then -360 gives -180.
        double angle = degrees % 360.0;
        if (angle >= 180.0) {
            angle -= 360.0;
        } else if (angle < -180.0) {
            angle += 360.0;
        }
        return angle;
    }

    /** Truncates toward zero: −2.7 → −2, 2.7 → 2. */
    public static double trunc(double value) {
        return value < 0.0 ? Math.ceil(value) : Math.floor(value);
    }

    private static double random(MolangScope scope, double[] args, int base, int count) {
        double unit = scope.random().nextDouble();
        // With zero or one argument, any single argument is ignored and the result lies in [0, 1).
        if (count < 2) {
            return unit;
        }
        double low = args[base];
        double high = args[base + 1];
        // If low > high the same formula still works, and the result lies in (high, low].
        return low + (high - low) * unit;
    }

    private static double randomInteger(MolangScope scope, double[] args, int base, int count) {
        if (count < 2) {
            // With fewer than two arguments, the result is 0 or 1 with equal odds.
            return scope.random().nextDouble() < 0.5 ? 0.0 : 1.0;
        }
        long low = (long) Math.floor(args[base]);
        long high = (long) Math.floor(args[base + 1]);
        if (high < low) {
            long swap = low;
            low = high;
            high = swap;
        }
        // Both bounds are inclusive: with (1, 6), nextDouble() * 6 truncates to 0…5, giving 1…6.
        // The product is non-negative, so the cast acts as a floor.
        return low + (long) (scope.random().nextDouble() * (high - low + 1));
    }

    private static int rollCount(double requested) {
        // The count is floored. A zero or negative count gives no rolls, so the total is 0. The
        // cap warning key is fixed, so it logs once per process until resetOnce.
        int rolls = (int) Math.floor(requested);
        if (rolls > MAX_DIE_ROLLS) {
            MolangLog.warnOnce("math.die_roll:cap",
                    "Molang: math.die_roll asked for " + rolls + " rolls — capped at " + MAX_DIE_ROLLS);
            return MAX_DIE_ROLLS;
        }
        return rolls;
    }

    private static double dieRoll(MolangScope scope, double[] args, int base, int count) {
        int rolls = rollCount(args[base]);
        double low = args[base + 1];
        double high = args[base + 2];
        double total = 0.0;
        for (int i = 0; i < rolls; i++) {
            // Each roll is a continuous draw in [low, high). The bounds are not swapped here,
            // unlike the integer variant.
            total += low + (high - low) * scope.random().nextDouble();
        }
        return total;
    }

    private static double dieRollInteger(MolangScope scope, double[] args, int base, int count) {
        int rolls = rollCount(args[base]);
        long low = (long) Math.floor(args[base + 1]);
        long high = (long) Math.floor(args[base + 2]);
        if (high < low) {
            long swap = low;
            low = high;
            high = swap;
        }
        // The total accumulates as a long and is widened to double on return.
        long total = 0;
        for (int i = 0; i < rolls; i++) {
            total += low + (long) (scope.random().nextDouble() * (high - low + 1));
        }
        return total;
    }
}
