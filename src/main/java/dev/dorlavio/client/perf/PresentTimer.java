package dev.dorlavio.client.perf;

/**
 * Times the two present costs per frame — {@link #swapNanos} (time spent in the present call)
 * and {@link #fenceNanos} (time spent in submit) — from timestamps bracketed around submit and
 * present, publishing the last frame's totals and an exponential moving average of each.
 */
public final class PresentTimer {
	/**
	 * Plain fields with no volatile: the begin/end calls and endFrame are expected on one thread,
	 * and only the published fields are read elsewhere.
	 */
	private static long submitStartNanos, presentStartNanos;
	private static long fenceNanos, swapNanos;

	private static volatile long pubSwapNanos, pubFenceNanos;
	private static volatile double emaSwapNanos, emaFenceNanos;
	private static final double EMA_ALPHA = 1d / 30d;
	private static volatile long pubFrames;
	private static volatile boolean active;

	private PresentTimer() {
	}

	/** Whether the present-timer knob is on. */
	public static boolean enabled() {
		return PerfTweaks.presentTimer();
	}

	/** Whether a timed frame has been published and the knob is still on. */
	public static boolean engaged() {
		return active && PerfTweaks.presentTimer();
	}

	/** Opens a submit span; its duration accumulates into the frame's fence time. */
	public static void beginSubmit() {
		submitStartNanos = System.nanoTime();
	}

	public static void endSubmit() {
		// A zero start marks no open span, so an end call without a matching begin adds nothing.
		if (submitStartNanos == 0L) return;
		// Repeated spans within one frame add up; for example two submits of 1 ms and 2 ms give 3
		// ms of fence time.
		fenceNanos += System.nanoTime() - submitStartNanos;
		submitStartNanos = 0L;
	}

	/** Opens a present span; its duration accumulates into the frame's swap time. */
	public static void beginPresent() {
		presentStartNanos = System.nanoTime();
	}

	public static void endPresent() {
		if (presentStartNanos == 0L) return;
		swapNanos += System.nanoTime() - presentStartNanos;
		presentStartNanos = 0L;
	}

	/** At frame close, publishes the frame's submit+present totals, folds them into the averages
	 * and resets; when the knob is off it only resets. */
	public static void endFrame() {
		if (!PerfTweaks.presentTimer()) {
			reset();
			return;
		}
		active = true;
		pubFenceNanos = fenceNanos;
		pubSwapNanos = swapNanos;
		// Seeds the average from the first frame and then moves 1/30 of the gap each frame; for
		// example avg 3 ms with a 6 ms frame gives 3.1 ms. A frame measuring exactly 0 leaves the
		// average at 0, so the next frame seeds it again.
		emaFenceNanos = emaFenceNanos <= 0 ? fenceNanos : emaFenceNanos + (fenceNanos - emaFenceNanos) * EMA_ALPHA;
		emaSwapNanos = emaSwapNanos <= 0 ? swapNanos : emaSwapNanos + (swapNanos - emaSwapNanos) * EMA_ALPHA;
		pubFrames++;
		reset();
	}

	private static void reset() {
		// Also clears any open span, so a begin left unclosed at frame end is thrown away rather
		// than carried into the next frame.
		fenceNanos = swapNanos = 0L;
		submitStartNanos = presentStartNanos = 0L;
	}

	public static long lastSwapNanos() {
		return pubSwapNanos;
	}

	public static long lastFenceNanos() {
		return pubFenceNanos;
	}

	public static long lastWaitNanos() {
		return pubSwapNanos + pubFenceNanos;
	}

	public static double swapMillisAvg() {
		return emaSwapNanos / 1.0e6;
	}

	public static double fenceMillisAvg() {
		return emaFenceNanos / 1.0e6;
	}

	public static long frames() {
		return pubFrames;
	}

	/** One-line status string for diagnostics. */
	public static String summary() {
		// Reports only whether a frame was ever published; it keeps showing the last averages
		// after the knob is turned off.
		if (!active) return "present timer: inactive";
		return String.format("present timer: swap %.2f ms · fence %.2f ms", swapMillisAvg(), fenceMillisAvg());
	}
}
