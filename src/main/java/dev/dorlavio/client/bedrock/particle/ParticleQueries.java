package dev.dorlavio.client.bedrock.particle;

import dev.dorlavio.client.molang.MolangQueryResolver;
import dev.dorlavio.client.molang.MolangScope;

import java.util.Arrays;

/**
 * The runtime emitter and particle values a particle's Molang can reference,
 * bundled: the emitter's age, lifetime and four randoms, and the particle's
 * age, lifetime and four randoms.
 *
 * <p>The values are exposed two ways: as queries, resolved through a flat
 * array from the scope's query slot to the value's index, and as variables,
 * copied into the scope by {@link #publish} / {@link #publishParticle}.
 * Queries this resolver does not bind fall back to a settable parent.</p>
 */
public final class ParticleQueries implements MolangQueryResolver {

    /**
     * The indexes into values and NAMES; both must list the values in this order.
     */
    public static final int EMITTER_AGE = 0;
    public static final int EMITTER_LIFETIME = 1;
    public static final int EMITTER_RANDOM_1 = 2;
    public static final int EMITTER_RANDOM_2 = 3;
    public static final int EMITTER_RANDOM_3 = 4;
    public static final int EMITTER_RANDOM_4 = 5;
    public static final int PARTICLE_AGE = 6;
    public static final int PARTICLE_LIFETIME = 7;
    public static final int PARTICLE_RANDOM_1 = 8;
    public static final int PARTICLE_RANDOM_2 = 9;
    public static final int PARTICLE_RANDOM_3 = 10;
    public static final int PARTICLE_RANDOM_4 = 11;
    /** The number of bundled values. */
    public static final int COUNT = 12;

    /** The value names, in index order. */
    static final String[] NAMES = {
            "emitter_age", "emitter_lifetime",
            "emitter_random_1", "emitter_random_2", "emitter_random_3", "emitter_random_4",
            "particle_age", "particle_lifetime",
            "particle_random_1", "particle_random_2", "particle_random_3", "particle_random_4" };

    /** The current values, in index order. */
    final double[] values = new double[COUNT];

    /** Each value's variable slot in the scope. */
    private final int[] variableSlots = new int[COUNT];

    /** The value index for each query slot, or -1 for slots this resolver does not bind. */
    private int[] queryIndex;

    /** The resolver consulted for queries this one does not bind. */
    private MolangQueryResolver parent = MolangQueryResolver.NONE;

    ParticleQueries(MolangScope scope) {
        int highest = -1;
        int[] slots = new int[COUNT];
        // The query and variable slot for each name are looked up once here, so a lookup costs
        // only an array index later.
        for (int i = 0; i < COUNT; i++) {
            slots[i] = scope.querySlot(NAMES[i]);
            // Variables are written into the scope's slot group 0.
            variableSlots[i] = scope.slot(0, NAMES[i]);
            highest = Math.max(highest, slots[i]);
        }
        // Sized by the highest query slot: if the bundled names end at slots 3 to 14, the table
        // has 15 entries.
        queryIndex = new int[highest + 1];
        Arrays.fill(queryIndex, -1);
        for (int i = 0; i < COUNT; i++) {
            // Assumes distinct names give distinct query slots; two names on one slot would leave
            // only the later index.
            queryIndex[slots[i]] = i;
        }
    }

    /**
     * Set the fallback consulted for queries this resolver does not bind;
     * {@code null} means {@link MolangQueryResolver#NONE}.
     */
    public void setParent(MolangQueryResolver parent) {
        // Null is replaced with NONE, so query and knows never need a null check.
        this.parent = parent == null ? MolangQueryResolver.NONE : parent;
    }

    /** The fallback consulted for queries this resolver does not bind. */
    public MolangQueryResolver parent() {
        return parent;
    }

    /** The current value at {@code index}. */
    public double value(int index) {
        return values[index];
    }

    /** Copy all values into {@code scope}'s variables. */
    void publish(MolangScope scope) {
        for (int i = 0; i < COUNT; i++) {
            scope.set(0, variableSlots[i], values[i]);
        }
    }

    /** Copy only the particle values into {@code scope}'s variables, leaving the emitter values untouched. */
    void publishParticle(MolangScope scope) {
        // Starts at PARTICLE_AGE, so this relies on every particle index following every emitter
        // index.
        for (int i = PARTICLE_AGE; i < COUNT; i++) {
            scope.set(0, variableSlots[i], values[i]);
        }
    }

    @Override
    public double query(int slot) {
        // Read once into a local, so this call uses a single table throughout.
        int[] map = queryIndex;
        // Slots beyond the table or negative belong to the parent.
        if (slot >= 0 && slot < map.length) {
            int index = map[slot];
            if (index >= 0) {
                return values[index];
            }
        }
        // Not a bundled value: ask the parent, or read 0 when it does not know the query.
        return parent.knows(slot) ? parent.query(slot) : 0.0;
    }

    @Override
    public boolean knows(int slot) {
        // A bundled value is known; everything else delegates to the parent.
        int[] map = queryIndex;
        if (slot >= 0 && slot < map.length && map[slot] >= 0) {
            return true;
        }
        return parent.knows(slot);
    }
}
