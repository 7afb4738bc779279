package dev.dorlavio.client.perf;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.ScreenArea;

/**
 * Per-frame memo of the union of a list's element bounds, keyed by the identity of the list. The
 * union is extended incrementally as the list grows within a frame; a list that shrank is rescanned
 * from the start. Slots are tagged with a frame counter advanced by {@link #nextFrame}. Render
 * thread only.
 */
public final class GuiStrataIndex {
    /**
     * Power of two for the mask in slot(); larger than the item cache since many lists may be
     * asked about per frame.
     */
    private static final int SLOTS = 2048;
    private static final int SLOT_MASK = SLOTS - 1;

    private final Object[] key = new Object[SLOTS];
    private final int[] stamp = new int[SLOTS];
    private final int[] covered = new int[SLOTS];
    private final int[] left = new int[SLOTS];
    private final int[] top = new int[SLOTS];
    private final int[] right = new int[SLOTS];
    private final int[] bottom = new int[SLOTS];
    private final boolean[] blank = new boolean[SLOTS];

    /**
     * Frame starts at 1 so the zero-filled stamps of unused slots never match.
     */
    private int frame = 1;

    public void nextFrame() {
        // Wrapping would eventually make stale stamps match again; at the limit all tags are wiped
        // and counting restarts at 1.
        if (++frame == Integer.MAX_VALUE) {
            Arrays.fill(stamp, 0);
            Arrays.fill(key, null);
            frame = 1;
        }
    }

    /**
     * True if the rectangle is proven disjoint from the union of the list's element bounds (or no
     * element has bounds). False when that is not proven, including when another list holds the
     * slot this frame.
     */
    public boolean provenDisjoint(List<? extends ScreenArea> list, ScreenRectangle rect) {
        int size = list.size();
        int i = slot(list);
        if (stamp[i] != frame) {
            stamp[i] = frame;
            key[i] = list;
            covered[i] = 0;
            blank[i] = true;
        } else if (key[i] != list) {
            return false;
        } else if (covered[i] > size) {
            covered[i] = 0;
            blank[i] = true;
        }
        // Only elements appended since the last call are scanned, so repeated queries on a growing
        // list stay linear overall.
        for (int k = covered[i]; k < size; k++) {
            ScreenRectangle bounds = list.get(k).bounds();
            if (bounds == null) {
                continue;
            }
            if (blank[i]) {
                blank[i] = false;
                left[i] = bounds.left();
                top[i] = bounds.top();
                right[i] = bounds.right();
                bottom[i] = bounds.bottom();
            } else {
                left[i] = Math.min(left[i], bounds.left());
                top[i] = Math.min(top[i], bounds.top());
                right[i] = Math.max(right[i], bounds.right());
                bottom[i] = Math.max(bottom[i], bounds.bottom());
            }
        }
        // Marks elements up to size as folded in; the next call resumes from here.
        covered[i] = size;
        if (blank[i]) {
            return true;
        }
        // Edge-touching counts as disjoint: a union whose left equals the rect's right shares no
        // pixels, since right and bottom are exclusive.
        return left[i] >= rect.right() || right[i] <= rect.left() || top[i] >= rect.bottom() || bottom[i] <= rect.top();
    }

    private static int slot(Object list) {
        int h = System.identityHashCode(list);
        h ^= h >>> 16;
        return h & SLOT_MASK;
    }
}
