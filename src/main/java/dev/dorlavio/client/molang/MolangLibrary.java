package dev.dorlavio.client.molang;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The function library the parser binds calls against: a registry mapping a
 * function's full dotted name to an arity and an implementation.
 *
 * <p>Each {@link Entry} is a stable handle whose implementation can be rebound;
 * holders of the handle see the rebound implementation. Lookups and
 * registrations go through a concurrent map.
 */
public final class MolangLibrary {

    /** A registered function: declared arity, purity flag, and its rebindable implementation. */
    public static final class Entry {
        private final String name;
        private final int minArgs;
        private final int maxArgs;
        private final boolean pure;
        /**
         * Volatile, so a bind on one thread is seen by later calls on other threads without
         * locking.
         */
        private volatile MolangFunction function;

        Entry(String name, int minArgs, int maxArgs, boolean pure, MolangFunction function) {
            this.name = name;
            this.minArgs = minArgs;
            this.maxArgs = maxArgs;
            this.pure = pure;
            this.function = function;
        }

        /** The full dotted name, like {@code "math.sin"}. */
        public String name() {
            return name;
        }

        public int minArgs() {
            return minArgs;
        }

        /** {@link Integer#MAX_VALUE} for variadic entries. */
        public int maxArgs() {
            return maxArgs;
        }

        /** Pure entries (math.* and friends) may be folded at compile time. */
        public boolean isPure() {
            return pure;
        }

        MolangFunction function() {
            return function;
        }

        /** Rebinds the implementation; existing holders of this entry see the change. */
        void bind(MolangFunction implementation) {
            this.function = implementation;
        }

        boolean accepts(int count) {
            // A maxArgs of Integer.MAX_VALUE makes the upper bound always pass.
            return count >= minArgs && count <= maxArgs;
        }

        String arityText() {
            if (minArgs == maxArgs) {
                return String.valueOf(minArgs);
            }
            // For example, min 0 and max 2 gives "0…2", while a variadic entry with min 1 gives
            // "1…n".
            return minArgs + "…" + (maxArgs == Integer.MAX_VALUE ? "n" : String.valueOf(maxArgs));
        }
    }

    /**
     * Calls to a declared stub return 0.0 until bind installs a real implementation.
     */
    private static final MolangFunction UNBOUND = (scope, args, base, count) -> 0.0;

    /** Lazily created scope used for constant folding. */
    private static final class FoldingHolder {
        /**
         * Built by class initialization on the first foldingScope() call, which the JVM runs once
         * even under concurrent access.
         */
        private static final MolangScope SCOPE = new MolangScope(new MolangSymbols());
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** A library with the standard {@code math.*} functions installed. */
    public static MolangLibrary standard() {
        MolangLibrary library = new MolangLibrary();
        MolangMath.install(library);
        return library;
    }

    /** A dummy scope for folding only — never use it for real evaluation. */
    static MolangScope foldingScope() {
        return FoldingHolder.SCOPE;
    }

    /** Registers a pure fixed-arity function. */
    public Entry register(String name, int arity, MolangFunction function) {
        return register(name, arity, arity, true, function);
    }

    /**
     * Registers a function with an explicit arity range and purity flag.
     *
     * @param pure whether the function may be folded at compile time
     */
    public Entry register(String name, int minArgs, int maxArgs, boolean pure, MolangFunction function) {
        Entry entry = new Entry(name, minArgs, maxArgs, pure, function);
        // put replaces any earlier entry with this name. Handles already given out for the old
        // entry keep the old implementation and are not updated by later binds on the new one.
        entries.put(name, entry);
        return entry;
    }

    /** @return the entry for {@code name}, or {@code null} if unknown */
    public Entry lookup(String name) {
        return entries.get(name);
    }

    public boolean has(String name) {
        return entries.containsKey(name);
    }

    public Collection<String> names() {
        // A live view of the map's keys, so it reflects later registrations and removals.
        return entries.keySet();
    }

    /**
     * Resolver side: reuses an existing impure entry of exactly this arity, otherwise
     * installs a fresh unbound impure stub under {@code name}.
     */
    Entry declare(String name, int arity) {
        Entry existing = entries.get(name);
        // A pure entry, or one with any other arity range, is replaced rather than reused. For
        // example, declare("q.x", 2) over an existing 1-argument entry installs a new stub.
        if (existing != null && !existing.pure && existing.minArgs == arity && existing.maxArgs == arity) {
            return existing;
        }
        Entry stub = new Entry(name, arity, arity, false, UNBOUND);
        entries.put(name, stub);
        return stub;
    }

    /** Undoes a declare: puts {@code previous} back under {@code name}, or drops the name when it held nothing. */
    void restore(String name, Entry previous) {
        if (previous == null) {
            entries.remove(name);
        } else {
            entries.put(name, previous);
        }
    }
}
