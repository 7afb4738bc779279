package dev.dorlavio.client.features;

import java.util.List;
import java.util.Locale;

/**
 * A tunable value on a {@link Module}. Three shapes: a switch, a finite choice and a number.
 * The value is always stored as a string.
 */
public final class ModuleOption {
    public enum Kind { BOOL, CHOICE, SLIDER }

    public final Kind kind;
    public final String key;
    public final String label;
    public final String defaultValue;
    public final List<String> choices;
    public final float min;
    public final float max;
    public final float step;
    public final String unit;

    private ModuleOption(Kind kind, String key, String label, String defaultValue,
                         List<String> choices, float min, float max, float step, String unit) {
        this.kind = kind;
        this.key = key;
        this.label = label;
        this.defaultValue = defaultValue;
        this.choices = choices;
        this.min = min;
        this.max = max;
        this.step = step;
        this.unit = unit;
    }

    public static ModuleOption bool(String key, String label, boolean defaultValue) {
        return new ModuleOption(Kind.BOOL, key, label, Boolean.toString(defaultValue),
                List.of(), 0, 0, 0, "");
    }

    public static ModuleOption choice(String key, String label, String defaultValue, String... choices) {
        return new ModuleOption(Kind.CHOICE, key, label, defaultValue,
                List.of(choices), 0, 0, 0, "");
    }

    public static ModuleOption slider(String key, String label, float defaultValue,
                                      float min, float max, float step, String unit) {
        return new ModuleOption(Kind.SLIDER, key, label,
                format(defaultValue, step), List.of(), min, max, step, unit);
    }

    /** Parses a stored string, clamped to range and snapped to the step grid. A malformed value falls
     * back to the default, and a trailing unit suffix is tolerated, so {@code "5s"} parses as {@code 5}. */
    public float parse(String raw) {
        // defaultValue must be a number for sliders; for other kinds this throws
        // NumberFormatException.
        float fallback = Float.parseFloat(defaultValue);
        if (raw == null || raw.isEmpty()) return snap(fallback);
        int end = raw.length();
        while (end > 0 && !Character.isDigit(raw.charAt(end - 1))) end--; // drop trailing non-digits
        try {
            return snap(Float.parseFloat(raw.substring(0, end)));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return snap(fallback);
        }
    }

    public float snap(float value) {
        // Math.clamp throws if min exceeds max, so every slider must be built with min <= max.
        float clamped = Math.clamp(value, min, max);
        if (step <= 0) return clamped;
        // Snapping is relative to min, e.g. min 1, step 2, value 4.2 gives 1 + round(1.6) * 2 = 5.
        return Math.clamp(min + Math.round((clamped - min) / step) * step, min, max);
    }

    /** The canonical stored form of a value: snapped to the step, trailing ".0" dropped. */
    public String store(float value) {
        return format(snap(value), step);
    }

    /** The display form: the stored form with the unit appended. */
    public String display(float value) {
        return format(snap(value), step) + unit;
    }

    private static String format(float value, float step) {
        boolean whole = step > 0
                ? Math.abs(step - Math.round(step)) < 1.0e-4f && Math.abs(value - Math.round(value)) < 1.0e-4f
                : Math.abs(value - Math.round(value)) < 1.0e-4f;
        // Locale.ROOT keeps '.' as the decimal mark, so stored values parse back on every locale.
        return whole ? Integer.toString(Math.round(value)) : String.format(java.util.Locale.ROOT, "%.1f", value);
    }
}
