package dev.dorlavio.client.cosmetics.data.companion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Samples the ground of a loaded {@link Level}.
 *
 * <p>The scan walks down from {@code floor(y + reach)} through {@link #DEPTH}
 * more blocks and returns the top of the first block whose collision shape
 * is not empty. An unloaded chunk, or nothing solid in range, gives
 * {@link #NO_GROUND}.
 */
public final class LevelGroundSampler implements GroundSampler {

    /** How many blocks below the starting block the footing scan falls. */
    public static final int DEPTH = 8;

    private final Level level;
    /**
     * One mutable position is reused on every call, so a single sampler must not be queried from
     * two threads at once.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    public LevelGroundSampler(Level level) {
        this.level = level;
    }

    @Override
    public double surfaceUnder(double x, double y, double z, double reach) {
        if (this.level == null) {
            return NO_GROUND;
        }
        int column = (int) Math.floor(x);
        int row = (int) Math.floor(z);
        // A negative reach is treated as 0, so the scan never starts below y itself.
        int top = (int) Math.floor(y + Math.max(0.0, reach));
        // The loop checks DEPTH + 1 blocks, from top down to top - 8 inclusive.
        for (int by = top; by >= top - DEPTH; --by) {
            this.cursor.set(column, by, row);
            // The scan stops at the first unloaded block instead of skipping past it, so a gap in
            // loaded chunks reads as no ground.
            if (!this.level.hasChunkAt(this.cursor)) {
                return NO_GROUND;
            }
            VoxelShape shape = this.level.getBlockState(this.cursor).getCollisionShape(this.level, this.cursor);
            if (shape.isEmpty()) {
                continue;
            }
            AABB foot = shape.bounds();
            // The block's y plus the top of its collision shape; for a bottom slab at y = 64 that
            // gives 64.5.
            return by + foot.maxY;
        }
        return NO_GROUND;
    }
}
