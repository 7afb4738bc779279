package dev.dorlavio.client.cosmetics.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * One user-facing option on a cosmetic. Each value reaches the model's Molang as a variable.
 *
 * <ul>
 *   <li>{@code float} — a bounded number (a scale, an opacity): {@code min} and {@code max},
 *       defaulting to 0–1; stored as a number.</li>
 *   <li>{@code bool} — a toggle: stored as 0/1 so Molang reads it directly.</li>
 *   <li>{@code color} — three channel variables {@code <name>_r}/{@code <name>_g}/{@code <name>_b}
 *       in 0–1, because Molang has no colour type.</li>
 * </ul>
 *
 * <p>The stored form is a string, one slot per option: {@code "1.5"}, {@code "true"},
 * {@code "#ff5522"}. A missing, blank or malformed stored value falls back to the declared default.
 */
public record CosmeticOption(String name, Type type, double defaultValue, double min, double max,
                             String label, int defaultRgb) {

    /** The three option kinds; unknown type names yield {@code null}. */
    public enum Type {
        FLOAT, BOOL, COLOR;

        static Type byKey(String key) {
            if (key == null) return null;
            return switch (key.trim().toLowerCase(Locale.ROOT)) {
                case "float", "number", "slider" -> FLOAT;
                case "bool", "boolean", "toggle" -> BOOL;
                case "color", "colour" -> COLOR;
                default -> null;
            };
        }
    }

    /** The Molang variable names this option's value reaches: one, or three channel suffixes. */
    public String[] scopeNames() {
        return type == Type.COLOR ? new String[]{name + "_r", name + "_g", name + "_b"} : new String[]{name};
    }

    /** The numeric scope values for a stored string, one per {@link #scopeNames()} slot. */
    public double[] scopeValues(String stored) {
        if (type != Type.COLOR) return new double[]{parse(stored)};
        int rgb = parseRgb(stored, defaultRgb);
        // Each channel is shifted down, masked to one byte and divided by 255, so 0xFF5522 gives r
        // 1.0, g 0x55/255 ≈ 0.333, b 0x22/255 ≈ 0.133.
        return new double[]{((rgb >> 16) & 0xFF) / 255.0, ((rgb >> 8) & 0xFF) / 255.0, (rgb & 0xFF) / 255.0};
    }

    /** The stored value as a number — the scope value for a float or bool, the packed RGB for a colour. */
    public double parse(String stored) {
        // A blank stored value yields the packed default colour for a colour option, not
        // defaultValue, matching what the colour branch of parse returns.
        if (stored == null || stored.isBlank()) return type == Type.COLOR ? defaultRgb : defaultValue;
        return switch (type) {
            case FLOAT -> {
                try {
                    yield clamp(Double.parseDouble(stored.trim()));
                } catch (NumberFormatException notANumber) {
                    yield defaultValue;
                }
            }
            // Anything other than a case-insensitive "true" reads as 0, so a malformed bool falls
            // back to off rather than to the declared default.
            case BOOL -> Boolean.parseBoolean(stored.trim()) ? 1 : 0;
            case COLOR -> parseRgb(stored, defaultRgb);
        };
    }

    /** The canonical stored string for a value. */
    public String store(double value) {
        return switch (type) {
            // Three decimals with trailing zeros trimmed: 0.5 stores as "0.5", 2.0 as "2", and
            // 1.23456 as "1.235".
            case FLOAT -> trim(String.format(Locale.ROOT, "%.3f", clamp(value)));
            case BOOL -> Boolean.toString(value != 0);
            // Only the low 24 bits are written, always as six lowercase hex digits with a leading
            // '#', which parseRgb reads back.
            case COLOR -> String.format(Locale.ROOT, "#%06x", (int) value & 0xFFFFFF);
        };
    }

    /** The form shown in the panel: up to two decimals, on/off, hex. */
    public String display(double value) {
        return switch (type) {
            case FLOAT -> trim(String.format(Locale.ROOT, "%.2f", clamp(value)));
            case BOOL -> value != 0 ? "On" : "Off";
            case COLOR -> String.format(Locale.ROOT, "#%06X", (int) value & 0xFFFFFF);
        };
    }

    public double clamp(double value) {
        if (type != Type.FLOAT) return value;
        // Ordering the bounds keeps Math.clamp from throwing when min exceeds max.
        return Math.clamp(value, Math.min(min, max), Math.max(min, max));
    }

    /**
     * A colour from a stored string — {@code #rrggbb} or {@code rrggbb} (up to six hex digits),
     * otherwise anything {@link Integer#decode} accepts; the fallback on anything else.
     */
    public static int parseRgb(String text, int fallback) {
        if (text == null) return fallback;
        String t = text.trim();
        if (t.startsWith("#")) t = t.substring(1);
        try {
            // A short all-hex string is read as hex even if it is all digits, so "123" is
            // 0x000123, not decimal 123.
            if (t.length() <= 6 && t.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
                return Integer.parseInt(t, 16) & 0xFFFFFF;
            }
            // Longer input reaches Integer.decode; an overflowing or malformed value throws and
            // falls through to the fallback.
            return Integer.decode(t) & 0xFFFFFF; // 0x-prefixed hex, or a longer decimal int
        } catch (RuntimeException notAColour) {
            return fallback;
        }
    }

    /**
     * Parses one option entry ({@code "name": {...}}). Throws {@link DescriptorException} on a
     * malformed entry.
     */
    public static CosmeticOption parse(String name, JsonElement element, String source) {
        // Option names become Molang variables, so a colour name plus "_r" stays within 34 chars.
        if (name == null || !name.matches("[a-z][a-z0-9_]{0,31}")) {
            throw new DescriptorException(source, "option name '" + name + "' must be lower_snake_case, 1–32 chars");
        }
        if (!(element instanceof JsonObject o)) {
            throw new DescriptorException(source, "option '" + name + "' must be an object");
        }
        Type type = Type.byKey(string(o, "type"));
        if (type == null) {
            throw new DescriptorException(source, "option '" + name + "' has no usable type (float | bool | color)");
        }
        String label = string(o, "label");
        if (label == null || label.isBlank()) label = prettify(name);
        JsonElement def = o.get("default");
        return switch (type) {
            case FLOAT -> {
                double min = o.has("min") ? o.get("min").getAsDouble() : 0;
                double max = o.has("max") ? o.get("max").getAsDouble() : 1;
                // Written as a negation so that a NaN bound also rejects the range, as well as max
                // equal to or below min.
                if (!(max > min)) {
                    throw new DescriptorException(source, "option '" + name + "' has an empty range (min " + min + ", max " + max + ")");
                }
                // With no default the midpoint is used: min 0, max 4 gives 2.
                double value = def == null ? min + (max - min) / 2.0 : def.getAsDouble();
                yield new CosmeticOption(name, type, Math.clamp(value, min, max), min, max, label, 0xFFFFFF);
            }
            // Bools are fixed to the range 0–1 and carry an unused white default colour so the
            // record shape stays uniform.
            case BOOL -> new CosmeticOption(name, type, def != null && def.getAsBoolean() ? 1 : 0, 0, 1, label, 0xFFFFFF);
            case COLOR -> {
                // A string default goes through parseRgb, while a number default is masked to 24
                // bits, so 16777215 and "#ffffff" agree.
                int rgb = def == null ? 0xFFFFFF
                        : def.isJsonPrimitive() && def.getAsJsonPrimitive().isString()
                                ? parseRgb(def.getAsString(), 0xFFFFFF) : def.getAsInt() & 0xFFFFFF;
                // defaultValue and defaultRgb hold the same packed colour; min and max are
                // placeholders, since clamp ignores non-float types.
                yield new CosmeticOption(name, type, rgb, 0, 1, label, rgb);
            }
        };
    }

    private static String string(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }

    private static String trim(String decimal) {
        String out = decimal;
        if (out.indexOf('.') >= 0) {
            while (out.endsWith("0")) out = out.substring(0, out.length() - 1);
            if (out.endsWith(".")) out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    /**
     * Each underscore becomes a space and capitalises the next letter: "glow_color" becomes "Glow
     * Color".
     */
    private static String prettify(String name) {
        StringBuilder out = new StringBuilder(name.length());
        boolean upper = true;
        for (char c : name.toCharArray()) {
            if (c == '_') {
                out.append(' ');
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }
}
