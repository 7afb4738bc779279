package dev.dorlavio.client.cosmetics;

import java.io.IOException;

/**
 * Reads only the IHDR of a PNG — the bytes that declare the image size — without decoding a
 * single pixel.
 *
 * <p>One signature compare, one chunk-name compare, two big-endian reads — the whole parse.
 * {@link #require} lets callers reject oversized images before handing them to a decoder.</p>
 */
public final class PngHeader {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    /** signature (8) + IHDR length (4) + IHDR type (4) + width (4) + height (4). */
    private static final int HEADER_BYTES = 24;

    private PngHeader() {}

    /**
     * {@code {width, height}}. {@link IOException} for anything that is not a PNG or cannot
     * be one.
     */
    public static int[] size(byte[] png) throws IOException {
        // The 24-byte minimum covers every fixed offset read below, up to the height at bytes
        // 20–23.
        if (png == null || png.length < HEADER_BYTES) {
            throw new IOException("not a PNG: " + (png == null ? "no bytes" : png.length + " bytes"));
        }
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (png[i] != SIGNATURE[i]) {
                throw new IOException("not a PNG: bad signature");
            }
        }
        // A PNG's first chunk must be IHDR.
        if (png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') {
            throw new IOException("not a PNG: first chunk is not IHDR");
        }
        // Big-endian, e.g. bytes 00 00 01 00 read as 256.
        int width = int32(png, 16);
        int height = int32(png, 20);
        // IHDR mandates width, height ≥ 1; values with the top bit set read as negative here.
        if (width <= 0 || height <= 0) {
            throw new IOException("PNG declares " + width + "x" + height);
        }
        return new int[] {width, height};
    }

    /**
     * {@link #size} plus the gate itself: throws unless the image is at or under the limits.
     *
     * @param maxWidth  pixels
     * @param maxHeight pixels
     * @param what      names the texture in the exception message
     */
    public static int[] require(byte[] png, int maxWidth, int maxHeight, String what) throws IOException {
        int[] size = size(png);
        // The limits are inclusive: a 256x256 image passes a 256x256 limit.
        if (size[0] > maxWidth || size[1] > maxHeight) {
            throw new IOException(what + ": " + size[0] + "x" + size[1] + " exceeds "
                    + maxWidth + "x" + maxHeight + " (" + png.length + " compressed bytes)");
        }
        return size;
    }

    private static int int32(byte[] b, int at) {
        // The 0xFF masks stop byte sign-extension from corrupting the combined value.
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16)
                | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }
}
