package dev.dorlavio.client.cosmetics.data;

import java.util.List;
import java.util.Locale;

/**
 * The {@code compatibility.hide_with} vocabulary: flags naming worn
 * items a cosmetic hides, combined into a bit mask.
 *
 * <p>{@code parrot} means both shoulders; {@code parrot_left} and
 * {@code parrot_right} name one side each.
 */
public final class HideRules {
    public static final int HELMET = 1;
    public static final int CHESTPLATE = 2;
    public static final int LEGGINGS = 4;
    public static final int BOOTS = 8;
    public static final int ELYTRA = 16;
    /**
     * Flags are distinct powers of two, so OR combines them and each decodes alone.
     */
    public static final int PARROT_LEFT = 32;
    public static final int PARROT_RIGHT = 64;

    /** The option key holding the player's override of the mask. */
    public static final String OPTION_KEY = "hide_with";

    private HideRules() {
    }

    /**
     * Parse the author's flags into a mask.
     *
     * @throws DescriptorException on an unknown flag, naming it
     */
    public static int parse(List<String> flags, String source) {
        int mask = 0;
        for (String flag : flags) {
            // Names match case-insensitively and ignoring surrounding spaces.
            int bit = bit(flag);
            if (bit < 0) {
                throw new DescriptorException(source, "compatibility.hide_with '"
                        + flag + "' is none of helmet, chestplate, leggings, boots, "
                        + "elytra, parrot, parrot_left, parrot_right");
            }
            mask |= bit;
        }
        return mask;
    }

    /**
     * The mask to apply: the author's, unless the player's override holds
     * a list of their own — {@code null} or blank follows the author,
     * {@code "none"} hides nothing, any other value is a comma-joined
     * set of the same flag names (an override with an unknown flag
     * yields the author's mask).
     */
    public static int effective(int authorMask, String override) {
        if (override == null || override.isBlank()) {
            return authorMask;
        }
        String trimmed = override.trim();
        if (trimmed.equalsIgnoreCase("none")) {
            return 0;
        }
        int mask = 0;
        // Empty pieces from stray commas are skipped, e.g. "helmet,,boots" gives helmet|boots.
        for (String part : trimmed.split(",")) {
            if (part.isBlank()) {
                continue;
            }
            int bit = bit(part);
            if (bit < 0) {
                // One unknown name discards the whole override and the author's mask applies,
                // never a partial override.
                return authorMask;
            }
            mask |= bit;
        }
        return mask;
    }

    /** Whether the mask covers the given worn flag. */
    public static boolean hidden(int mask, int worn) {
        return (mask & worn) != 0;
    }

    /** Canonical settings text for a mask, fixed vocabulary order. */
    public static String describe(int mask) {
        if (mask == 0) {
            return "none";
        }
        StringBuilder out = new StringBuilder();
        append(out, mask, HELMET, "helmet");
        append(out, mask, CHESTPLATE, "chestplate");
        append(out, mask, LEGGINGS, "leggings");
        append(out, mask, BOOTS, "boots");
        append(out, mask, ELYTRA, "elytra");
        // Both parrot bits together print as "parrot", so describe and parse round-trip to the
        // same mask.
        if ((mask & (PARROT_LEFT | PARROT_RIGHT)) == (PARROT_LEFT | PARROT_RIGHT)) {
            append(out, mask, PARROT_LEFT | PARROT_RIGHT, "parrot");
        } else {
            append(out, mask, PARROT_LEFT, "parrot_left");
            append(out, mask, PARROT_RIGHT, "parrot_right");
        }
        return out.toString();
    }

    private static void append(StringBuilder out, int mask, int bit, String word) {
        // A multi-bit word is written only when all its bits are set.
        if ((mask & bit) == bit) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(word);
        }
    }

    private static int bit(String flag) {
        return switch (flag.trim().toLowerCase(Locale.ROOT)) {
            case "helmet" -> HELMET;
            case "chestplate" -> CHESTPLATE;
            case "leggings" -> LEGGINGS;
            case "boots" -> BOOTS;
            case "elytra" -> ELYTRA;
            case "parrot_left" -> PARROT_LEFT;
            case "parrot_right" -> PARROT_RIGHT;
            case "parrot" -> PARROT_LEFT | PARROT_RIGHT;
            default -> -1;
        };
    }
}
