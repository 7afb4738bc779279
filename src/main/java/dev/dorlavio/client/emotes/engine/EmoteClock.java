package dev.dorlavio.client.emotes.engine;

import dev.dorlavio.client.emotes.anim.EmoteClip;

/**
 * The catch-up math for clips that started mid-flight. Factored out of the facade so it has
 * no Minecraft dependency.
 */
public final class EmoteClock {

    /** Above this a looping clip is advanced by PHASE instead of re-simulated, so it does not
     * run for hundreds of ticks. */
    public static final int MAX_CATCH_UP = 600;

    private EmoteClock() {
    }

    /**
     * How many whole ticks of a clip's timeline a fresh state should silently consume before
     * its first drawn frame.
     *
     * <ul>
     *   <li>One-shot clips are clamped to their length (rounded up), so the catch-up is
     *       bounded by one timeline.</li>
     *   <li>Looping clips: up to {@link #MAX_CATCH_UP} the age is simply simulated; beyond it
     *       the result is the phase within the loop plus enough whole loops to cover the
     *       blend-in plus one tick.</li>
     * </ul>
     */
    public static int catchUp(EmoteClip clip, int age) {
        if (clip == null || age <= 0) return 0;
        float length = clip.length();
        if (!clip.loop()) {
            // Example: length 40.5 and age 100 give 41.
            return (int) Math.min(age, Math.ceil(length));
        }
        if (age <= MAX_CATCH_UP) return age;
        // Example: length 40, age 1005, blendIn 10: phase 5, wraps ceil(11/40)=1, result 45.
        int phase = (int) (age % length);
        // The floor of 1 prevents a division by a tiny or zero length from blowing up the wrap
        // count.
        int wraps = (int) Math.ceil((clip.blendIn() + 1f) / Math.max(length, 1f));
        return phase + (int) (wraps * length);
    }
}
