package dev.dorlavio.client.molang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interned symbol table Molang scopes run against, shared (never copied)
 * by every scope that uses it.
 *
 * <p>Six namespaces, {@code query} among them, plus an interned-string table.
 * A {@code query.} name is never a variable slot.
 *
 * <p>The table is append-only: a slot index, once handed out, stays valid,
 * and a new name always takes a fresh index. Scopes grow their slot tables
 * when {@link #version()} changes.
 *
 * <p>Per-namespace declaration is capped at {@link #MAX_NAMES_PER_NAMESPACE}
 * so a hostile block cannot grow a table without bound. Exceeding the cap
 * throws {@link MolangParseException}.
 */
public final class MolangSymbols {

    /** {@code variable.x} — user state that survives between evaluations. */
    public static final int VARIABLE = 0;
    /** {@code context.x} — context inputs. */
    public static final int CONTEXT = 1;
    /** {@code option.x} — option values. */
    public static final int OPTION = 2;
    /** {@code temp.x} — scratch, zeroed at the top of every evaluation. */
    public static final int TEMP = 3;
    /** The arguments of the nearest enclosing user-function call. */
    public static final int ARG = 4;
    /** {@code query.x} — a value resolved through MolangQueryResolver. */
    public static final int QUERY = 5;

    /**
     * Namespace ids are 0 to 5; loops in MolangScope treat QUERY as the last one.
     */
    public static final int NAMESPACES = 6;

    private static final String[] NAMESPACE_NAMES = {"variable", "context", "option", "temp", "arg", "query"};

    public static String namespaceName(int namespace) {
        return namespace >= 0 && namespace < NAMESPACE_NAMES.length ? NAMESPACE_NAMES[namespace] : "?";
    }

    /** Per-namespace declaration cap — a hostile block cannot exhaust memory. */
    public static final int MAX_NAMES_PER_NAMESPACE = 4096;

    /** String-table cap — parallel to the namespace cap. */
    public static final int MAX_STRINGS = 4096;

    private final Object lock = new Object();
    private final List<Map<String, Integer>> index = new ArrayList<>(NAMESPACES);
    private final List<List<String>> names = new ArrayList<>(NAMESPACES);

    /** The interned-string table: append-only like the rest. */
    private final Map<String, Integer> stringIndex = new HashMap<>();
    private final List<String> stringNames = new ArrayList<>();

    private volatile int version;
    private volatile int[] counts = new int[NAMESPACES];

    public MolangSymbols() {
        for (int i = 0; i < NAMESPACES; i++) {
            index.add(new ConcurrentHashMap<>());
            names.add(new ArrayList<>());
        }
    }

    /**
     * Declares (or finds) the slot for {@code name} in {@code namespace},
     * returning its index.
     *
     * @throws MolangParseException when the namespace is at its cap
     */
    public int slot(int namespace, String name) {
        Map<String, Integer> map = index.get(namespace);
        // Lock-free fast path for names already declared; only a miss takes the lock and checks
        // again.
        Integer existing = map.get(name);
        if (existing != null) {
            return existing;
        }
        synchronized (lock) {
            // Checking again under the lock stops two threads racing on the same new name from
            // taking two indexes.
            existing = map.get(name);
            if (existing != null) {
                return existing;
            }
            List<String> list = names.get(namespace);
            int slot = list.size();
            if (slot >= MAX_NAMES_PER_NAMESPACE) {
                throw new MolangParseException(name, 0,
                        namespaceName(namespace) + " namespace is full — " + MAX_NAMES_PER_NAMESPACE + " distinct names");
            }
            list.add(name);
            map.put(name, slot);
            // Copy-then-publish: an unsynchronized count() reader sees either the old array or the
            // complete new one, never a half-written one.
            int[] next = counts.clone();
            next[namespace] = slot + 1;
            counts = next;
            // Bumped after counts is published, so a scope that sees the new version also reads
            // the new counts.
            version++;
            return slot;
        }
    }

    /** Read-only lookup — {@code -1} when {@code name} was never declared. */
    public int find(int namespace, String name) {
        Integer existing = index.get(namespace).get(name);
        return existing == null ? -1 : existing;
    }

    /** How many slots the namespace currently has; safe to read unsynchronized. */
    public int count(int namespace) {
        return counts[namespace];
    }

    /** The declared name behind a slot index, or {@code "?"}. */
    public String name(int namespace, int slot) {
        // Locked because the name lists are ArrayLists that slot() may append to at the same
        // moment.
        synchronized (lock) {
            List<String> list = names.get(namespace);
            return slot >= 0 && slot < list.size() ? list.get(slot) : "?";
        }
    }

    /** {@code namespace.name}, e.g. {@code "variable.phase"}. */
    public String qualifiedName(int namespace, int slot) {
        return namespaceName(namespace) + "." + name(namespace, slot);
    }

    /**
     * Interns {@code value} into the string table, returning its id. Past the
     * cap the id is {@code -1} and a one-shot warning fires.
     */
    public int internString(String value) {
        synchronized (lock) {
            Integer existing = stringIndex.get(value);
            if (existing != null) {
                return existing;
            }
            int id = stringNames.size();
            // Unlike slot(), a full string table does not throw; callers must handle id -1.
            if (id >= MAX_STRINGS) {
                MolangLog.warnOnce("symbols:strings-full",
                        "Molang: string table is full (" + MAX_STRINGS + ") — '" + value + "' is not interned");
                return -1;
            }
            stringNames.add(value);
            stringIndex.put(value, id);
            return id;
        }
    }

    /** The text behind an interned id, or {@code null} for an id never issued. */
    public String string(int id) {
        synchronized (lock) {
            return id >= 0 && id < stringNames.size() ? stringNames.get(id) : null;
        }
    }

    /** Bumped whenever a slot is declared; scopes grow slot tables against it. */
    public int version() {
        return version;
    }
}
