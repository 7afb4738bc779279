package dev.dorlavio.client.bedrock.physics;

import java.util.Locale;

/**
 * The gameplay triggers a {@code physics} block may name in {@code impulse_on}.
 * An entry's impulse array is indexed by {@link #ordinal()}.
 */
public enum PhysicsEvent {

    /** The player landed. */
    LAND("land"),

    /** The player took a hit. */
    HIT("hit"),

    /** The player jumped. */
    JUMP("jump"),

    /** The player took a step — one per {@link #STEP_DISTANCE} travelled. */
    STEP("step");

    /** The vocabulary, in declaration order. */
    private static final PhysicsEvent[] VALUES = values();

    /** The number of events. */
    public static final int COUNT = VALUES.length;

    /** The fall speed that reads as a landing. */
    public static final double LAND_THRESHOLD = 1.5;

    /** The upward speed that reads as a jump. */
    public static final double JUMP_THRESHOLD = 1.5;

    /** Distance travelled per {@link #STEP}. */
    public static final double STEP_DISTANCE = 0.9;

    private final String key;

    PhysicsEvent(final String key) {
        this.key = key;
    }

    /** The lowercase name this trigger is written under in a pack ({@code "land"}). */
    public String key() {
        return key;
    }

    /** The whole vocabulary, in declaration order. */
    public static PhysicsEvent[] all() {
        return VALUES;
    }

    /**
     * Finds the event a pack named, case-insensitively.
     *
     * @param name the name as written in the {@code physics} block
     * @return the event, or {@code null} when the name is not one this build knows
     */
    public static PhysicsEvent byKey(final String name) {
        final String wanted = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        // The trimmed, lowercased name must match a key exactly, so " LAND " finds LAND.
        for (final PhysicsEvent event : VALUES) {
            if (event.key.equals(wanted)) {
                return event;
            }
        }
        return null;
    }
}
