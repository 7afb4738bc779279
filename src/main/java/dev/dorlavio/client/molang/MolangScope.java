package dev.dorlavio.client.molang;

import java.util.Arrays;
import java.util.SplittableRandom;
import java.util.random.RandomGenerator;

/**
 * Slot tables, an argument stack and the return latch — the mutable state one
 * evaluation runs against. Slots are declared through {@link MolangSymbols}.
 *
 * <p>Arguments are slot-addressed through {@link #pushArgs(int)} /
 * {@link #setArg(int, double)} / {@link #popArgs(int)}: the argument block
 * grows the shared {@code stack} while the frame lives and unwinds when the
 * call returns.
 *
 * <p>User state persists across evaluations; the temp table is zeroed at the
 * start of each top-level evaluation. The latch is transient control flow,
 * never state.
 */
public final class MolangScope {

    private final MolangSymbols symbols;

    /** Per-namespace value tables, indexed by slot. Growable. */
    final double[][] slots = new double[MolangSymbols.NAMESPACES][];
    /** Whether a slot has been written. */
    final boolean[][] present = new boolean[MolangSymbols.NAMESPACES][];

    /** The argument stack — one live frame per active nested call. */
    private double[] stack = new double[16];
    private int stackTop;
    /** The save stack for the previous arg-frame values a user call captures. */
    private double[] saved = new double[16];
    private int savedTop;

    /** Resolver behind the query slots plus a per-slot support latch, so the
     *  resolver's {@code knows} is asked once and a gap warns once. */
    private MolangQueryResolver queries = MolangQueryResolver.NONE;
    private byte[] queryState = new byte[0]; // 0 unknown, 1 supported, 2 gap

    /** Source of {@code math.random}. */
    private RandomGenerator random;

    /** The symbol version the tables were sized against. */
    private int boundVersion = -1;

    /* ---- transient control flow ---- */
    boolean returned;
    double returnValue;

    public MolangScope(MolangSymbols symbols) {
        this.symbols = symbols;
        for (int ns = 0; ns < MolangSymbols.NAMESPACES; ns++) {
            // Empty shared arrays stand in until ensureCapacity sizes each table, so the
            // constructor allocates nothing per namespace the symbols have not declared.
            slots[ns] = NO_VALUES;
            present[ns] = NO_FLAGS;
        }
        this.random = new SplittableRandom();
        // Binds against the symbol table as it stands now; names declared later are picked up by
        // the next slot(), querySlot() or beginEval().
        ensureCapacity();
    }

    /** A scope over the default parser's symbol table. */
    public static MolangScope createDefault() {
        return new MolangScope(MolangParser.defaultParser().symbols());
    }

    public MolangSymbols symbols() {
        return symbols;
    }

    /**
     * Sets the resolver behind the query slots. Replacing the resolver drops
     * the cached support and gap latches — the new source may answer names the
     * old one could not. A null resolver falls back to
     * {@link MolangQueryResolver#NONE}.
     */
    public void setQueryResolver(MolangQueryResolver resolver) {
        this.queries = resolver == null ? MolangQueryResolver.NONE : resolver;
        // Zeroing the latches forces a fresh knows() probe per slot against the new resolver.
        Arrays.fill(queryState, (byte) 0);
    }

    public MolangQueryResolver queryResolver() {
        return queries;
    }

    /** Declares (or finds) the slot for {@code query.<name>}. */
    public int querySlot(String name) {
        int slot = symbols.slot(MolangSymbols.QUERY, name);
        ensureCapacity();
        return slot;
    }

    /**
     * The resolver's value for a query slot — {@code 0} for unknown queries.
     * An unknown name warns once and is cached, so a gap costs one
     * {@code knows} probe rather than one per evaluation.
     */
    double query(int slot) {
        // Indexes queryState directly, so the slot must have come through querySlot() or a call
        // that ran ensureCapacity after it was declared.
        byte state = queryState[slot];
        if (state == 0) {
            // knows() runs once per slot until the resolver is replaced; the answer is latched as
            // 1 or 2 from then on.
            state = queries.knows(slot) ? (byte) 1 : (byte) 2;
            queryState[slot] = state;
            if (state == 2) {
                String name = symbols.qualifiedName(MolangSymbols.QUERY, slot);
                MolangLog.warnOnce("query:" + name, "Molang: unknown query " + name + " - evaluates to 0");
            }
        }
        // A gap never reaches queries.query(); it reads 0 on every evaluation after the single
        // probe.
        return state == 1 ? queries.query(slot) : 0.0;
    }

    /* ---- slot access ---- */

    /** Declares (or finds) the slot for {@code namespace.name}. */
    public int slot(int namespace, String name) {
        int slot = symbols.slot(namespace, name);
        ensureCapacity();
        return slot;
    }

    /** Reads an already-known slot — the evaluator hot path. 0 for unset. */
    public double get(int namespace, int slot) {
        double[] values = slots[namespace];
        // A slot declared by another scope sharing the symbols may lie past this table until
        // capacity is refreshed; it reads as unset, 0.
        return slot < values.length ? values[slot] : 0.0;
    }

    /** Writes an already-known slot and marks it present. */
    public void set(int namespace, int slot, double value) {
        // Growing here lets a write land even when the slot was declared after this scope last
        // synced with the symbol version.
        if (slot >= slots[namespace].length) {
            grow(namespace, slot + 1);
        }
        slots[namespace][slot] = value;
        present[namespace][slot] = true;
    }

    public boolean isSet(int namespace, int slot) {
        boolean[] flags = present[namespace];
        // Out-of-range means never written, so it reports false.
        return slot < flags.length && flags[slot];
    }

    /* ---- by-name access ---- */

    public double variable(String name) {
        return get(MolangSymbols.VARIABLE, slot(MolangSymbols.VARIABLE, name));
    }

    public void setVariable(String name, double value) {
        set(MolangSymbols.VARIABLE, slot(MolangSymbols.VARIABLE, name), value);
    }

    public double context(String name) {
        return get(MolangSymbols.CONTEXT, slot(MolangSymbols.CONTEXT, name));
    }

    public void setContext(String name, double value) {
        set(MolangSymbols.CONTEXT, slot(MolangSymbols.CONTEXT, name), value);
    }

    public double option(String name) {
        return get(MolangSymbols.OPTION, slot(MolangSymbols.OPTION, name));
    }

    public void setOption(String name, double value) {
        set(MolangSymbols.OPTION, slot(MolangSymbols.OPTION, name), value);
    }

    /** Wipes every value namespace below {@code query}, arg included. */
    public void clearValues() {
        // Stops before QUERY because query values live in the resolver, not in slots; QUERY is the
        // last namespace, so every value table is wiped.
        for (int ns = 0; ns < MolangSymbols.QUERY; ns++) {
            Arrays.fill(slots[ns], 0.0);
            Arrays.fill(present[ns], false);
        }
    }

    /* ---- math.random ---- */

    /** A null generator restores the default. */
    public void setRandom(RandomGenerator random) {
        this.random = random == null ? new SplittableRandom() : random;
    }

    public RandomGenerator random() {
        return random;
    }

    /* ---- evaluation bookkeeping ---- */

    /** Called once at the top of each top-level evaluation: refresh capacity,
     *  zero temp, reset the stacks and clear the return latch. */
    void beginEval() {
        ensureCapacity();
        double[] temps = slots[MolangSymbols.TEMP];
        // Skips the fills when no temp has been declared yet and the table is still the empty
        // shared array.
        if (temps.length > 0) {
            Arrays.fill(temps, 0.0);
            Arrays.fill(present[MolangSymbols.TEMP], false);
        }
        // Resetting both stack tops discards any frames a previous evaluation left behind, for
        // example after an exception.
        stackTop = 0;
        savedTop = 0;
        returned = false;
        returnValue = 0.0;
    }

    /** Grows the tables to the current symbol counts whenever the symbol
     *  version has moved. Query values come from the resolver, so for that
     *  namespace only the support latch table grows. */
    private void ensureCapacity() {
        int version = symbols.version();
        // Unchanged version means no new names, so the per-evaluation cost is one volatile read.
        if (version == boundVersion) {
            return;
        }
        for (int ns = 0; ns < MolangSymbols.QUERY; ns++) {
            int needed = symbols.count(ns);
            if (slots[ns].length < needed) {
                grow(ns, needed);
            }
        }
        int queryCount = symbols.count(MolangSymbols.QUERY);
        if (queryState.length < queryCount) {
            // At least 8 entries, so the first few query declarations do not reallocate one by
            // one.
            queryState = Arrays.copyOf(queryState, Math.max(queryCount, 8));
        }
        boundVersion = version;
    }

    private void grow(int namespace, int needed) {
        // Doubles with a floor of 8 and never below the request: length 0 asking for 3 gives 8,
        // length 8 asking for 9 gives 16, length 16 asking for 40 gives 40.
        int size = Math.max(needed, Math.max(8, slots[namespace].length * 2));
        slots[namespace] = Arrays.copyOf(slots[namespace], size);
        // present must stay the same length as slots; isSet and set index both with the same
        // bound.
        present[namespace] = Arrays.copyOf(present[namespace], size);
    }

    /* ---- the argument stack ---- */

    /** Reserves {@code count} argument slots; returns the frame base. */
    int pushArgs(int count) {
        int base = stackTop;
        int needed = base + count;
        if (needed > stack.length) {
            // Doubling amortizes nested calls; with length 16, top 14 and count 5, the stack grows
            // to 32.
            stack = Arrays.copyOf(stack, Math.max(needed, stack.length * 2));
        }
        stackTop = needed;
        return base;
    }

    /** Writes an already-evaluated argument straight into the stack — no boxing. */
    void setArg(int index, double value) {
        // The index is absolute, base from pushArgs plus the argument position, and must fall
        // below stackTop.
        stack[index] = value;
    }

    double[] argBuffer() {
        return stack;
    }

    void popArgs(int base) {
        // base must be the value pushArgs returned for this frame; frames unwind strictly last in,
        // first out.
        stackTop = base;
    }

    /**
     * Snapshots the previous values of a callee's {@code arg.} slots, so a
     * call binds fresh arguments without destroying the caller's.
     * Returns the frame base; pair every push with {@link #popArgFrame}.
     */
    int pushArgFrame(int[] argSlots) {
        int base = savedTop;
        int needed = base + argSlots.length;
        if (needed > saved.length) {
            saved = Arrays.copyOf(saved, Math.max(needed, saved.length * 2));
        }
        double[] values = slots[MolangSymbols.ARG];
        for (int i = 0; i < argSlots.length; i++) {
            int slot = argSlots[i];
            // An arg slot past the table has never been written and is saved as 0.
            saved[base + i] = slot < values.length ? values[slot] : 0.0;
        }
        savedTop = needed;
        return base;
    }

    void popArgFrame(int base, int[] argSlots) {
        for (int i = 0; i < argSlots.length; i++) {
            set(MolangSymbols.ARG, argSlots[i], saved[base + i]);
        }
        // Callers must pop frames in reverse push order, or the saved stack and the arg values go
        // out of step.
        savedTop = base;
    }

    private static final double[] NO_VALUES = new double[0];
    private static final boolean[] NO_FLAGS = new boolean[0];
}
