package dev.dorlavio.client.perf.occlusion;

import java.util.Arrays;

/**
 * Camera-centred visibility grid with two bits per cell.
 *
 * <p>Coordinates are world voxels; the grid is a cube of side {@code 2 * reach} anchored at
 * {@code camera - reach} by {@link #resetTo}. Cells outside the grid read as {@link #VISIBLE}
 * and writes to them are ignored.
 *
 * <p>Cell states:
 * <ul>
 *   <li>{@link #UNKNOWN}: not yet traced since the last reset.</li>
 *   <li>{@link #VISIBLE}: lies on a clear traced line of sight.</li>
 *   <li>{@link #HIDDEN}: part of a box whose every trace was blocked.</li>
 * </ul>
 */
public final class VisibilityCache {

    public static final byte UNKNOWN = 0;
    public static final byte VISIBLE = 1;
    public static final byte HIDDEN = 2;
    // 4 cells/byte
    private final int reach;
    private final int side;
    private final byte[] states;
    private int originX;
    private int originY;
    private int originZ;

    public VisibilityCache(int reach) {
        this.reach = reach;
        this.side = 2 * reach;
        // Two bits per cell, four per byte; side cubed must be a multiple of 4, which 2 * reach
        // always gives since its cube is a multiple of 8.
        this.states = new byte[(side * side * side) >> 2];
    }

    public int reach() {
        return reach;
    }

    /** Re-anchor the grid so the camera block maps to its centre and reset every cell to {@link #UNKNOWN}. */
    public void resetTo(int camBlockX, int camBlockY, int camBlockZ) {
        this.originX = camBlockX - reach;
        this.originY = camBlockY - reach;
        this.originZ = camBlockZ - reach;
        Arrays.fill(states, UNKNOWN);
    }

    /** State of an absolute voxel; outside the grid this is {@link #VISIBLE}. */
    public byte get(int x, int y, int z) {
        int idx = index(x, y, z);
        // Outside the grid reads VISIBLE so callers never cull what the cache cannot cover.
        if (idx < 0) return VISIBLE;
        return (byte) ((states[idx >> 2] >>> ((idx & 3) << 1)) & 3);
    }

    /** Sets the state of an absolute voxel; writes outside the grid are ignored. */
    public void set(int x, int y, int z, byte state) {
        int idx = index(x, y, z);
        if (idx < 0) return;
        int slot = idx >> 2;
        int shift = (idx & 3) << 1;
        // Clears the two bits of the cell before OR-ing in the state; state must be 0..3 or it
        // spills into a neighbouring cell.
        states[slot] = (byte) ((states[slot] & ~(3 << shift)) | (state << shift));
    }

    private int index(int x, int y, int z) {
        int ox = x - originX;
        int oy = y - originY;
        int oz = z - originZ;
        // OR of the offsets is negative if any one is, so a single test covers all three lower
        // bounds.
        if ((ox | oy | oz) < 0 || ox >= side || oy >= side || oz >= side) return -1;
        // Z varies fastest: cell (ox, oy, oz) sits at (ox * side + oy) * side + oz.
        return (ox * side + oy) * side + oz;
    }
}
