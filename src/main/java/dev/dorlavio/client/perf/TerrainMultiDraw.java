package dev.dorlavio.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.dorlavio.client.DorlavioClient;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryUtil;

/**
 * H2 — collapses the terrain pass's per-draw calls into one {@code multiDrawIndexed} call per
 * draw group per frame, with each drawn section's per-draw values (origin and visibility)
 * delivered through a per-group section table buffer.
 * <p>
 * {@link #beginFrame} arms collection, {@link #noteDraw} appends each chunk draw,
 * {@link #endFrame} uploads the section tables and fills the flat draw arrays once, and
 * {@link #submitGroup} issues a single multi-draw for every eligible group. The translucent
 * layer is counted but never collected.
 */
public final class TerrainMultiDraw {

	/** Bytes per section-table entry: four 32-bit values per draw. */
	public static final int TEXEL_BYTES = 16;

	/** Usage flags the section tables are created with. */
	private static final int TABLE_USAGE = 264;

	/** Smallest table and staging size allocated. */
	private static final int MIN_TABLE_BYTES = 4096;

	/** Smallest flat draw-argument arrays allocated. */
	private static final int MIN_DRAW_CAPACITY = 1024;

	/** Hard ceiling on distinct draw groups per frame. */
	private static final int MAX_GROUPS = 256;

	/** 0 = not yet probed, 1 = usable, -1 = unusable. */
	private static int capability;

	/**
	 * Why the pass is (or will be) off. Cleared by a successful probe; surfaced through
	 * {@link #unavailableReason()}.
	 */
	private static volatile String capabilityReason = "not probed";

	/** Set once the pass has disabled itself for the rest of the session. */
	private static volatile boolean broken;

	// -- Pass-thread collection state (mutated only on the render thread). --

	/** Reused groups; only the first {@link #groupCount} are live this frame. */
	private static Group[] pool = new Group[8];
	private static int groupCount;

	/** Hot-entry index for {@link #find} — consecutive draws usually share a group. */
	private static int lastHit = -1;

	private static boolean collecting;

	/** True after a successful {@link #endFrame} until the next {@link #beginFrame}. */
	private static boolean ready;

	/** Flat draw-argument arrays every group's draws are copied into — sliced per multi-draw. */
	private static PointerBuffer firstIndexOffsets;
	private static IntBuffer indexCounts;
	private static IntBuffer vertexOffsets;
	private static int drawCapacity;

	/** Scratch for one group's section texels. */
	private static ByteBuffer staging;
	private static int stagingBytes;

	// -- Per-frame accumulation (pass thread only). --

	private static int multiDrawCalls;
	private static int drawsCollapsed;
	private static long indicesSubmitted;
	private static long indicesNoted;
	private static int drawsNoted;
	private static int groupsEligible;
	private static int groupsFellBack;
	private static int drawsFellBack;
	private static String fallbackReason;

	/** True between a {@link #beginFrame} that collected and the {@link #publish} that must read it. */
	private static boolean framePending;

	// -- Published snapshot (volatile; read from other threads). --

	private static volatile int pubMultiDrawCalls;
	private static volatile int pubDrawsCollapsed;
	private static volatile long pubIndicesSubmitted;
	private static volatile long pubIndicesNoted;
	private static volatile int pubDrawsNoted;
	private static volatile int pubGroupsEligible;
	private static volatile int pubGroupsFellBack;
	private static volatile int pubDrawsFellBack;
	private static volatile String pubFallbackReason;
	private static volatile long pubFrames;

	/** True once any frame actually submitted a multi-draw, for {@link #summary()}. */
	private static volatile boolean armed;

	// -- Benchmark window accumulation (pass thread; reset via resetWindow). --

	private static int windowFrames;
	private static long windowMultiDrawCalls;
	private static long windowDrawsCollapsed;
	private static long windowIndicesSubmitted;
	private static long windowIndicesNoted;
	private static long windowDrawsFellBack;
	private static int frameTableCreates;
	private static long frameUploadNanos;
	private static volatile int pubFrameTableCreates;
	private static long windowTableCreates;
	private static long windowTableCreateNanos;
	private static long windowTableCreateMaxNanos;
	private static long windowScratchGrows;
	private static long windowUploadNanos;
	private static long windowUploadMaxNanos;
	private static long windowTableBytesMax;

	private TerrainMultiDraw() {
	}

	/**
	 * Whether the pass may run at all.
	 * <p>
	 * The switch is read live; capability is probed once, the first time anything asks.
	 *
	 * @return {@code true} if collection should run
	 */
	public static boolean enabled() {
		if (broken || !PerfTweaks.terrainMultiDraw()) {
			return false;
		}
		// A probe that finds no device leaves capability at 0, so it runs again on every call
		// until a device exists.
		if (capability == 0) {
			probe();
		}
		return capability == 1;
	}

	/**
	 * The human-readable reason the pass is unavailable, or {@code null} while it is available.
	 *
	 * @return why the pass is off
	 */
	public static String unavailableReason() {
		if (broken) {
			return capabilityReason;
		}
		if (!PerfTweaks.terrainMultiDraw()) {
			return "switch off (perf.terrainMultiDraw)";
		}
		if (capability == 0) {
			return "not probed yet (no frame drawn)";
		}
		return capability == 1 ? null : capabilityReason;
	}

	/**
	 * Whether a multi-draw has been submitted and the pass is still enabled.
	 *
	 * @return {@code true} if the pass is armed and enabled
	 */
	public static boolean engaged() {
		return armed && enabled();
	}

	/**
	 * Decide capability from the pipelines holder and the device. Without a device the probe is
	 * left pending so it runs again on the next ask.
	 */
	private static void probe() {
		try {
			// The device check is the only thing that turns the pass on. Any other result here,
			// once a device exists, is final for the session.
			if (DorlavioTerrainPipelines.deviceReady()) {
				capability = 1;
				capabilityReason = null;
				return;
			}
			// No device yet: stay unprobed and try again later.
			if (RenderSystem.tryGetDevice() == null) {
				capabilityReason = "no GPU device yet";
				return;
			}
			capability = -1;
			capabilityReason = "device lacks multiDrawDirectSeparate or shaderDrawParameters "
					+ "(Vulkan hard-codes the former false; the latter is GL_ARB_shader_draw_parameters, "
					+ "and without gl_DrawIDARB there is no section table)";
		} catch (Throwable t) {
			capability = -1;
			capabilityReason = "device probe failed: " + t;
		}
	}

	/**
	 * Disable the pass after a setup failure outside this class.
	 *
	 * @param t the setup failure
	 */
	public static void noteSubmitFailure(Throwable t) {
		disable("multi-draw setup failed: " + t, t);
	}

	private static void disable(String reason) {
		disable(reason, null);
	}

	private static void disable(String reason, Throwable cause) {
		// Only the first reason is kept and logged. Later calls still clear the state and release
		// buffers again.
		if (!broken) {
			broken = true;
			capabilityReason = reason;
			if (cause != null) {
				DorlavioClient.LOGGER.warn("Dorlavio terrain multi-draw disabled: {}", reason, cause);
			} else {
				DorlavioClient.LOGGER.warn("Dorlavio terrain multi-draw disabled: {}", reason);
			}
		}
		// Cleared before release(), so that even if release throws, no further draws are collected
		// or submitted.
		collecting = false;
		ready = false;
		// Errors during cleanup are swallowed so that disabling never throws into the render loop.
		try {
			release();
		} catch (Throwable ignored) {
		}
	}

	/** Free every GPU and native buffer the pass holds. Render-thread only. */
	private static void release() {
		for (int i = 0; i < pool.length; i++) {
			Group group = pool[i];
			if (group != null) {
				// Every pooled group's table is closed, not just the live ones, because groups
				// past groupCount may still hold tables.
				group.closeTable();
			}
		}
		groupCount = 0;
		lastHit = -1;
		if (firstIndexOffsets != null) {
			MemoryUtil.memFree(firstIndexOffsets);
			firstIndexOffsets = null;
		}
		if (indexCounts != null) {
			MemoryUtil.memFree(indexCounts);
			indexCounts = null;
		}
		if (vertexOffsets != null) {
			MemoryUtil.memFree(vertexOffsets);
			vertexOffsets = null;
		}
		if (staging != null) {
			MemoryUtil.memFree(staging);
			staging = null;
		}
		drawCapacity = 0;
		stagingBytes = 0;
	}

	/**
	 * Arm the pass for a frame.
	 * <p>
	 * Publishes the frame that just ended first, then resets the per-frame state.
	 *
	 * @return {@code true} if this frame should append draws to the pool
	 */
	public static boolean beginFrame() {
		// Publish must run before the counters below are reset, or the finished frame's statistics
		// would be lost.
		publish();

		multiDrawCalls = 0;
		drawsCollapsed = 0;
		indicesSubmitted = 0L;
		indicesNoted = 0L;
		drawsNoted = 0;
		groupsEligible = 0;
		groupsFellBack = 0;
		drawsFellBack = 0;
		fallbackReason = null;

		groupCount = 0;
		lastHit = -1;
		ready = false;
		frameTableCreates = 0;
		frameUploadNanos = 0L;
		collecting = enabled();
		// Only a frame that collected adds to the window totals. Frames with the pass off still
		// publish their zeroed counters.
		framePending = collecting;
		return collecting;
	}

	/**
	 * Append one chunk draw to the pool. Pass thread.
	 *
	 * @param layer             render layer index; layer 2 is counted but not collected
	 * @param groupKey          the group's section-table key
	 * @param customIndexBuffer whether the draw supplied its own index buffer — such a group
	 *                          falls back to the vanilla path
	 * @param firstIndex        the draw's first index
	 * @param indexTypeBytes    bytes per index
	 * @param indexCount        the draw's index count
	 * @param baseVertex        the draw's base vertex
	 * @param originX           the section origin X
	 * @param originY           the section origin Y
	 * @param originZ           the section origin Z
	 * @param visibility        the section visibility, as a float
	 */
	public static void noteDraw(int layer, int groupKey, boolean customIndexBuffer,
			int firstIndex, int indexTypeBytes, int indexCount, int baseVertex,
			int originX, int originY, int originZ, float visibility) {
		if (!collecting) {
			return;
		}
		try {
			// Counted before the layer and group checks, so indicesNoted includes translucent and
			// fallback draws.
			drawsNoted++;
			indicesNoted += indexCount;

			if (layer == 2) {
				return; // Translucent layer: counted above, never collected.
			}
			Group group = bucket(layer, groupKey);
			if (group == null) {
				return; // Group limit tripped — collecting already stopped.
			}
			if (customIndexBuffer) {
				group.sawCustomIndexBuffer = true;
			}
			// The first index becomes a byte offset in long arithmetic. For example, 1,000,000,000
			// indices of 4 bytes gives 4,000,000,000, which would overflow an int.
			group.append(firstIndex * (long) indexTypeBytes, indexCount, baseVertex,
					originX, originY, originZ, Float.floatToRawIntBits(visibility));
		} catch (Throwable t) {
			disable("collection failed: " + t, t);
		}
	}

	/**
	 * Finish collection: mark eligible groups, fill the flat draw arrays and upload each eligible
	 * group's section table.
	 *
	 * @return {@code true} if the frame may issue multi-draws
	 */
	public static boolean endFrame() {
		if (!collecting) {
			return false;
		}
		long uploadStart = System.nanoTime();
		try {
			int total = 0;
			int eligible = 0;
			for (int i = 0; i < groupCount; i++) {
				Group group = pool[i];
				if (group.count == 0) {
					group.eligible = false;
					continue;
				}
				// A group that supplied its own index buffer cannot be drawn from the shared one.
				if (group.sawCustomIndexBuffer) {
					group.eligible = false;
					groupsFellBack++;
					drawsFellBack += group.count;
					fallbackReason = "group carries a custom index buffer; H2 has the shared sequential buffer bound";
					continue;
				}
				group.eligible = true;
				// Regions are packed in pool order, so eligible groups of 3 and 5 draws start at 0
				// and 3. Groups with no draws, or that fell back, take up no slots.
				group.flatStart = total;
				total += group.count;
				eligible++;
			}
			groupsEligible = eligible;
			// Nothing eligible means ready stays false, so canSubmit and submitGroup refuse every
			// group this frame.
			if (total == 0) {
				ready = false;
				return false;
			}

			ensureDrawCapacity(total);
			firstIndexOffsets.clear();
			indexCounts.clear();
			vertexOffsets.clear();

			GpuDevice device = RenderSystem.getDevice();
			CommandEncoder encoder = device.createCommandEncoder();
			for (int i = 0; i < groupCount; i++) {
				Group group = pool[i];
				if (!group.eligible) {
					continue;
				}
				int start = group.flatStart;
				int count = group.count;
				for (int j = 0; j < count; j++) {
					// Absolute puts write each group into its own region at flatStart, so the
					// order groups are written in does not matter. submitGroup later slices by
					// position and limit alone.
					firstIndexOffsets.put(start + j, group.firstIndexOffsets[j]);
					indexCounts.put(start + j, group.indexCounts[j]);
					vertexOffsets.put(start + j, group.vertexOffsets[j]);
				}

				// Each draw takes one 16-byte entry, so a group of 300 draws uploads 4800 bytes.
				int bytes = count * TEXEL_BYTES;
				ensureStaging(bytes);
				staging.clear();
				// Raw int bits, so the visibility float's bit pattern passes through unchanged.
				for (int j = 0, n = count * 4; j < n; j++) {
					staging.putInt(group.texels[j]);
				}
				// flip() sets the limit to the bytes just written, so only this group's entries
				// are uploaded even when staging is larger.
				staging.flip();

				group.ensureTable(device, bytes);
				// Every eligible group gets its own table, while staging is rewritten for the next
				// group right after this write.
				encoder.writeToBuffer(group.table.slice(), staging);
			}
			ready = true;
			return true;
		} catch (Throwable t) {
			disable("frame upload failed: " + t, t);
			return false;
		} finally {
			frameUploadNanos += System.nanoTime() - uploadStart;
		}
	}

	/**
	 * Whether the group may take the multi-draw path this frame.
	 *
	 * @param layer    render layer index
	 * @param groupKey the group's section-table key
	 * @return {@code true} if the group is eligible and has draws
	 */
	public static boolean canSubmit(int layer, int groupKey) {
		if (!ready || broken) {
			return false;
		}
		Group group = find(layer, groupKey);
		// The count check also rejects a matching group that received no draws this frame.
		return group != null && group.eligible && group.count > 0;
	}

	/**
	 * The section table to bind for this group's multi-draw.
	 *
	 * @param layer    render layer index
	 * @param groupKey the group's section-table key
	 * @return the table, or {@code null} if this group takes the vanilla path
	 */
	public static GpuBuffer sectionTable(int layer, int groupKey) {
		if (!ready || broken) {
			return null;
		}
		Group group = find(layer, groupKey);
		if (group == null || !group.eligible || group.table == null) {
			return null;
		}
		return group.table;
	}

	/**
	 * Submit one group as a single {@code multiDrawIndexed}, with the flat draw arrays sliced to
	 * exactly this group's draws.
	 *
	 * @param pass     the open render pass
	 * @param layer    render layer index
	 * @param groupKey the group's section-table key
	 * @return {@code true} if a multi-draw was issued
	 */
	public static boolean submitGroup(RenderPass pass, int layer, int groupKey) {
		if (!ready || broken || pass == null) {
			return false;
		}
		Group group = find(layer, groupKey);
		if (group == null || !group.eligible || group.count == 0) {
			return false;
		}
		try {
			int start = group.flatStart;
			int count = group.count;
			// The flat arrays are shared by every group, so position and limit must be set on each
			// call. clear() first drops the previous group's limit, which could otherwise sit
			// below this group's start and make position() throw.
			firstIndexOffsets.clear();
			firstIndexOffsets.position(start);
			firstIndexOffsets.limit(start + count);
			indexCounts.clear();
			indexCounts.position(start);
			indexCounts.limit(start + count);
			vertexOffsets.clear();
			vertexOffsets.position(start);
			vertexOffsets.limit(start + count);

			// Runs inside the try, so any failure here disables the pass for the session. The
			// counters below only advance once the call has returned normally.
			pass.multiDrawIndexed(firstIndexOffsets, indexCounts, vertexOffsets, count);

			armed = true;
			multiDrawCalls++;
			drawsCollapsed += count;
			indicesSubmitted += group.indexSum;
			return true;
		} catch (Throwable t) {
			disable("multi-draw submission failed: " + t, t);
			return false;
		}
	}

	private static Group bucket(int layer, int groupKey) {
		Group hit = find(layer, groupKey);
		if (hit != null) {
			return hit;
		}
		// Reaching the cap stops collecting for the rest of the frame and clears ready. Groups
		// already collected still go through endFrame.
		if (groupCount >= MAX_GROUPS) {
			// Too many groups: stop collecting for the rest of the frame.
			collecting = false;
			ready = false;
			fallbackReason = "more than " + MAX_GROUPS + " draw groups in one frame";
			return null;
		}
		// The pool doubles from 8 but never passes MAX_GROUPS slots, because the check above runs
		// first.
		if (groupCount == pool.length) {
			Group[] grown = new Group[pool.length * 2];
			System.arraycopy(pool, 0, grown, 0, pool.length);
			pool = grown;
		}
		// Group objects and their arrays are reused from frame to frame, so reset() only clears
		// counts and flags. Stale array contents past count are never read.
		Group group = pool[groupCount];
		if (group == null) {
			group = new Group();
			pool[groupCount] = group;
		}
		group.reset(layer, groupKey);
		lastHit = groupCount;
		groupCount++;
		return group;
	}

	private static Group find(int layer, int groupKey) {
		int last = lastHit;
		// lastHit can point past groupCount after a reset, so it is bounds-checked before the
		// linear scan.
		if (last >= 0 && last < groupCount) {
			Group group = pool[last];
			if (group.layer == layer && group.groupKey == groupKey) {
				return group;
			}
		}
		for (int i = 0; i < groupCount; i++) {
			Group group = pool[i];
			if (group.layer == layer && group.groupKey == groupKey) {
				lastHit = i;
				return group;
			}
		}
		return null;
	}

	private static void ensureDrawCapacity(int draws) {
		if (drawCapacity >= draws && firstIndexOffsets != null) {
			return;
		}
		// Capacity always restarts from 1024 and doubles, so 1500 draws get 2048 slots. The old
		// contents are freed rather than copied, which is only harmless because endFrame refills
		// every slot after this call.
		int capacity = MIN_DRAW_CAPACITY;
		while (capacity < draws) {
			capacity <<= 1;
		}
		if (firstIndexOffsets != null) {
			MemoryUtil.memFree(firstIndexOffsets);
		}
		if (indexCounts != null) {
			MemoryUtil.memFree(indexCounts);
		}
		if (vertexOffsets != null) {
			MemoryUtil.memFree(vertexOffsets);
		}
		firstIndexOffsets = MemoryUtil.memAllocPointer(capacity);
		indexCounts = MemoryUtil.memAllocInt(capacity);
		vertexOffsets = MemoryUtil.memAllocInt(capacity);
		drawCapacity = capacity;
		windowScratchGrows++;
	}

	private static void ensureStaging(int bytes) {
		if (stagingBytes >= bytes && staging != null) {
			return;
		}
		// Doubling starts from the larger of the floor and the old size, so staging only ever
		// grows. A 70,000-byte group on a fresh buffer gives 4096, 8192, up to 131072.
		int capacity = Math.max(MIN_TABLE_BYTES, stagingBytes);
		while (capacity < bytes) {
			capacity <<= 1;
		}
		if (staging != null) {
			MemoryUtil.memFree(staging);
		}
		staging = MemoryUtil.memAlloc(capacity);
		stagingBytes = capacity;
		windowScratchGrows++;
	}

	/** Publish the frame {@link #beginFrame} is about to reset, then accumulate its window. */
	private static void publish() {
		boolean collected = framePending;
		framePending = false;

		pubMultiDrawCalls = multiDrawCalls;
		pubDrawsCollapsed = drawsCollapsed;
		pubIndicesSubmitted = indicesSubmitted;
		pubIndicesNoted = indicesNoted;
		pubDrawsNoted = drawsNoted;
		pubGroupsEligible = groupsEligible;
		pubGroupsFellBack = groupsFellBack;
		pubDrawsFellBack = drawsFellBack;
		pubFallbackReason = fallbackReason;

		if (!collected) {
			return;
		}
		pubFrames++;
		windowFrames++;
		windowMultiDrawCalls += multiDrawCalls;
		windowDrawsCollapsed += drawsCollapsed;
		windowIndicesSubmitted += indicesSubmitted;
		windowIndicesNoted += indicesNoted;
		windowDrawsFellBack += drawsFellBack;
		pubFrameTableCreates = frameTableCreates;
		windowUploadNanos += frameUploadNanos;
		if (frameUploadNanos > windowUploadMaxNanos) {
			windowUploadMaxNanos = frameUploadNanos;
		}
		// Table bytes are summed over this frame's live groups only. Tables held by pooled groups
		// beyond groupCount are not counted.
		long tableBytes = 0L;
		for (int i = 0; i < groupCount; i++) {
			tableBytes += pool[i].tableBytes;
		}
		if (tableBytes > windowTableBytesMax) {
			windowTableBytesMax = tableBytes;
		}
	}

	// --- Accessors. ----------------------------------------------------------------------------

	/** @return multi-draw calls issued last completed frame */
	public static int multiDrawCalls() {
		return pubMultiDrawCalls;
	}

	/** @return draws folded into those multi-draws last frame */
	public static int drawsCollapsed() {
		return pubDrawsCollapsed;
	}

	/** @return index elements actually submitted last frame */
	public static long indicesSubmitted() {
		return pubIndicesSubmitted;
	}

	/**
	 * Index elements of every draw noted last frame, multi-drawn or not — including groups that
	 * fell back and the translucent layer.
	 *
	 * @return noted index elements last frame
	 */
	public static long indicesNoted() {
		return pubIndicesNoted;
	}

	/** @return draws noted last frame, collapsed or not */
	public static int drawsNoted() {
		return pubDrawsNoted;
	}

	/** @return groups eligible for multi-draw last frame */
	public static int groupsEligible() {
		return pubGroupsEligible;
	}

	/** @return groups collected but routed to the vanilla path */
	public static int groupsFellBack() {
		return pubGroupsFellBack;
	}

	/** @return draws in those groups */
	public static int drawsFellBack() {
		return pubDrawsFellBack;
	}

	/** @return why fallback happened last frame, or {@code null} */
	public static String fallbackReason() {
		return pubFallbackReason;
	}

	/** @return lifetime frames that collected draws */
	public static long frames() {
		return pubFrames;
	}

	// --- Benchmark window. ---------------------------------------------------------------------

	/** @return frames since the last {@link #resetWindow()} */
	public static int windowFrames() {
		return windowFrames;
	}

	/** @return multi-draw calls issued this window */
	public static long windowMultiDrawCalls() {
		return windowMultiDrawCalls;
	}

	/** @return draws collapsed this window */
	public static long windowDrawsCollapsed() {
		return windowDrawsCollapsed;
	}

	/** @return index elements submitted this window */
	public static long windowIndicesSubmitted() {
		return windowIndicesSubmitted;
	}

	/** @return index elements noted this window */
	public static long windowIndicesNoted() {
		return windowIndicesNoted;
	}

	/** @return draws that took the vanilla path this window */
	public static long windowDrawsFellBack() {
		return windowDrawsFellBack;
	}

	/** @return table (re)creations in the frame most recently published */
	public static int frameTableCreates() {
		return pubFrameTableCreates;
	}

	/** @return table (re)creations this window */
	public static long windowTableCreates() {
		return windowTableCreates;
	}

	/** @return nanoseconds spent recreating tables this window */
	public static long windowTableCreateNanos() {
		return windowTableCreateNanos;
	}

	/** @return the costliest single table recreation this window, nanoseconds */
	public static long windowTableCreateMaxNanos() {
		return windowTableCreateMaxNanos;
	}

	/** @return scratch-buffer reallocations this window */
	public static long windowScratchGrows() {
		return windowScratchGrows;
	}

	/** @return nanoseconds spent in frame uploads this window (CPU only) */
	public static long windowUploadNanos() {
		return windowUploadNanos;
	}

	/** @return the single most expensive frame upload this window, nanoseconds */
	public static long windowUploadMaxNanos() {
		return windowUploadMaxNanos;
	}

	/** @return the largest single frame's held table bytes this window */
	public static long windowTableBytesMax() {
		return windowTableBytesMax;
	}

	/** Reset the benchmark window. */
	public static void resetWindow() {
		windowFrames = 0;
		windowMultiDrawCalls = 0L;
		windowDrawsCollapsed = 0L;
		windowIndicesSubmitted = 0L;
		windowIndicesNoted = 0L;
		windowDrawsFellBack = 0L;
		windowTableCreates = 0L;
		windowTableCreateNanos = 0L;
		windowTableCreateMaxNanos = 0L;
		windowScratchGrows = 0L;
		windowUploadNanos = 0L;
		windowUploadMaxNanos = 0L;
		windowTableBytesMax = 0L;
	}

	/**
	 * One status line.
	 *
	 * @return last frame's work or the reason there is none
	 */
	public static String summary() {
		if (!armed) {
			String reason = unavailableReason();
			return "terrain multidraw: inactive" + (reason == null ? "" : " (" + reason + ")");
		}
		return String.format(
				"terrain multidraw: %d calls / %d draws collapsed \u00b7 %d groups \u00b7 indices %d of %d \u00b7 fallback %d groups / %d draws%s",
				pubMultiDrawCalls, pubDrawsCollapsed, pubGroupsEligible,
				pubIndicesSubmitted, pubIndicesNoted,
				pubGroupsFellBack, pubDrawsFellBack,
				pubFallbackReason == null ? "" : " (" + pubFallbackReason + ")");
	}

	/**
	 * One layer/group key's collected draws — the unit a multi-draw is issued from — held in
	 * parallel primitive arrays.
	 */
	private static final class Group {
		private static final int INITIAL = 64;

		int layer = -1;
		int groupKey;
		int count;

		boolean sawCustomIndexBuffer;
		boolean eligible;

		/** Offset of this group's region in the frame's flat draw arrays. */
		int flatStart;

		long indexSum;

		/** Per-draw byte offset of the first index. */
		long[] firstIndexOffsets = new long[INITIAL];
		int[] indexCounts = new int[INITIAL];
		int[] vertexOffsets = new int[INITIAL];

		/** {@code [ox, oy, oz, visibilityBits]} per draw — one table entry each. */
		int[] texels = new int[INITIAL * 4];

		GpuBuffer table;
		int tableBytes;

		void reset(int layer, int groupKey) {
			this.layer = layer;
			this.groupKey = groupKey;
			this.count = 0;
			this.sawCustomIndexBuffer = false;
			this.eligible = false;
			this.flatStart = 0;
			this.indexSum = 0L;
		}

		void append(long firstIndexByteOffset, int indexCount, int baseVertex,
				int originX, int originY, int originZ, int visibilityBits) {
			if (count == indexCounts.length) {
				grow();
			}
			firstIndexOffsets[count] = firstIndexByteOffset;
			indexCounts[count] = indexCount;
			vertexOffsets[count] = baseVertex;

			int t = count << 2;
			texels[t] = originX;
			texels[t + 1] = originY;
			texels[t + 2] = originZ;
			texels[t + 3] = visibilityBits;

			indexSum += indexCount;
			count++;
		}

		/**
		 * All four arrays grow together so they stay parallel, with texels kept at four ints per
		 * draw. Only the first count entries are copied.
		 */
		private void grow() {
			int next = indexCounts.length * 2;
			long[] offsets = new long[next];
			System.arraycopy(firstIndexOffsets, 0, offsets, 0, count);
			firstIndexOffsets = offsets;

			int[] counts = new int[next];
			System.arraycopy(indexCounts, 0, counts, 0, count);
			indexCounts = counts;

			int[] vertices = new int[next];
			System.arraycopy(vertexOffsets, 0, vertices, 0, count);
			vertexOffsets = vertices;

			int[] grownTexels = new int[next << 2];
			System.arraycopy(texels, 0, grownTexels, 0, count << 2);
			texels = grownTexels;
		}

		/**
		 * Ensure the table holds {@code bytes}, recreating it when it is missing, closed or too
		 * small. Render-thread only.
		 */
		void ensureTable(GpuDevice device, int bytes) {
			if (table != null && tableBytes >= bytes && !table.isClosed()) {
				return;
			}
			// Grow from the larger of the floor and the current size, doubling until the request
			// fits. A 5000-byte request with no table gives 4096, then 8192. Because closeTable
			// zeroes tableBytes, a closed table restarts from the 4096 floor.
			int capacity = Math.max(MIN_TABLE_BYTES, tableBytes);
			while (capacity < bytes) {
				capacity <<= 1;
			}
			long start = System.nanoTime();
			// Close before creating, so the group never holds two tables at once. If createBuffer
			// then throws, table stays null and the caller's catch disables the pass.
			closeTable();
			final int layerId = layer;
			table = device.createBuffer(() -> "Dorlavio section table (layer " + layerId + ")",
					TABLE_USAGE, capacity);
			tableBytes = capacity;
			long spent = System.nanoTime() - start;
			frameTableCreates++;
			windowTableCreates++;
			windowTableCreateNanos += spent;
			if (spent > windowTableCreateMaxNanos) {
				windowTableCreateMaxNanos = spent;
			}
		}

		void closeTable() {
			GpuBuffer old = table;
			table = null;
			tableBytes = 0;
			// Once table and tableBytes are cleared, a failed close cannot leave a stale reference
			// behind.
			if (old != null && !old.isClosed()) {
				try {
					old.close();
				} catch (Throwable ignored) {
				}
			}
		}
	}
}
