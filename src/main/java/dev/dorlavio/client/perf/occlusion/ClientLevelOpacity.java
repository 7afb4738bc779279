package dev.dorlavio.client.perf.occlusion;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Production {@link OpacityProvider}: {@code isSolidRender()} voxel lookup against the
 * {@code ClientLevel} chunk store.
 *
 * <p>A one-entry chunk memo avoids repeated chunk lookups while consecutive samples stay in the
 * same chunk column. Columns that are not loaded, empty sections and any lookup error read as
 * not opaque (conservative: more gets drawn, never less).
 */
public final class ClientLevelOpacity implements OpacityProvider {

    private ClientLevel level;
    private int minSectionY;
    private LevelChunk memoChunk;
    private int memoChunkX = Integer.MIN_VALUE;
    /**
     * MIN_VALUE is a chunk coordinate no real block can produce, so the first lookup always misses
     * the memo.
     */
    private int memoChunkZ = Integer.MIN_VALUE;

    /** Rebind at level changes and reset the memo (chunk stores are per-level). */
    public void bind(ClientLevel level) {
        this.level = level;
        // Cached so each sample avoids the level call; it is why bind must run on every level
        // change.
        this.minSectionY = level == null ? 0 : level.getMinSectionY();
        this.memoChunk = null;
        this.memoChunkX = Integer.MIN_VALUE;
        this.memoChunkZ = Integer.MIN_VALUE;
    }

    @Override
    public boolean isOpaqueFullCube(int x, int y, int z) {
        try {
            ClientLevel lvl = level;
            if (lvl == null) return false;

            // Arithmetic shift floors negatives: x = -1 gives chunk -1, not 0.
            int chunkX = x >> 4;
            int chunkZ = z >> 4;
            LevelChunk chunk = memoChunk;
            if (chunk == null || chunkX != memoChunkX || chunkZ != memoChunkZ) {
                // getChunkNow never blocks; a missing chunk comes back as null.
                chunk = lvl.getChunkSource().getChunkNow(chunkX, chunkZ);
                // A null result is memoized too, so repeated samples in an unloaded column cost no
                // lookups until the column changes.
                memoChunk = chunk;
                memoChunkX = chunkX;
                memoChunkZ = chunkZ;
            }
            if (chunk == null) return false; // unloaded column: see through unknowns

            // Section index is relative to the lowest section: y = -64 with minSectionY = -4 gives
            // index 0.
            int sectionIndex = (y >> 4) - minSectionY;
            LevelChunkSection[] sections = chunk.getSections();
            if (sectionIndex < 0 || sectionIndex >= sections.length) return false;
            LevelChunkSection section = sections[sectionIndex];
            if (section == null || section.hasOnlyAir()) return false; // fast-air: cannot occlude

            // The masks give local 0..15 coordinates for negative values as well.
            return section.getBlockState(x & 15, y & 15, z & 15).isSolidRender();
        } catch (Throwable t) {
            // A sampling error must never break rendering: report air (conservative — draws more).
            return false;
        }
    }
}
