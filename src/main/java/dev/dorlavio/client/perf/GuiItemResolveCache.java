package dev.dorlavio.client.perf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Identity-keyed cache of {@link TrackingItemStackRenderState} resolves.
 *
 * <p>Lookups are identity keyed (the stack reference) and validated by count, level, owner and
 * seed. The whole table is dropped whenever the tick stamp changes or {@link #invalidate} has
 * advanced the generation. Render thread only.
 */
public final class GuiItemResolveCache {
    /**
     * A power of two, so slot() can mask instead of taking a remainder.
     */
    private static final int SLOTS = 256;
    private static final int SLOT_MASK = SLOTS - 1;

    private static final ItemStack[] KEY_STACK = new ItemStack[SLOTS];
    private static final Level[] KEY_LEVEL = new Level[SLOTS];
    private static final Object[] KEY_OWNER = new Object[SLOTS];
    private static final int[] KEY_COUNT = new int[SLOTS];
    private static final int[] KEY_SEED = new int[SLOTS];
    private static final TrackingItemStackRenderState[] VALUE = new TrackingItemStackRenderState[SLOTS];

    /**
     * Starts at a value tickStamp never returns, so the first lookup always clears and sets the
     * stamp.
     */
    private static long stamp = Long.MIN_VALUE;
    private static volatile int generation;
    /**
     * -1 differs from the starting generation of 0, so the first lookup also syncs
     * tableGeneration.
     */
    private static int tableGeneration = -1;

    private GuiItemResolveCache() {}

    /** The cached resolve for an identical resolve, or null. Render thread only. */
    public static TrackingItemStackRenderState lookup(ItemStack stack, Level level, Object owner, int seed) {
        long now = tickStamp();
        // Store does no staleness check of its own; entries written after a stale table are only
        // kept because lookup cleared and restamped first.
        if (now != stamp || generation != tableGeneration) {
            clear();
            stamp = now;
            tableGeneration = generation;
        }
        // Direct-mapped: two stacks sharing a slot evict each other, which costs a miss but never
        // a wrong hit, since every key is compared.
        int i = slot(stack);
        if (KEY_STACK[i] == stack && KEY_LEVEL[i] == level && KEY_OWNER[i] == owner && KEY_SEED[i] == seed
                && KEY_COUNT[i] == stack.getCount()) {
            return VALUE[i];
        }
        return null;
    }

    /** Stores a resolve, keyed by the inputs that produced it. Render thread only. */
    public static void store(ItemStack stack, Level level, Object owner, int seed, TrackingItemStackRenderState state) {
        int i = slot(stack);
        KEY_STACK[i] = stack;
        KEY_LEVEL[i] = level;
        KEY_OWNER[i] = owner;
        KEY_SEED[i] = seed;
        KEY_COUNT[i] = stack.getCount();
        VALUE[i] = state;
    }

    /** Advances the generation; the next lookup drops every entry. */
    public static void invalidate() {
        generation++;
    }

    private static int slot(ItemStack stack) {
        // Folding the high half into the low bits before masking spreads identity hashes that
        // differ only above bit 8.
        int h = System.identityHashCode(stack);
        h ^= h >>> 16;
        return h & SLOT_MASK;
    }

    /** The active level's game time, or a negative wall-clock stamp (one step per 50 ms) when no
     *  level is loaded. */
    private static long tickStamp() {
        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft == null ? null : minecraft.level;
        // Negating the wall-clock stamp keeps it apart from game times, which are non-negative, so
        // loading a level always changes the stamp.
        return level != null ? level.getGameTime() : -(System.nanoTime() / 50_000_000L);
    }

    private static void clear() {
        // Count and seed arrays are left as they are; with KEY_STACK null, the reference compare
        // already fails for any real stack.
        for (int i = 0; i < SLOTS; i++) {
            KEY_STACK[i] = null;
            KEY_LEVEL[i] = null;
            KEY_OWNER[i] = null;
            VALUE[i] = null;
        }
    }
}
