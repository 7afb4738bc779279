package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Iris pipeline handling on a dimension change: when a reset comes through
 * {@code iris$resetPipeline} and a shader pack is loaded, the pipeline manager's current pipeline is
 * cleared and its Sodium shader reload counter bumped instead of the stock reset. Iris internals are
 * reached by reflection; if they cannot be resolved the feature turns itself off for the session.
 */
public final class IrisPipelineRetention {
    // 0 unresolved, 1 resolved, 2 disabled (absent internals or a mismatch in their shape)
    private static volatile int state;

    private static Method getCurrentDimension;
    private static Method getCurrentPack;
    private static Field lastDimension;
    private static Field pipelineField;
    private static Field versionCounterField;

    private IrisPipelineRetention() {}

    /**
     * True when the reset was handled here for a dimension change. Fails open (false) on any
     * reflection trouble, which leaves the stock path in place.
     */
    public static boolean retireForDimensionChange(Object manager) {
        if (!PerfTweaks.irisPipelineRetain()) {
            return false;
        }
        // only resets that come through iris$resetPipeline
        if (!fromDimensionReset()) {
            return false;
        }
        // A state of 2 makes resolve() return false at once, so a disabled feature costs only this
        // check.
        if (state != 1 && !resolve()) {
            return false;
        }
        try {
            // no shader pack loaded: leave it to the stock path
            if (((Optional<?>) getCurrentPack.invoke(null)).isEmpty()) {
                return false;
            }
            // Reflective failures below disable the whole feature for the session, not just this
            // call.
            pipelineField.set(manager, null);
            // bump the counter Sodium watches for shader reloads
            versionCounterField.setInt(manager, versionCounterField.getInt(manager) + 1);
            DorlavioClient.LOGGER.info("Dorlavio: retaining Iris pipelines across dimension change ({} -> {})",
                    lastDimension.get(null), getCurrentDimension.invoke(null));
            return true;
        } catch (Throwable t) {
            disable(t);
            return false;
        }
    }

    // Whether iris$resetPipeline is among the nearest 16 stack frames.
    private static boolean fromDimensionReset() {
        return StackWalker.getInstance().walk(frames -> frames.limit(16)
                .anyMatch(f -> f.getMethodName().endsWith("iris$resetPipeline")));
    }

    private static synchronized boolean resolve() {
        // Checked again under the lock, so resolution runs at most once even if several threads
        // race.
        if (state != 0) {
            return state == 1;
        }
        try {
            final Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            final Class<?> manager = Class.forName("net.irisshaders.iris.pipeline.PipelineManager");
            getCurrentDimension = iris.getMethod("getCurrentDimension");
            getCurrentPack = iris.getMethod("getCurrentPack");
            lastDimension = iris.getField("lastDimension");
            pipelineField = manager.getDeclaredField("pipeline");
            pipelineField.setAccessible(true);
            versionCounterField = manager.getDeclaredField("versionCounterForSodiumShaderReload");
            versionCounterField.setAccessible(true);
            state = 1;
            return true;
        } catch (Throwable t) {
            disable(t);
            return false;
        }
    }

    private static void disable(Throwable t) {
        state = 2;
        DorlavioClient.LOGGER.warn("Dorlavio: Iris pipeline retention off, dimension changes recompile as stock", t);
    }
}
