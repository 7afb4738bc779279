package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioClient;

import net.minecraft.client.Minecraft;

public final class ShadowGovernor {
	private ShadowGovernor() {
	}
	/**
	 * Rung 0 is full distance. Each step down trims the cull distance by 15 percentage points, to
	 * at least 55%.
	 */
	private static final float[] LADDER = { 1.0f, 0.85f, 0.70f, 0.55f };
	/**
	 * The average reacts with a time constant of about 30 frames.
	 */
	private static final double EMA_ALPHA = 1.0 / 30;
	private static final double DEADBAND_OVER = 1.1;
	private static final double DEADBAND_UNDER = 0.8;
	private static final int COOLDOWN_FRAMES = 30;       // frames between regular steps down
	private static final long RECOVER_NANOS = 10_000_000_000L;  // sustained headroom latch
	private static final double PANIC_FACTOR = 2.0;
	private static final int PANIC_FRAMES = 8;
	private static final long TARGET_REFRESH_NANOS = 1_000_000_000L;
	private static final int UNLIMITED_FPS = 260;

	/** Read lock-free by the shadow culls' render threads. */
	private static volatile float cullScale = 1.0f;

	private static int rung;
	private static double emaFrameNanos;
	/**
	 * MAX_VALUE means no step yet, so the first regular step skips the cooldown. The guard below
	 * keeps the counter from overflowing.
	 */
	private static int framesSinceStep = Integer.MAX_VALUE;
	private static long headroomSinceNanos = -1L;
	private static int panicStreak;
	private static long targetReadNanos;
	private static double budgetNanos;

	/** Called once per committed frame, render thread. */
	public static void noteFrame(long dtNanos) {
		if (!PerfTweaks.shadowGovernor()) {
			if (rung != 0) {
				reset();
			}
			return;
		}
		long now = System.nanoTime();
		if (now - targetReadNanos > TARGET_REFRESH_NANOS) {
			targetReadNanos = now;
			budgetNanos = readBudgetNanos();
		}
		if (budgetNanos <= 0.0) {
			if (rung != 0) {
				reset(); // no budget — return to full scale at once
			}
			return;
		}
		emaFrameNanos = emaFrameNanos <= 0.0
				? dtNanos
				: emaFrameNanos + (dtNanos - emaFrameNanos) * EMA_ALPHA;
		if (framesSinceStep != Integer.MAX_VALUE) {
			framesSinceStep++;
		}
		// Panic: a streak of spiking frames steps down regardless of cooldown.
		if (dtNanos > budgetNanos * PANIC_FACTOR) {
			if (++panicStreak >= PANIC_FRAMES && rung < LADDER.length - 1) {
				step(rung + 1);
				panicStreak = 0; // a further step needs a new streak
			}
		} else {
			panicStreak = 0;
		}

		// Deadband: the cache steps down when the average exceeds 110% of budget and recovers when
		// it falls below 80%. Between those limits nothing changes and the headroom timer resets.
		if (emaFrameNanos > budgetNanos * DEADBAND_OVER) {
			headroomSinceNanos = -1L;
			if (rung < LADDER.length - 1 && framesSinceStep >= COOLDOWN_FRAMES) {
				step(rung + 1);
			}
		} else if (emaFrameNanos < budgetNanos * DEADBAND_UNDER) {
			if (headroomSinceNanos < 0) {
				headroomSinceNanos = now;
			} else if (rung > 0 && now - headroomSinceNanos >= RECOVER_NANOS) {
				step(rung - 1);
				headroomSinceNanos = now; // the next rung re-earns its headroom
			}
		} else {
			headroomSinceNanos = -1L;
		}
	}

	/** Scales a shadow cull distance by the current cull scale. */
	public static double scaleDistance(double distance) {
		return distance * cullScale;
	}

	public static float cullScale() {
		return cullScale;
	}

	private static void step(int newRung) {
		rung = newRung;
		cullScale = LADDER[newRung];
		framesSinceStep = 0;
		// The values are rounded to 0.1 ms. For example, 18,349,000 ns is logged as 18.3.
		DorlavioClient.LOGGER.info("Shadow governor: cull scale {} (frame avg {} ms, budget {} ms)",
				cullScale,
				Math.round(emaFrameNanos / 100_000.0) / 10.0,
				Math.round(budgetNanos / 100_000.0) / 10.0);
	}

	private static void reset() {
		rung = 0;
		cullScale = 1.0f;
		emaFrameNanos = 0.0;
		framesSinceStep = Integer.MAX_VALUE;
		headroomSinceNanos = -1L;
		panicStreak = 0;
	}

	private static double readBudgetNanos() {
		// Explicit target > adaptive budget > FPS limit > uncapped (disarmed).
		int explicit = PerfTweaks.shadowGovernorTargetFps();
		if (explicit > 0) {
			return 1.0e9 / explicit;
		}
		if (PerfTweaks.dorlavioAdaptive()) {
			double adaptive = DorlavioAdaptive.budgetNanos();
			if (adaptive > 0.0) {
				return adaptive;
			}
		}
		int cap;
		try {
			cap = Minecraft.getInstance().options.framerateLimit().get();
			// A limit of 260 or more is treated as uncapped, which leaves the governor disarmed.
			if (cap <= 0 || cap >= UNLIMITED_FPS) {
				return 0.0;
			}
		} catch (Throwable t) {
			return 0.0; // options not ready — stay disarmed, retry at next refresh
		}
		return 1.0e9 / cap;
	}
}
