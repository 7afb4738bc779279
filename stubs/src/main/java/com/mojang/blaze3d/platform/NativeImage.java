// Stand-in for the game's com.mojang.blaze3d.platform.NativeImage: not the real game; an RGBA image
// in native memory (one int per pixel, ABGR as the game stores it), read and written through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pixels;

    public NativeImage(int width, int height, boolean zero) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        // Memory is always zeroed here whatever the zero flag says, while the game's NativeImage
        // zeroes only when it is true and otherwise allocates without clearing.
        this.pixels = MemoryUtil.nmemCalloc(1L, (long) width * height * 4L);
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) {
            throw new IOException("Could not load image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.setPixel(x, y, decoded.getRGB(x, y));
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getPointer() {
        return pixels;
    }

    private long offset(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        if (pixels == 0L) {
            throw new IllegalStateException("Image is not allocated");
        }
        return pixels + ((long) y * width + x) * 4L;
    }

    private int getPixelABGR(int x, int y) {
        return MemoryUtil.memGetInt(offset(x, y));
    }

    private void setPixelABGR(int x, int y, int abgr) {
        MemoryUtil.memPutInt(offset(x, y), abgr);
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        return swapRedBlue(getPixelABGR(x, y));
    }

    /** Sets the pixel from ARGB. */
    public void setPixel(int x, int y, int argb) {
        setPixelABGR(x, y, swapRedBlue(argb));
    }

    private static int swapRedBlue(int c) {
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >>> 16) & 0xFF);
    }

    public void copyRect(NativeImage target, int srcX, int srcY, int dstX, int dstY, int w, int h,
            boolean flipX, boolean flipY) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = flipX ? w - 1 - x : x;
                int sy = flipY ? h - 1 - y : y;
                target.setPixelABGR(dstX + x, dstY + y, getPixelABGR(srcX + sx, srcY + sy));
            }
        }
    }

    private BufferedImage toBufferedImage() {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.setRGB(x, y, getPixel(x, y));
            }
        }
        return out;
    }

    public void writeToFile(Path path) throws IOException {
        if (!ImageIO.write(toBufferedImage(), "png", path.toFile())) {
            throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        if (pixels != 0L) {
            MemoryUtil.nmemFree(pixels);
            pixels = 0L;
        }
    }
}
