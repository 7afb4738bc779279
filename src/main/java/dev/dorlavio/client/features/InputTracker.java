/*
 * Records mouse-button state from press and release events and counts presses in the last second
 * for each button. Each press timestamp goes into the matching static deque, and both the event
 * path and the CPS readers trim entries older than one second under a lock on that deque. Button 0
 * feeds the left counters, button 1 the right, and other buttons are ignored. Releases only clear
 * the down flag.
 */
package dev.dorlavio.client.features;

import java.util.ArrayDeque;

/** Tracks mouse-button state and a rolling CPS (clicks per second) count. */
public final class InputTracker {
    private InputTracker() {}

    private static final ArrayDeque<Long> LEFT = new ArrayDeque<>();
    private static final ArrayDeque<Long> RIGHT = new ArrayDeque<>();
    private static volatile boolean leftDown;
    private static volatile boolean rightDown;

    public static void onButton(int button, boolean pressed) {
        long now = System.currentTimeMillis();
        if (button == 0) {
            leftDown = pressed;
            if (pressed) {
                synchronized (LEFT) {
                    LEFT.addLast(now);
                    // Trimming here keeps the deque bounded even when CPS is never read.
                    trim(LEFT, now - 1000);
                }
            }
        } else if (button == 1) {
            rightDown = pressed;
            if (pressed) {
                synchronized (RIGHT) {
                    RIGHT.addLast(now);
                    trim(RIGHT, now - 1000);
                }
            }
        }
    }

    /**
     * Removal stops at the first entry not older than the cutoff, so it relies on timestamps being
     * appended oldest first.
     */
    private static void trim(ArrayDeque<Long> d, long cutoff) {
        while (!d.isEmpty() && d.peekFirst() < cutoff) d.removeFirst();
    }

    public static boolean leftDown() { return leftDown; }
    public static boolean rightDown() { return rightDown; }
    public static int leftCps() { return cps(LEFT); }
    public static int rightCps() { return cps(RIGHT); }

    private static int cps(ArrayDeque<Long> d) {
        // A press at 5000 ms still counts at 6000 ms, but at 6001 ms the cutoff is 5001 and the
        // press is dropped.
        long cutoff = System.currentTimeMillis() - 1000;
        synchronized (d) {
            trim(d, cutoff);
            return d.size();
        }
    }
}
