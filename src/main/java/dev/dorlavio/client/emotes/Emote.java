/*
 * Fields are final and set once by the constructors, and pose hands each call straight to the
 * stored choreography, leaving any clamping or wrapping of t to callers.
 */
package dev.dorlavio.client.emotes;

/**
 * One emote: its metadata plus the choreography that writes its pose for a point in time.
 */
public final class Emote {
    @FunctionalInterface
    public interface Choreography {
        /**
         * Write the pose for time {@code t} into {@code pose}.
         */
        void pose(EmotePose pose, float t);
    }

    private final String id;
    private final String name;
    private final Category category;
    private final boolean loops;
    /**
     * Kept as a float because durations can be fractional, such as 240/25 ticks for the griddy
     * entry in the catalog.
     */
    private final float durationTicks;
    private final boolean autoWalk;
    private final Choreography choreography;

    public enum Category {DANCE, GESTURE}

    public Emote(String id, String name, Category category, boolean loops, float durationTicks, Choreography choreography) {
        // Defaults autoWalk to false; the catalog's built-in emotes are created through this form.
        this(id, name, category, loops, durationTicks, false, choreography);
    }

    public Emote(String id, String name, Category category, boolean loops, float durationTicks, boolean autoWalk, Choreography choreography) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.loops = loops;
        this.durationTicks = durationTicks;
        this.autoWalk = autoWalk;
        this.choreography = choreography;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public Category category() {
        return category;
    }

    public boolean loops() {
        return loops;
    }

    public float durationTicks() {
        return durationTicks;
    }

    public boolean autoWalk() {
        return autoWalk;
    }

    /**
     * For manifest emotes the choreography is EmoteData's lazy one, which leaves the pose
     * untouched until the emote's data has loaded.
     */
    public void pose(EmotePose pose, float t) {
        choreography.pose(pose, t);
    }
}
