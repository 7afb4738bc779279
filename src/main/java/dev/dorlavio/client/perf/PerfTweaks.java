package dev.dorlavio.client.perf;

import dev.dorlavio.client.features.FeaturesConfig;

/**
 * The perf-tweak knobs Dorlavio owns, read from the {@code perf} section of the features config.
 * The tick hook refreshes the cached values at most every two seconds; hot-path consumers read
 * the volatile fields and never touch disk.
 */
public final class PerfTweaks {
	private static final long REFRESH_NANOS = 2_000_000_000L;

	private static volatile long lastRead;

	private static volatile boolean punchyScanCache = true;
	private static volatile boolean sodiumEntityFastPath = true;
	private static volatile boolean irisPipelineRetain = true;
	private static volatile boolean packetBudget = true;
	private static volatile boolean shadowRzFix = false;
	private static volatile boolean skinLayersCosmeticOptOut = true;
	private static volatile boolean emfCubeFastPath = true;
	/** The standing user choice — only written from the config. */
	private static volatile boolean configShadowGovernor = false;
	/** What consumers read: the standing choice OR the adaptive override (recomputed per refresh). */
	private static volatile boolean shadowGovernor = false;
	private static volatile int shadowGovernorTargetFps = 0;
	/** Gate for the adaptive governor, which may force the shadow toggles on (see composeAdaptiveOverrides). */
	private static volatile boolean dorlavioAdaptive = false;
	private static volatile int adaptiveTargetFps = 0;

	private static volatile boolean shadowExtractFilter = true;
	private static volatile boolean guiItemResolveCache = true;
	private static volatile boolean guiStrataFastPath = true;
	private static volatile boolean terrainSpike = true;
	/** Gates the per-frame submit/present timing in {@link PresentTimer}. */
	private static volatile boolean presentTimer = true;
	private static volatile boolean renderStatePool = false;
	/**
	 * Standing user choice for shadowAnimSkip; consumers read the composed shadowAnimSkip field
	 * instead.
	 */
	private static volatile boolean configShadowAnimSkip = false;
	private static volatile boolean shadowAnimSkip = false;
	private static volatile boolean renderScale = false;
	private static volatile boolean chunkCloneCache = false;
	private static volatile boolean cullTreeSlack = false;
	private static volatile boolean chunkSubmitBudget = false;
	private static volatile boolean chunkRebuildDedup = false;
	private static volatile boolean chunkEventBudget = false;
	private static volatile boolean dorlavioEntityCull = false;
	/** Multi-draw terrain path (see {@link DorlavioTerrainShaderPatch}). */
	private static volatile boolean terrainMultiDraw = true;
	private static volatile boolean joinInstantClose = true;
	private static volatile boolean joinSpawnSlim = true;
	private static volatile boolean joinMeshBurst = true;
	/** Dorlavio's own HUD compositor. */
	private static volatile boolean hudCompositor = true;
	/**
	 * The HUD compositor's present rate in Hz: non-positive values read as 0, others are clamped
	 * to 20–240. Default 60.
	 */
	private static volatile int hudCompositorHz = 60;

	private PerfTweaks() {}

	public static boolean hudCompositor() { return hudCompositor; }

	public static int hudCompositorHz() { return hudCompositorHz; }

	public static boolean punchyScanCache() { return punchyScanCache; }
	public static boolean sodiumEntityFastPath() { return sodiumEntityFastPath; }
	public static boolean irisPipelineRetain() { return irisPipelineRetain; }
	public static boolean packetBudget() { return packetBudget; }
	public static boolean skinLayersCosmeticOptOut() { return skinLayersCosmeticOptOut; }
	public static boolean emfCubeFastPath() { return emfCubeFastPath; }
	public static boolean shadowReversedZFix() { return shadowRzFix; }
	/** The effective shadow-governor toggle: the standing user choice OR the adaptive override. */
	public static boolean shadowGovernor() { return shadowGovernor; }
	public static int shadowGovernorTargetFps() { return shadowGovernorTargetFps; }
	/** True while the adaptive governor is enabled. */
	public static boolean dorlavioAdaptive() { return dorlavioAdaptive; }
	/** The target frame rate the adaptive governor aims at. */
	public static int adaptiveTargetFps() { return adaptiveTargetFps; }
	public static boolean shadowExtractFilter() { return shadowExtractFilter; }
	public static boolean guiItemResolveCache() { return guiItemResolveCache; }
	public static boolean guiStrataFastPath() { return guiStrataFastPath; }
	public static boolean terrainSpike() { return terrainSpike; }
	public static boolean terrainMultiDraw() { return terrainMultiDraw; }
	public static boolean joinInstantClose() { return joinInstantClose; }
	public static boolean joinSpawnSlim() { return joinSpawnSlim; }
	public static boolean joinMeshBurst() { return joinMeshBurst; }
	public static boolean presentTimer() { return presentTimer; }
	public static boolean renderStatePool() { return renderStatePool; }
	public static boolean shadowAnimSkip() { return shadowAnimSkip; }
	public static boolean renderScale() { return renderScale; }
	public static boolean chunkCloneCache() { return chunkCloneCache; }
	public static boolean cullTreeSlack() { return cullTreeSlack; }
	public static boolean chunkSubmitBudget() { return chunkSubmitBudget; }
	public static boolean chunkRebuildDedup() { return chunkRebuildDedup; }
	public static boolean chunkEventBudget() { return chunkEventBudget; }
	public static boolean dorlavioEntityCull() { return dorlavioEntityCull; }

	/** Periodic refresh; re-reads the config at most every two seconds. */
	public static void tick() {
		refresh();
	}

	private static void refresh() {
		final long now = System.nanoTime();
		// lastRead of 0 forces the first call to read the config at once. The subtraction stays
		// correct if nanoTime wraps.
		if (now - lastRead < REFRESH_NANOS && lastRead != 0L) return;
		// The stamp is set before the read, so a throwing config still waits the full two seconds
		// before retrying.
		lastRead = now;

		try {
			FeaturesConfig.reloadIfChanged();
			final FeaturesConfig config = FeaturesConfig.get();
			punchyScanCache = read(config, "punchyScanCache", true);
			sodiumEntityFastPath = read(config, "sodiumEntityFastPath", true);
			irisPipelineRetain = read(config, "irisPipelineRetain", true);
			packetBudget = read(config, "packetBudget", true);
			shadowRzFix = read(config, "shadowRzFix", false);
			skinLayersCosmeticOptOut = read(config, "skinLayersCosmeticOptOut", true);
			emfCubeFastPath = read(config, "emfCubeFastPath", true);
			configShadowGovernor = read(config, "shadowGovernor", false);
			shadowGovernorTargetFps = readInt(config, "shadowGovernorTargetFps", 0);
			dorlavioAdaptive = read(config, "dorlavioAdaptive", false);
			adaptiveTargetFps = readInt(config, "adaptiveTargetFps", 0);
			shadowExtractFilter = read(config, "shadowExtractFilter", true);
			guiItemResolveCache = read(config, "guiItemResolveCache", true);
			guiStrataFastPath = read(config, "guiStrataFastPath", true);
			terrainSpike = read(config, "terrainSpike", true);
			presentTimer = read(config, "presentTimer", true);
			renderStatePool = read(config, "renderStatePool", false);
			configShadowAnimSkip = read(config, "shadowAnimSkip", false);
			renderScale = read(config, "renderScale", false);
			chunkCloneCache = read(config, "chunkCloneCache", false);
			cullTreeSlack = read(config, "cullTreeSlack", false);
			chunkSubmitBudget = read(config, "chunkSubmitBudget", false);
			chunkRebuildDedup = read(config, "chunkRebuildDedup", false);
			chunkEventBudget = read(config, "chunkEventBudget", false);
			dorlavioEntityCull = read(config, "dorlavioEntityCull", false);
			terrainMultiDraw = read(config, "terrainMultiDraw", true);
			joinInstantClose = read(config, "joinInstantClose", true);
			joinSpawnSlim = read(config, "joinSpawnSlim", true);
			joinMeshBurst = read(config, "joinMeshBurst", true);
			hudCompositor = read(config, "hudCompositor", true);
			// Examples: 0 or −5 gives 0, 10 gives 20, 500 gives 240, 144 stays 144.
			final int hz = readInt(config, "hudCompositorHz", 60);
			hudCompositorHz = hz <= 0 ? 0 : Math.clamp(hz, 20, 240);
		} catch (final Throwable keepRunning) {
			// Keep the last values when the config cannot be read.
		}
		// Runs even when the read failed, so the adaptive overrides still track DorlavioAdaptive
		// state between good reads.
		composeAdaptiveOverrides();
	}

	/**
	 * Composes the effective shadow toggles from the standing user choice ({@code configShadow*})
	 * and the adaptive governor's overrides, so the user's own value is never overwritten.
	 */
	static void composeAdaptiveOverrides() {
		shadowGovernor = configShadowGovernor || dev.dorlavio.client.perf.DorlavioAdaptive.overridesShadowGovernor();
		shadowAnimSkip = configShadowAnimSkip || dev.dorlavio.client.perf.DorlavioAdaptive.overridesShadowAnimSkip();
	}

	private static boolean read(final FeaturesConfig config, final String key, final boolean fallback) {
		// Any value other than a case-insensitive "true" reads as false, even when the fallback is
		// true.
		return Boolean.parseBoolean(config.optionRaw("perf", key, Boolean.toString(fallback)));
	}

	private static int readInt(final FeaturesConfig config, final String key, final int fallback) {
		try {
			return Integer.parseInt(config.optionRaw("perf", key, Integer.toString(fallback)));
		} catch (final NumberFormatException malformed) {
			// Malformed text falls back to the default rather than to the last good value.
			return fallback;
		}
	}
}
