package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.features.GuiAccess;
import dev.dorlavio.client.video.IrisCompat;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Adaptive shadow controller. Runs only while shaders are active and a world and player are present, and pauses
 * while a screen or overlay is open or the level changes.
 *
 * <p>It decides on the p95 of the last 120 frame times, recomputed every 15 frames. Descend a rung when p95 exceeds
 * budget × 1.1 and the cooldown has passed; recover a rung when p95 stays below budget × 0.8 for 10 s and the
 * cooldown has passed. Eight consecutive frames over budget × 2 descend immediately. After every step or pause,
 * decisions wait for a 3 s settle and the sample window starts over.
 *
 * <p>Ladder: 0 baseline → 1 shadow governor override → 2 + shadow-animation skip. The budget comes from the
 * configured adaptive target, or else from Minecraft's framerate limit; without either the controller stays idle.
 *
 * <p>Every rung change is logged, shown as an overlay message, and recorded in a bounded array for the bench
 * summary together with per-rung dwell time.
 */
public final class DorlavioAdaptive {
    private static final int RUNG_MAX = 2;
    /**
     * Rung 3 is never reached by stepping, as RUNG_MAX is 2; it only sizes the labels and dwell
     * array and selects the long cooldown.
     */
    private static final int RUNG_FAST_PRESET = 3;
    private static final String[] DOWN_LABELS =
            {"", "shadows reduced", "shadow animation skipped", "fast shader preset applied"};
    private static final String[] UP_LABELS =
            {"", "shadows restored", "shadow animation restored", "fast shader preset removed"};

    private static final int WINDOW = 120;
    /**
     * ceil(120 × 0.95) − 1 = 113, the 114th smallest of 120 frames.
     */
    private static final int P95_INDEX = (int) Math.ceil(WINDOW * 0.95) - 1;
    /**
     * 120 / 8 = 15 frames between p95 recomputations.
     */
    private static final int RECOMPUTE_EVERY = WINDOW / 8;
    private static final double DEADBAND_OVER = 1.1;
    private static final double DEADBAND_UNDER = 0.8;
    private static final double PANIC_FACTOR = 2.0;
    private static final int PANIC_FRAMES = 8;

    private static final long COOLDOWN_CHEAP_NANOS = 3_000_000_000L;
    private static final long COOLDOWN_EXPENSIVE_NANOS = 30_000_000_000L;
    private static final long RECOVER_NANOS = 10_000_000_000L;
    /** After any rung change or pause, decisions wait this long so the transition itself cannot trigger the next change. */
    private static final long SETTLE_NANOS = 3_000_000_000L;
    private static final long REFRESH_NANOS = 1_000_000_000L;
    /** Minecraft's framerate-limit option reads this when "unlimited" is set; anything at or above counts as uncapped. */
    private static final int UNLIMITED_FPS = 260;

    private static final int REASON_OVER_BUDGET = 0;
    private static final int REASON_PANIC = 1;
    private static final int REASON_HEADROOM = 2;

    private static final String[] REASON_NAMES =
            {"p95 over budget", "panic", "headroom"};

    private static volatile int rung;
    private static volatile boolean overrideShadowGovernor;
    private static volatile boolean overrideShadowAnimSkip;
    private static volatile int targetFps;

    private static final long[] window = new long[WINDOW];
    private static final long[] scratch = new long[WINDOW];
    private static int windowIndex;
    private static int windowFill;
    private static int framesSinceRecompute;
    private static double p95Nanos;

    private static double budgetNanos;
    private static long refreshedAtNanos;
    private static boolean shadersActive;

    /**
     * Far in the past but halved so now − lastStepNanos cannot overflow, making the first step
     * pass any cooldown.
     */
    private static long lastStepNanos = Long.MIN_VALUE / 4;
    private static long settleUntilNanos;
    /**
     * −1 means no headroom streak is running.
     */
    private static long headroomSinceNanos = -1L;
    private static int panicStreak;

    private static WeakReference<Object> lastLevel = new WeakReference<Object>(null);

    private static final int MAX_EVENTS = 128;
    private static final long[] eventAtNanos = new long[MAX_EVENTS];
    private static final int[] eventFrom = new int[MAX_EVENTS];
    private static final int[] eventTo = new int[MAX_EVENTS];
    private static final int[] eventReason = new int[MAX_EVENTS];
    private static final double[] eventP95Nanos = new double[MAX_EVENTS];
    private static final double[] eventBudgetNanos = new double[MAX_EVENTS];
    private static int eventCount;
    private static int eventsDropped;

    private static final long[] rungNanos = new long[RUNG_FAST_PRESET + 1];
    private static long rungSinceNanos;
    private static long benchWindowStartNanos;
    private static boolean benchEngaged;

    private DorlavioAdaptive() {}

    /** Feeds one frame's duration into the controller. */
    public static void noteFrame(long dtNanos) {
        if (!PerfTweaks.dorlavioAdaptive()) {
            if (rung != 0) {
                // Leaving every idle state through reset drops the overrides, so a disabled
                // controller never keeps shadows reduced.
                reset();
            }
            return;
        }
        long now = System.nanoTime();
        if (now - refreshedAtNanos > REFRESH_NANOS) {
            refreshedAtNanos = now;
            targetFps = readTargetFps();
            budgetNanos = targetFps > 0 ? 1.0e9 / targetFps : 0.0;
            shadersActive = IrisCompat.shadersActive();
        }
        if (budgetNanos <= 0.0 || !shadersActive) {
            if (rung != 0) {
                reset();
            }
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            if (rung != 0) {
                reset();
            }
            return;
        }
        Object level = mc.level;
        // The weak reference keeps an unloaded level collectable while still detecting a switch.
        if (lastLevel.get() != level) {
            lastLevel = new WeakReference<Object>(level);
            pause(now);
            return;
        }
        if (GuiAccess.screenOpen(mc) || GuiAccess.overlayActive(mc)) {
            pause(now);
            return;
        }
        // Marks that at least one frame was sampled inside the bench window.
        benchEngaged = true;
        window[windowIndex] = dtNanos;
        windowIndex = (windowIndex + 1) % WINDOW;
        if (windowFill < WINDOW) {
            windowFill++;
        }
        // p95 is taken only over a full window, so for 120 frames after a pause or step no
        // budget-based step happens.
        if (++framesSinceRecompute >= RECOMPUTE_EVERY && windowFill >= WINDOW) {
            framesSinceRecompute = 0;
            p95Nanos = computeP95();
        }

        if (now < settleUntilNanos) {
            // Panic streaks cannot span the settle period; transition hitches do not count.
            panicStreak = 0;
            return;
        }

        // With a 60 fps budget of 16.7 ms, panic needs eight frames above 33.3 ms in a row.
        if (dtNanos > budgetNanos * PANIC_FACTOR) {
            // Panic skips the cooldown, but only toward rungs classed as cheap.
            if (++panicStreak >= PANIC_FRAMES && rung < RUNG_MAX && isCheap(rung + 1)) {
                step(rung + 1, now, REASON_PANIC);
                return;
            }
        } else {
            panicStreak = 0;
        }

        // Zero means no p95 for the current window yet.
        if (p95Nanos <= 0.0) {
            return;
        }
        if (p95Nanos > budgetNanos * DEADBAND_OVER) {
            headroomSinceNanos = -1L;
            if (rung < RUNG_MAX && now - lastStepNanos >= cooldownNanos(rung + 1)) {
                step(rung + 1, now, REASON_OVER_BUDGET);
            }
        } else if (p95Nanos < budgetNanos * DEADBAND_UNDER) {
            // First frame under 80 % starts the 10 s headroom clock; it is cleared whenever p95
            // leaves that band.
            if (headroomSinceNanos < 0L) {
                headroomSinceNanos = now;
            } else if (rung > 0 && now - headroomSinceNanos >= RECOVER_NANOS
                    && now - lastStepNanos >= cooldownNanos(rung)) {
                step(rung - 1, now, REASON_HEADROOM);
            }
        } else {
            headroomSinceNanos = -1L;
        }
    }

    private static double computeP95() {
        // Sorting a copy keeps the ring buffer order intact for the next writes.
        System.arraycopy(window, 0, scratch, 0, WINDOW);
        Arrays.sort(scratch);
        return scratch[P95_INDEX];
    }

    private static void pause(long now) {
        windowFill = 0;
        windowIndex = 0;
        framesSinceRecompute = 0;
        p95Nanos = 0.0;
        panicStreak = 0;
        headroomSinceNanos = -1L;
        settleUntilNanos = now + SETTLE_NANOS;
    }

    private static boolean isCheap(int targetRung) {
        return targetRung < RUNG_FAST_PRESET;
    }

    private static long cooldownNanos(int touchedRung) {
        return isCheap(touchedRung) ? COOLDOWN_CHEAP_NANOS : COOLDOWN_EXPENSIVE_NANOS;
    }

    private static void step(int newRung, long now, int reason) {
        int oldRung = rung;
        if (newRung == oldRung) {
            return;
        }
        // Captured before the window reset below zeroes p95, so the log and event show the
        // deciding value.
        double decidedP95 = p95Nanos;
        // Dwell time is charged to the rung being left before it changes.
        rungNanos[Math.clamp(oldRung, 0, rungNanos.length - 1)] += now - rungSinceNanos;
        rungSinceNanos = now;
        rung = newRung;
        // The override flags must change before composeAdaptiveOverrides reads them.
        apply();
        lastStepNanos = now;
        settleUntilNanos = now + SETTLE_NANOS;
        windowFill = 0;
        windowIndex = 0;
        framesSinceRecompute = 0;
        p95Nanos = 0.0;
        panicStreak = 0;
        headroomSinceNanos = -1L;
        recordEvent(now, oldRung, newRung, reason, decidedP95);
        announce(oldRung, newRung, reason, decidedP95);
    }

    private static void apply() {
        overrideShadowGovernor = rung >= 1;
        overrideShadowAnimSkip = rung >= 2;
        PerfTweaks.composeAdaptiveOverrides();
    }

    private static void reset() {
        long now = System.nanoTime();
        if (rung != 0) {
            rungNanos[Math.clamp(rung, 0, rungNanos.length - 1)] += now - rungSinceNanos;
            rungSinceNanos = now;
        }
        rung = 0;
        apply();
        windowFill = 0;
        windowIndex = 0;
        framesSinceRecompute = 0;
        p95Nanos = 0.0;
        panicStreak = 0;
        headroomSinceNanos = -1L;
        // Zero settle and the far-past last step let the next session act as soon as its window
        // fills.
        settleUntilNanos = 0L;
        lastStepNanos = Long.MIN_VALUE / 4;
        lastLevel = new WeakReference<Object>(null);
    }

    private static void announce(int oldRung, int newRung, int reason, double decidedP95) {
        boolean down = newRung > oldRung;
        // The label index is the higher rung, so stepping 1→2 and 2→1 both name the
        // shadow-animation change.
        int crossed = Math.max(oldRung, newRung);
        DorlavioClient.LOGGER.info(
                "Dorlavio Adaptive: rung {} -> {} ({}) — {}, p95 {} ms vs budget {} ms (target {} fps)",
                oldRung,
                newRung,
                down ? "down" : "up",
                REASON_NAMES[reason],
                Math.round(decidedP95 / 100_000.0) / 10.0,
                Math.round(budgetNanos / 100_000.0) / 10.0,
                targetFps);
        String text = "Dorlavio Adaptive: " + (down ? DOWN_LABELS[crossed] : UP_LABELS[crossed])
                + " (target " + targetFps + " fps)";
        // The overlay message is best-effort; a failure here must not escape the frame hook.
        try {
            Minecraft mc = Minecraft.getInstance();
            GuiAccess.overlayMessage(mc, Component.literal(text).withStyle(s -> s.withColor(0xFBFBFB)));
        } catch (Throwable ignored) {
        }
    }

    public static int rung() {
        return rung;
    }

    public static int targetFps() {
        return targetFps;
    }

    public static boolean overridesShadowGovernor() {
        return overrideShadowGovernor;
    }

    public static boolean overridesShadowAnimSkip() {
        return overrideShadowAnimSkip;
    }

    public static double budgetNanos() {
        return budgetNanos;
    }

    /**
     * The configured adaptive target if set, otherwise Minecraft's framerate limit; 0 when the game runs
     * uncapped or the limit cannot be read, which keeps the controller idle.
     */
    private static int readTargetFps() {
        int explicit = PerfTweaks.adaptiveTargetFps();
        if (explicit > 0) {
            return explicit;
        }
        try {
            int cap = Minecraft.getInstance().options.framerateLimit().get();
            // Values at or above 260 are uncapped and give no budget.
            if (cap <= 0 || cap >= UNLIMITED_FPS) {
                return 0;
            }
            return cap;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void recordEvent(long now, int from, int to, int reason, double decidedP95) {
        // Events past 128 are counted, not stored, so the bench summary can report the loss.
        if (eventCount >= MAX_EVENTS) {
            eventsDropped++;
            return;
        }
        int i = eventCount++;
        eventAtNanos[i] = now;
        eventFrom[i] = from;
        eventTo[i] = to;
        eventReason[i] = reason;
        eventP95Nanos[i] = decidedP95;
        eventBudgetNanos[i] = budgetNanos;
    }

    /** Bench scope: start the measurement window — clear transitions and per-rung dwell accounting now. */
    public static void benchWindowStart(long nowNanos) {
        benchWindowStartNanos = nowNanos;
        benchEngaged = false;
        eventCount = 0;
        eventsDropped = 0;
        Arrays.fill(rungNanos, 0L);
        rungSinceNanos = nowNanos;
    }

    public static void benchFinalize(long nowNanos) {
        // Adds the open dwell of the current rung; call once at the end, since it moves the start
        // point forward.
        rungNanos[Math.clamp(rung, 0, rungNanos.length - 1)] += nowNanos - rungSinceNanos;
        rungSinceNanos = nowNanos;
    }

    /** Whether any frame was actually sampled since the bench window opened. */
    public static boolean engagedInWindow() {
        return benchEngaged;
    }

    public static int benchEventCount() {
        return eventCount;
    }

    public static int benchEventsDropped() {
        return eventsDropped;
    }

    public static double benchEventAtMs(int i) {
        // Offset from the window start; events are cleared at that start, so none predate it.
        return (eventAtNanos[i] - benchWindowStartNanos) / 1.0e6;
    }

    public static int benchEventFrom(int i) {
        return eventFrom[i];
    }

    public static int benchEventTo(int i) {
        return eventTo[i];
    }

    public static String benchEventReason(int i) {
        return REASON_NAMES[eventReason[i]];
    }

    public static double benchEventP95Ms(int i) {
        return eventP95Nanos[i] / 1.0e6;
    }

    public static double benchEventBudgetMs(int i) {
        return eventBudgetNanos[i] / 1.0e6;
    }

    public static long benchRungNanos(int r) {
        return rungNanos[Math.clamp(r, 0, rungNanos.length - 1)];
    }

    public static int benchRungCount() {
        return rungNanos.length;
    }
}
