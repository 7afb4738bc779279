// Stand-in for the game's net.minecraft.client.renderer.texture.DynamicTexture: not the real game.
// upload() copies the NativeImage pixels into a java.awt image that GUI blits draw from.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.IntBuffer;
import java.util.function.Supplier;

import org.lwjgl.system.MemoryUtil;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;
    private BufferedImage uploaded;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        upload();
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean zero) {
        this(label, new NativeImage(width, height, zero));
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        if (pixels == null || pixels.getPointer() == 0L) {
            uploaded = null;
            return;
        }
        int w = pixels.getWidth(), h = pixels.getHeight();
        if (uploaded == null || uploaded.getWidth() != w || uploaded.getHeight() != h) {
            uploaded = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        // NativeImage holds ABGR ints; java.awt wants ARGB
        IntBuffer src = MemoryUtil.memIntBuffer(pixels.getPointer(), w * h);
        int[] dst = ((DataBufferInt) uploaded.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < dst.length; i++) {
            int c = src.get(i);
            dst[i] = (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >>> 16) & 0xFF);
        }
    }

    /** What the last upload() put "on the GPU": the stand-in blits draw from it. */
    public BufferedImage image() {
        return uploaded;
    }

    @Override
    public String toString() {
        return "DynamicTexture[" + label.get() + "]";
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        uploaded = null;
    }
}
