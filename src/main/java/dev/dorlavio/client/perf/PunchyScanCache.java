package dev.dorlavio.client.perf;

/**
 * Caches a boolean scan result until {@link #invalidate()} bumps the generation.
 */
public final class PunchyScanCache {
	private static volatile int generation;
	/**
	 * Starting at -1 against a generation of 0 makes the first cached() read return null.
	 */
	private static volatile int cachedGeneration = -1;
	private static volatile boolean cachedValue;

	private PunchyScanCache() {
	}

	/** The cached scan result, or null when a rescan is owed. */
	public static Boolean cached() {
		return cachedGeneration == generation ? cachedValue : null;
	}

	/**
	 * A store that races with invalidate() may record the already-bumped generation and so outlive
	 * that flush.
	 */
	public static void store(final boolean value) {
		cachedValue = value;
		cachedGeneration = generation;
	}

	/** Flush the cache: the next {@link #cached()} read comes back owed a rescan. */
	public static void invalidate() {
		// Not atomic; two racing invalidations may bump the counter only once, but either one
		// still marks the cache stale.
		generation++;
	}
}
