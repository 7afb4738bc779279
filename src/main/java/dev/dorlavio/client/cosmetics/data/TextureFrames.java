package dev.dorlavio.client.cosmetics.data;

/**
 * The pure frame math under animated data-cosmetic textures: which
 * upload a frame shows at a tick, how many uploads a strip expands
 * into, and how much neighbour a sub-frame blends.
 *
 * <p>A vertical-strip sheet is cut into frames of {@code frameHeight}
 * rows, shown in order. {@code frametime} holds each frame for that many
 * ticks; {@code interpolate} blends toward the next frame across those
 * ticks.
 */
public final class TextureFrames {
    private TextureFrames() {
    }

    /**
     * Vertical-strip frame count: one frame per {@code frameHeight} rows.
     * A height that is not a positive multiple is never sliced; those
     * sheets land as static images.
     */
    public static int frameCount(int imageHeight, int frameHeight) {
        // Zero or negative sizes and non-multiples return 1 rather than throwing, so callers
        // always get a usable count.
        if (frameHeight <= 0 || imageHeight <= 0 || imageHeight % frameHeight != 0) {
            return 1;
        }
        return Math.max(1, imageHeight / frameHeight);
    }

    /**
     * The frame index at a tick: {@code frametime} ticks per frame,
     * wrapping around the count. Floored both ways, so negative ticks
     * wrap back to the end.
     */
    public static int frameIndex(long tick, int frametime, int frameCount) {
        if (frameCount <= 1) {
            return 0;
        }
        int ft = Math.max(1, frametime);
        // floorDiv and floorMod keep negative ticks in range: tick -1 at frametime 2 over 3 frames
        // gives frame 2.
        long index = Math.floorDiv(tick, ft);
        return (int) Math.floorMod(index, (long) frameCount);
    }

    /**
     * Textures the frame table uploads for one sheet: with interpolation
     * every sub-frame of every frame gets its own texture, otherwise one
     * per frame.
     */
    public static int expandedCount(int frameCount, int frametime, boolean interpolate) {
        if (frameCount <= 1) {
            return 1;
        }
        int ft = Math.max(1, frametime);
        // Must match registerFrames' table length; e.g. 8 frames at frametime 5 interpolated gives
        // 40 textures.
        return interpolate ? frameCount * ft : frameCount;
    }

    /**
     * Client ticks each table texture shows. A static image answers 1.
     */
    public static int ticksPerTexture(int frameCount, int frametime, boolean interpolate) {
        if (frameCount <= 1) {
            return 1;
        }
        // With interpolation each sub-frame texture is held one tick, since the sub-frames already
        // spread the frametime.
        return interpolate ? 1 : Math.max(1, frametime);
    }

    /**
     * How far to blend toward frame n+1 for sub-frame {@code sub} of a
     * {@code frametime}-tick frame (sub = 0 is the frame itself,
     * returned 0) — e.g. at frametime 4, sub-frame 2 is an even 50/50
     * mix.
     */
    public static float blend(int sub, int frametime) {
        int ft = Math.max(1, frametime);
        // Sub-frames wrap modulo frametime, so sub equal to frametime maps back to 0, the
        // unblended frame.
        int s = Math.floorMod(sub, ft);
        return (float) s / ft;
    }
}
