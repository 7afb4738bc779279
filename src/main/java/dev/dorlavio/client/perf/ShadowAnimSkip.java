package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Caches animated model poses from the main pass and replays them in the Iris shadow pass. All
 * state is static and unsynchronized, so every entry point must run on the render thread.
 */
public final class ShadowAnimSkip {
	private ShadowAnimSkip() {
	}
	private static final int FLOATS_PER_PART = 9;        // pos 3, rot 3, scale 3
	private static final int MAX_PARTS = 96;             // larger models are not stored
	private static final int CAPACITY = 4096;            // open-addressing table slots
	/**
	 * Half of CAPACITY. The load stays at or below 50%, so linear probes stay short and insert
	 * always finds a free slot.
	 */
	private static final int MAX_USED = 2048;            // ~50% max load before freezing
	/**
	 * 262144 floats hold 29127 full 96-part poses at 9 floats each. Once the arena is full, no new
	 * pose is stored until the next clear.
	 */
	private static final int ARENA_FLOATS = 262144;
	private static final int IDLE_LIMIT = 2048; // groups without shadow activity before disarming

	private static boolean broken, warned;
	private static Class<?> emfRootPart;
	private static int emfState; // 0 unresolved, 1 resolved, 2 absent
	private static MethodHandle shadowPassProbe;
	private static int probeState; // 0 unresolved, 1 resolved, 2 absent (no Iris)

	/** Render-thread only: main pass may snapshot; shadow pass may restore. */
	private static boolean inShadowPass;

	/** Set once a shadow pass has been followed by a main pass; cleared after
	 *  {@link #IDLE_LIMIT} groups without any shadow activity. */
	private static boolean armed;

	/** A shadow pass has been seen since the last non-shadow group. */
	private static boolean sawShadow;

	/** Consecutive non-shadow groups with no shadow activity in between. */
	private static int idleGroups;

	// Open-addressing store, never rehashed; on overflow we simply stop storing
	// (safe — a miss is just a normal setupAnim, only capacity would plateau).
	private static long[] keys;
	private static int[] offsets;
	private static int[] lengths;
	private static float[] arena;
	private static int arenaTop, used;

	/**
	 * Call once per render group before any entity: probes the Iris
	 * shadow-pass flag and manages the arm/disarm lifecycle.
	 */
	public static void beginGroup() {
		if (broken || !PerfTweaks.shadowAnimSkip()) {
			inShadowPass = armed = false;
			return;
		}
		try {
			boolean shadow = irisShadowPass();
			inShadowPass = shadow;
			if (shadow) {
				sawShadow = true;
				idleGroups = 0;
			} else if (sawShadow) {
				sawShadow = false;
				idleGroups = 0;
				armed = true;
				// The first main pass after a shadow pass drops the previous frame's poses, so a
				// shadow pass only replays poses from the latest main pass.
				clear();
			} else if (armed && ++idleGroups > IDLE_LIMIT) {
				armed = false;
				clear();
			}
		} catch (Throwable t) {
			disable("group probe", t);
		}
	}

	/**
	 * Envelope-only intercept of {@code Model.setupAnim(Object)}.
	 */
	public static void setupAnim(Model<Object> model, Object state) {
		if (broken || !(inShadowPass || armed) || !PerfTweaks.shadowAnimSkip()
				|| !(state instanceof EntityRenderState entityState) || isEmfModel(model)) {
			model.setupAnim(state);
			return;
		}
		// Main passes store the computed pose; shadow passes restore it
		// instead of running the animation again.
		long key;
		try {
			key = key(model, entityState);
			// A miss in the shadow pass falls through to a normal setupAnim and stores nothing.
			if (inShadowPass && restore(model, key)) {
				return; // pose restored; the expensive tree walk is skipped
			}
		} catch (Throwable t) {
			disable("pose lookup", t);
			model.setupAnim(state);
			return;
		}
		model.setupAnim(state);
		// Only main passes write. The shadow pass reads only, so its output never replaces a
		// main-pass pose.
		if (!inShadowPass) {
			try {
				store(model, key);
			} catch (Throwable t) {
				disable("pose store", t);
			}
		}
	}

	/** Render-thread: skip-warm work is live this frame. */
	public static boolean engaged() {
		return !broken && armed && PerfTweaks.shadowAnimSkip();
	}

	public static int cachedPoses() {
		return used;
	}

	/** Keyed by the model's identity hash and the entity's position. */
	private static long key(Model<Object> model, EntityRenderState state) {
		// The key mixes model identity with raw position bits. Two entities of the same model at
		// the exact same position share one entry, and -0.0 and 0.0 hash differently.
		long h = System.identityHashCode(model) * -7046029254386353131L;
		h ^= Double.doubleToRawLongBits(state.x) * 0xC2B2_AE3D_27D4_EB4FL;
		h ^= Double.doubleToRawLongBits(state.y) * 1609587929392839161L;
		h ^= Double.doubleToRawLongBits(state.z) * -8796714831421723037L;
		// This final mix spreads the high bits into the low bits, since find and insert pick the
		// slot from the low bits after folding the two 32-bit halves together.
		h ^= h >>> 29;
		h *= 0xBF58_476D_1CE4_E5B9L;
		h ^= h >>> 32;
		return h == 0 ? 1 : h; // reserve 0 as the table's empty marker
	}

	private static boolean restore(Model<Object> model, long key) {
		long[] table = keys;
		if (table == null) {
			return false;
		}
		int slot = find(table, key);
		if (slot < 0) {
			return false;
		}
		List<ModelPart> parts = model.allParts();
		int count = parts.size();
		// The part count guards against a hash collision with a different model. A collision with
		// an equal part count is not detected.
		if (count != lengths[slot]) { // part count differs: not this model's pose
			return false;
		}
		float[] pose = arena;
		int at = offsets[slot];
		for (int i = 0; i < count; i++) {
			ModelPart p = parts.get(i);
			p.x = pose[at++];
			p.y = pose[at++];
			p.z = pose[at++];
			p.xRot = pose[at++];
			p.yRot = pose[at++];
			p.zRot = pose[at++];
			p.xScale = pose[at++];
			p.yScale = pose[at++];
			p.zScale = pose[at++];
		}
		return true;
	}

	private static void store(Model<Object> model, long key) {
		// Stops before MAX_USED, so insert never sees a full table and its unbounded loop always
		// ends.
		if (!armed || used >= MAX_USED) {
			return;
		}
		List<ModelPart> parts = model.allParts();
		int count = parts.size();
		if (count == 0 || count > MAX_PARTS) {
			return;
		}
		ensureStore();
		int need = count * FLOATS_PER_PART;
		if (arenaTop + need > arena.length) {
			return; // arena full: stop storing until the next clear
		}
		// A repeated key gets a fresh arena range. The old range is left unused until the next
		// clear.
		int slot = insert(key);
		int at = arenaTop;
		arenaTop += need;
		offsets[slot] = at;
		lengths[slot] = count;
		float[] pose = arena;
		for (int i = 0; i < count; i++) {
			ModelPart p = parts.get(i);
			pose[at++] = p.x;
			pose[at++] = p.y;
			pose[at++] = p.z;
			pose[at++] = p.xRot;
			pose[at++] = p.yRot;
			pose[at++] = p.zRot;
			pose[at++] = p.xScale;
			pose[at++] = p.yScale;
			pose[at++] = p.zScale;
		}
	}

	/** @return the slot holding {@code key}, or -1 when absent. */
	private static int find(long[] table, long key) {
		int mask = table.length - 1;
		int slot = (int) (key ^ (key >>> 32)) & mask;
		// The probe count is capped at the table size, so a full table ends the search instead of
		// looping forever.
		for (int probe = 0; probe <= mask; probe++) {
			long candidate = table[slot];
			if (candidate == key) {
				return slot;
			}
			if (candidate == 0) {
				return -1;
			}
			slot = (slot + 1) & mask;
		}
		return -1;
	}

	/** @return the (possibly pre-existing) slot for {@code key}. */
	private static int insert(long key) {
		long[] table = keys;
		int mask = table.length - 1;
		int slot = (int) (key ^ (key >>> 32)) & mask;
		while (true) {
			long candidate = table[slot];
			if (candidate == key) {
				return slot;
			}
			if (candidate == 0) {
				table[slot] = key;
				used++;
				return slot;
			}
			slot = (slot + 1) & mask;
		}
	}

	private static void ensureStore() {
		if (keys == null) {
			keys = new long[CAPACITY];
			offsets = new int[CAPACITY];
			lengths = new int[CAPACITY];
			arena = new float[ARENA_FLOATS];
		}
	}

	private static void clear() {
		if (keys != null) {
			Arrays.fill(keys, 0L);
		}
		// Only the keys are zeroed. The offsets and lengths left in place are unreachable once
		// their key is gone.
		arenaTop = used = 0;
	}

	private static boolean isEmfModel(Model<Object> model) {
		if (emfState == 0) {
			try {
				emfRootPart = Class.forName(
						"traben.entity_model_features.models.parts.EMFModelPartRoot");
				emfState = 1;
			} catch (Throwable t) {
				emfRootPart = null;
				emfState = 2;
			}
		}
		// model.root() is called on every intercept, even when EMF is absent and the check is
		// false.
		return emfRootPart != null && emfRootPart.isInstance(model.root());
	}

	private static boolean irisShadowPass() throws Throwable {
		if (probeState == 0) {
			// Set before the lookup, so a failed lookup is never retried.
			probeState = 2; // safe default: no Iris = never in a shadow pass
			try {
				Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
				MethodHandles.Lookup lookup = MethodHandles.publicLookup();
				Object instance = lookup.findStatic(api, "getInstance",
						MethodType.methodType(api)).invoke();
				shadowPassProbe = lookup.findVirtual(api, "isRenderingShadowPass",
						MethodType.methodType(boolean.class)).bindTo(instance);
				probeState = 1;
			} catch (Throwable t) {
				shadowPassProbe = null;
			}
		}
		return shadowPassProbe != null && (boolean) shadowPassProbe.invoke();
	}

	/**
	 * Permanent for the session. Freeing the arrays releases about 1.1 MB, and only the first
	 * failure is logged.
	 */
	private static void disable(String where, Throwable t) {
		broken = true;
		inShadowPass = armed = false;
		keys = null;
		offsets = lengths = null;
		arena = null;
		arenaTop = used = 0;
		if (!warned) {
			warned = true;
			DorlavioClient.LOGGER.warn("Dorlavio shadow anim skip disabled ({})", where, t);
		}
	}
}
