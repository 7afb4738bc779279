package dev.dorlavio.client.ui.slate;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.IntBuffer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * A dynamic texture painted with Java2D and drawn as an ordinary GUI
 * textured blit.
 *
 * <p>Lifecycle: {@link #place} allocates and registers the texture,
 * {@link #paintIfDirty} redraws it through Ink.quality() in the texture's own
 * pixel frame - aligned to whole guiScale steps - and {@link #close}
 * releases it.
 */
public final class SlateLayer implements AutoCloseable {
    private final Identifier id;
    private BufferedImage image;
    private DynamicTexture texture;
    // placement in the current guiScale pixel frame
    private int pxX, pxY, pxW, pxH;
    private boolean dirty = true;

    public SlateLayer(String name) {
        this.id = Identifier.fromNamespaceAndPath("cinder", "slate/" + name);
    }

    /** Places the layer over a pixel rect, snapped outward to guiScale steps;
     *  reallocates when that rect changes. */
    public void place(int x, int y, int w, int h, int scale) {
        // Snaps outward: x 5 and w 10 at scale 3 give the span 3..15, so the texture maps to whole
        // GUI pixels.
        int x0 = Math.floorDiv(x, scale) * scale;
        int y0 = Math.floorDiv(y, scale) * scale;
        int x1 = ceilDiv(x + w, scale) * scale;
        int y1 = ceilDiv(y + h, scale) * scale;
        // An unchanged rect keeps the current texture; only a new rect frees and reallocates.
        if (x0 == pxX && y0 == pxY && x1 - x0 == pxW && y1 - y0 == pxH && image != null) return;
        free();
        pxX = x0;
        pxY = y0;
        // At least one guiScale step on each side, so an empty rect still blits one GUI pixel.
        pxW = Math.max(scale, x1 - x0);
        pxH = Math.max(scale, y1 - y0);
        image = new BufferedImage(pxW, pxH, BufferedImage.TYPE_INT_ARGB);
        texture = new DynamicTexture(id::toString, pxW, pxH, true);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        dirty = true;
    }

    private static int ceilDiv(int a, int b) {
        // Rounds up for negatives too, e.g. ceilDiv(-5, 3) is -1.
        return -Math.floorDiv(-a, b);
    }

    public int x() { return pxX; }
    public int y() { return pxY; }
    public int width() { return pxW; }
    public int height() { return pxH; }

    /** Marks the layer for repaint - call when its content changes. */
    public void invalidate() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Repaints when dirty. {@code painter} receives a cleared Graphics2D in
     *  the layer's own pixel frame. */
    public void paintIfDirty(Consumer<Graphics2D> painter) {
        if (!dirty || image == null) return;
        // Cleared before painting, so invalidate() from inside the painter queues another pass.
        dirty = false;
        Graphics2D g = image.createGraphics();
        try {
            Ink.quality(g);
            Composite old = g.getComposite();
            // Clear composite wipes the pixels to fully transparent; a plain fill would blend with
            // what was drawn before.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, pxW, pxH);
            g.setComposite(old);
            painter.accept(g);
        } finally {
            g.dispose();
        }
        upload();
    }

    private void upload() {
        NativeImage pixels = texture.getPixels();
        // With no native pixel buffer there is nothing to copy into, so the upload is skipped.
        if (pixels == null) return;
        int[] src = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        // NativeImage stores ABGR, java.awt ARGB: swap R/B as we copy
        IntBuffer dst = MemoryUtil.memIntBuffer(pixels.getPointer(), pxW * pxH);
        for (int i = 0; i < src.length; i++) {
            int argb = src[i];
            // Alpha and green stay in place; red and blue trade bytes.
            dst.put(i, (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF));
        }
        texture.upload();
    }

    /** Blits the layer in GUI coordinates. {@code scale} is the current guiScale. */
    public void blit(GuiGraphicsExtractor graphics, int scale) {
        if (image == null) return;
        graphics.blit(RenderPipelines.GUI_TEXTURED, id,
                pxX / scale, pxY / scale, 0, 0, pxW / scale, pxH / scale, pxW, pxH, pxW, pxH);
    }

    private void free() {
        if (texture != null) {
            // Releasing the texture and dropping the image together makes image == null the
            // unplaced state every other method checks.
            Minecraft.getInstance().getTextureManager().release(id);
            texture = null;
            image = null;
        }
    }

    @Override
    public void close() {
        free();
    }
}
