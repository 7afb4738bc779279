package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;

import java.awt.Graphics2D;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * A stopwatch you start, pause, and reset with keys. The module is the clock;
 * {@link #onToggleKey()} and {@link #onResetKey()} are the controls. Disabling the module stops
 * and zeroes it.
 */
public final class StopwatchModule extends HudModule {
    private boolean running;
    private long accumulatedNanos;
    private long startedAtNanos;

    public StopwatchModule() {
        super("stopwatch", "Stopwatch", "Time a run with a key (J to start/pause; bind a reset key in Controls).");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(ModuleOption.choice("precision", "Precision", "tenths", "seconds", "tenths", "hundredths"));
    }

    @Override
    public HudAnchor defaultAnchor() {
        return HudAnchor.CENTER_LEFT;
    }


    @Override
    public float defaultOffsetY() {
        return 0f;
    }

    @Override
    public float defaultScale() {
        return 1.15f;
    }

    /** Start/pause toggle, driven by the toggle bind. Ignored while the module is disabled. */
    public void onToggleKey() {
        if (!enabled()) return;
        if (running) {
            // Pausing folds the running span into the total, so time measured across several runs
            // keeps adding up.
            accumulatedNanos += System.nanoTime() - startedAtNanos;
            running = false;
        } else {
            startedAtNanos = System.nanoTime();
            running = true;
        }
    }

    /** Zero the clock without changing whether it runs, driven by the reset bind. Ignored while disabled. */
    public void onResetKey() {
        if (!enabled()) return;
        accumulatedNanos = 0L;
        // The start point is moved to now, so a clock that is running restarts from zero instead
        // of keeping the span it was in.
        startedAtNanos = System.nanoTime();
    }

    // Disabling the module also stops and zeroes the clock.
    @Override
    public void onToggled(boolean enabled, Minecraft mc) {
        if (!enabled) {
            // The start time is left as it is. A later toggle resets it when the clock starts
            // again.
            running = false;
            accumulatedNanos = 0L;
        }
    }

    private long elapsedMillis() {
        long n = running ? accumulatedNanos + (System.nanoTime() - startedAtNanos) : accumulatedNanos;
        return n / 1_000_000L;
    }

    private long step() {
        return switch (option("precision")) {
            case "seconds" -> 1000L;
            case "hundredths" -> 10L;
            // Any precision value that is not recognised falls back to tenths (100ms).
            default -> 100L;
        };
    }

    private String sample() {
        // "4" is used as a wide digit, so the measured sample covers the widest text. It grows to
        // the hours form once an hour has passed.
        String head = elapsedMillis() >= 3_600_000L ? "4:44:44" : "44:44";
        return switch (option("precision")) {
            case "seconds" -> head;
            case "hundredths" -> head + ".44";
            default -> head + ".4";
        };
    }

    @Override
    public float widthDp(Minecraft mc) {
        long millis = elapsedMillis();
        float w = "seconds".equals(option("precision")) ? 126f : 150f;
        if ("hundredths".equals(option("precision"))) w += 12f;
        if (millis >= 3_600_000L) w += 26f;
        return Math.max(w, 48f + valueDp(sample()) + 12f);
    }

    @Override
    public float heightDp(Minecraft mc) {
        return 34f;
    }

    @Override
    public Object contentKey(Minecraft mc) {
        // The key counts elapsed steps and puts the running flag in bit 0, so pausing redraws even
        // when the shown digits stay the same.
        return (elapsedMillis() / step()) * 2 + (running ? 1L : 0L);
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        plate(g, w, h, s);
        float cy = h / 2f;
        label(g, running ? "run" : "stop", 12f * s, cy, s, 40f * s);
        // The readout ends short of the plate's right pad.
        value(g, format(elapsedMillis(), step()), 48f * s, cy, s, w - 60f * s);
    }

    /** Elapsed millis as mm:ss (or h:mm:ss), truncated to the selected step so digits don't flicker. */
    static String format(long millis, long step) {
        // The time is truncated, not rounded, to the step. For example, 1999ms at tenths shows
        // "00:01.9".
        long shown = (millis / step) * step;
        long h = shown / 3_600_000L, m = (shown / 60_000L) % 60, s = (shown / 1000L) % 60;
        String head = h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%02d:%02d", m, s);
        if (step >= 1000L) return head;
        // With hundredths, 1234ms gives a fraction of 23, padded to ".23". With tenths it gives 2,
        // shown as ".2".
        long frac = (shown % 1000L) / step;
        return step == 10L ? head + String.format(Locale.ROOT, ".%02d", frac) : head + "." + frac;
    }
}
