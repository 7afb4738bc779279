package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Reuses {@link EntityRenderState} instances across frames instead of allocating a fresh one
 * per entity, per frame.
 *
 * <p>Only living-entity state classes are pooled. For each class a {@link ResetPlan} is built
 * once by comparing two fresh instances; a class whose fresh instances differ in any
 * non-static, non-final field is declined and keeps allocating.
 *
 * <p>An armed thread takes one instance from the pool on its next {@link #acquire};
 * {@link #releaseFrame} resets the collected states and returns them to their buckets.
 *
 * <p><b>Failure mode:</b> a failing reset drops only its class. If learning a class fails the
 * pool disables itself and every subsequent {@code acquire} returns a fresh instance.
 */
public final class RenderStatePool {
    /** Cap per state class, so one spiking frame cannot pin an unbounded number of instances. */
    private static final int MAX_PER_CLASS = 512;

    /** State classes (and their subclasses) that are never pooled. */
    private static final Set<String> OPT_OUT = Set.of(
            "net.minecraft.client.renderer.entity.state.BoatRenderState",
            "net.minecraft.client.renderer.entity.state.MinecartRenderState",
            "net.minecraft.client.renderer.entity.state.SulfurCubeRenderState");

    /** A renderer whose state class is not safely poolable; it always allocates. */
    private static final Bucket DECLINED = new Bucket(null, null);

    /**
     * Maps each renderer class to its bucket, so acquire can skip learn after the first call.
     * Several renderers can share one BY_STATE bucket.
     */
    private static final Map<Class<?>, Bucket> BY_RENDERER = new HashMap<>();
    private static final Map<Class<?>, Bucket> BY_STATE = new HashMap<>();

    /**
     * Follows the switch only inside releaseFrame, so arming has no effect until one frame has
     * been released with the pool on.
     */
    private static boolean enabled;
    private static boolean broken;
    private static boolean warned;

    /** The thread allowed to take one pooled instance on its next acquire. */
    private static Thread armed;

    private static long reused;
    private static long allocated;
    private static long recycled;

    private RenderStatePool() {}

    /** Arms the pool for one {@link #acquire} call on <i>this</i> thread, if the pool is on. */
    public static void armForExtract() {
        if (enabled) {
            armed = Thread.currentThread();
        }
    }

    /** Revokes the arm. */
    public static void disarm() {
        armed = null;
    }

    /**
     * Same as {@code renderer.createRenderState()}, except that an armed thread consumes a
     * free pooled instance when one exists. The arm is used up by this call.
     */
    public static EntityRenderState acquire(EntityRenderer<?, ?> renderer) {
        // An unarmed call, or one from another thread, always allocates and never touches the
        // maps.
        if (armed != Thread.currentThread()) {
            return renderer.createRenderState();
        }
        // The arm is consumed before any lookup, so even a declined or failing call uses it up.
        armed = null;

        Bucket bucket;
        try {
            bucket = BY_RENDERER.get(renderer.getClass());
            if (bucket == null) {
                bucket = learn(renderer);
            }
        } catch (Throwable t) {
            // Any failure while learning disables the whole pool, unlike a reset failure, which
            // drops only its class.
            disablePool("learning the state class", t);
            return renderer.createRenderState();
        }
        if (bucket == DECLINED) {
            return renderer.createRenderState();
        }
        if (bucket.size > 0) {
            // The slot is nulled after popping so the array does not keep a reference to a state
            // that has been handed out.
            EntityRenderState state = bucket.free[--bucket.size];
            bucket.free[bucket.size] = null;
            reused++;
            return state;
        }
        allocated++;
        return renderer.createRenderState();
    }

    /**
     * Follows the on/off switch, then resets each given state of a pooled class and returns it
     * to its bucket, up to the per-class cap.
     */
    public static void releaseFrame(List<EntityRenderState> states) {
        // Switching off drains every bucket, so no stale instance survives the next time the pool
        // is turned on.
        boolean on = PerfTweaks.renderStatePool() && !broken;
        if (on != enabled) {
            enabled = on;
            if (!on) {
                drain();
            }
        }
        if (!on) {
            return;
        }
        int n = states.size();
        for (int i = 0; i < n; i++) {
            EntityRenderState state = states.get(i);
            Bucket bucket = BY_STATE.get(state.getClass());
            // States of unlearned classes, declined classes, or full buckets are left to the
            // garbage collector.
            if (bucket == null || bucket == DECLINED || bucket.size >= MAX_PER_CLASS) {
                continue;
            }
            try {
                bucket.plan.reset(state);
            } catch (Throwable t) {
                // A reset that throws part-way leaves the instance in an unknown state, so it
                // is dropped rather than recycled, and the whole class is declined.
                decline(bucket, t);
                continue;
            }
            bucket.free[bucket.size++] = state;
            recycled++;
        }
    }

    /** Learns the renderer's state class and derives its reset plan from two live instances. */
    private static Bucket learn(EntityRenderer<?, ?> renderer) {
        // Two instances, not one: a plan built from a single sample cannot tell a constant
        // initial value from a per-instance one.
        EntityRenderState first = renderer.createRenderState();
        // Both samples come from this renderer, so a renderer that returns different classes on
        // each call is declined.
        EntityRenderState second = renderer.createRenderState();
        Class<?> type = first.getClass();

        Bucket bucket;
        if (second.getClass() != type || !poolable(type)) {
            bucket = DECLINED;
        } else {
            // A state class already learned through another renderer reuses its bucket and plan.
            bucket = BY_STATE.get(type);
            if (bucket == null) {
                ResetPlan plan = ResetPlan.build(type, first, second);
                bucket = plan == null ? DECLINED : new Bucket(type, plan);
                BY_STATE.put(type, bucket);
            }
        }
        // Declined renderers are cached as well, so they are learned only once.
        BY_RENDERER.put(renderer.getClass(), bucket);
        return bucket;
    }

    private static boolean poolable(Class<?> type) {
        if (!LivingEntityRenderState.class.isAssignableFrom(type)) {
            return false;
        }
        // The walk up the hierarchy makes a subclass of an opted-out class opted out too.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (OPT_OUT.contains(c.getName())) {
                return false;
            }
        }
        return true;
    }

    /** Drops one class from the pool, warning once. */
    private static void decline(Bucket bucket, Throwable t) {
        warnOnce("Dorlavio render-state pool: reset failed for "
                + (bucket.type == null ? "?" : bucket.type.getName())
                + " — class dropped from the pool", t);
        if (bucket.type != null) {
            BY_STATE.put(bucket.type, DECLINED);
            // Removes every renderer pointing at this bucket. On their next acquire those
            // renderers relearn, find DECLINED in BY_STATE, and allocate.
            BY_RENDERER.entrySet().removeIf(e -> e.getValue() == bucket);
        }
        Arrays.fill(bucket.free, 0, bucket.size, null);
        bucket.size = 0;
    }

    private static void disablePool(String where, Throwable t) {
        warnOnce("Dorlavio render-state pool disabled (" + where + ")", t);
        broken = true;
        enabled = false;
        armed = null;
        drain();
    }

    private static void warnOnce(String message, Throwable t) {
        if (!warned) {
            warned = true;
            DorlavioClient.LOGGER.warn(message, t);
        }
    }

    private static void drain() {
        for (Bucket bucket : BY_STATE.values()) {
            // DECLINED has a non-null array but size 0, so filling it does nothing.
            if (bucket.free == null) {
                continue;
            }
            Arrays.fill(bucket.free, 0, bucket.size, null);
            bucket.size = 0;
        }
    }

    public static boolean engaged() {
        return enabled;
    }

    public static long reuseCount() {
        return reused;
    }

    public static long allocCount() {
        return allocated;
    }

    public static long recycleCount() {
        return recycled;
    }

    public static String summary() {
        long total = reused + allocated;
        int pooledClasses = 0;
        int held = 0;
        for (Bucket bucket : BY_STATE.values()) {
            // Declined buckets are excluded, so the count covers only classes that are actually
            // pooled.
            if (bucket == DECLINED || bucket.plan == null) {
                continue;
            }
            pooledClasses++;
            held += bucket.size;
        }
        return String.format(
                "pool %s reuse %d/%d (%.0f%%) classes %d held %d",
                enabled ? "on" : broken ? "broken" : "off",
                reused,
                total,
                total == 0 ? 0.0 : 100.0 * reused / total,
                pooledClasses,
                held);
    }

    private static final class Bucket {
        private final Class<?> type;
        private final ResetPlan plan;
        private final EntityRenderState[] free;
        private int size;

        Bucket(Class<?> type, ResetPlan plan) {
            this.type = type;
            this.plan = plan;
            // Each bucket, including DECLINED, allocates a full 512-slot array up front.
            this.free = new EntityRenderState[MAX_PER_CLASS];
        }
    }

    /**
     * The reset as flat setter handles over the class's non-static, non-final fields, built
     * once by comparing two fresh instances:
     *
     * <ul>
     *   <li>value equal between the two (primitives by value, references by identity) - that
     *       value is reapplied on every reset;
     *   <li>any value differs - the field is per-instance state and the class is not pooled.
     * </ul>
     */
    private static final class ResetPlan {
        private final MethodHandle[] setters;

        private ResetPlan(MethodHandle[] setters) {
            this.setters = setters;
        }

        void reset(Object state) throws Throwable {
            MethodHandle[] handles = setters;
            for (int i = 0; i < handles.length; i++) {
                // invokeExact requires the (Object)void shape that build produces with asType.
                handles[i].invokeExact(state);
            }
        }

        static ResetPlan build(Class<?> type, Object first, Object second) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            List<MethodHandle> setters = new ArrayList<>();
            try {
                // Superclass fields are included, so inherited state is reset as well.
                for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int mods = field.getModifiers();
                        if (Modifier.isStatic(mods) || Modifier.isFinal(mods)) {
                            continue;
                        }
                        // Final fields are skipped, so whatever an instance holds in one is never
                        // reset and stays as it was.
                        field.setAccessible(true);
                        Object a = field.get(first);
                        Object b = field.get(second);
                        // References are compared by identity: two fresh, equal but distinct
                        // objects, such as new lists, decline the class. Primitives arrive boxed,
                        // so equals compares their values.
                        boolean differs = field.getType().isPrimitive() ? !a.equals(b) : a != b;
                        if (differs) {
                            DorlavioClient.LOGGER.info(
                                    "Dorlavio render-state pool: {} not pooled — {}.{} is per-instance state",
                                    type.getName(),
                                    c.getSimpleName(),
                                    field.getName());
                            return null;
                        }
                        // The setter is bound to the sampled value, so a reference field is reset
                        // to the same shared object on every reuse.
                        MethodHandle bound = MethodHandles.insertArguments(lookup.unreflectSetter(field), 1, a);
                        setters.add(bound.asType(MethodType.methodType(void.class, Object.class)));
                    }
                }
            } catch (Throwable t) {
                // Returning null here marks the class as declined, without disabling the pool.
                DorlavioClient.LOGGER.warn("Dorlavio render-state pool: no reset plan for {}", type.getName(), t);
                return null;
            }
            return new ResetPlan(setters.toArray(new MethodHandle[0]));
        }
    }
}
