package dev.dorlavio.client.molang;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Warn-once diagnostics for the Molang engine: each key fires at most once
 * (until {@link #resetOnce()}), so a repeated problem logs a single line.
 *
 * <p>The sink defaults to the platform logger ({@code System.Logger}); hosts may
 * redirect warnings via {@link #setSink(Consumer)}.
 */
public final class MolangLog {
    private static final System.Logger LOGGER = System.getLogger("dorlavio.molang");
    private static final Set<String> ONCE = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so a sink set with setSink takes effect on every thread.
     */
    private static volatile Consumer<String> sink = message -> LOGGER.log(System.Logger.Level.WARNING, message);

    /** Soft cap on distinct keys so the set cannot grow unboundedly. */
    private static final int MAX_KEYS = 4096;

    private MolangLog() {
    }

    /**
     * Redirects warnings to a host consumer.
     *
     * @param newSink the sink, or {@code null} to restore the platform logger
     */
    public static void setSink(Consumer<String> newSink) {
        sink = newSink == null ? message -> LOGGER.log(System.Logger.Level.WARNING, message) : newSink;
    }

    /**
     * Emits {@code message} the first time {@code key} is seen. Subsequent calls
     * with the same key are no-ops.
     */
    public static void warnOnce(String key, String message) {
        // The size is checked before add. Once MAX_KEYS distinct keys have fired, every further
        // warnOnce is silent until resetOnce. Because the check and the add are separate steps,
        // concurrent callers can push the set slightly past the cap.
        if (ONCE.size() < MAX_KEYS && ONCE.add(key)) {
            sink.accept(message);
        }
    }

    /** Forgets which keys have already fired. */
    public static void resetOnce() {
        ONCE.clear();
    }
}
