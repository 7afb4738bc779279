// Stand-in for the game's net.minecraft.client.gui.GuiGraphicsExtractor: not the real game. Every
// draw call records a plain element in the GuiRenderState and paints straight into one java.awt
// framebuffer of the window size (see framebuffer()); no GPU, no 3D.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private static BufferedImage framebuffer = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private static int frameScale = 1;

    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final int mouseX;
    public final int mouseY;

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /** Starts a frame: a cleared (opaque black) framebuffer of the window size at the given GUI scale. */
    public static synchronized void beginFrame(int width, int height, int guiScale) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        if (framebuffer.getWidth() != width || framebuffer.getHeight() != height) {
            framebuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        frameScale = Math.max(1, guiScale);
        Graphics2D g = framebuffer.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        g.dispose();
    }

    /** The composited GUI of the last frame, in window pixels (what Screenshot writes). */
    public static synchronized BufferedImage framebuffer() {
        return framebuffer;
    }

    public int guiWidth() {
        return (int) Math.ceil((double) framebuffer.getWidth() / frameScale);
    }

    public int guiHeight() {
        return (int) Math.ceil((double) framebuffer.getHeight() / frameScale);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        guiRenderState.nextStratum();
    }

    /** The real game blurs what lies below; the stand-in leaves it as it is. */
    public void blurBeforeThisStratum() {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        int minX = Math.min(x0, x1), minY = Math.min(y0, y1);
        int w = Math.abs(x1 - x0), h = Math.abs(y1 - y0);
        submit(null, minX, minY, w, h);
        Graphics2D g = graphics();
        g.setColor(new Color(color, true));
        g.fillRect(minX, minY, w, h);
        g.dispose();
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        submit(pipeline, x, y, width, height);
        BufferedImage src = image(texture);
        if (src == null || width <= 0 || height <= 0) return;
        // texture pixels per texture unit: the image may be larger than the declared texture size
        float kx = (float) src.getWidth() / textureWidth, ky = (float) src.getHeight() / textureHeight;
        int sx0 = Math.round(u * kx), sy0 = Math.round(v * ky);
        int sx1 = Math.round((u + uWidth) * kx), sy1 = Math.round((v + vHeight) * ky);
        Graphics2D g = graphics();
        g.drawImage(src, x, y, x + width, y + height, sx0, sy0, sx1, sy1, null);
        g.dispose();
    }

    /** GUI sprites live in the game's atlases, which the stand-in does not have: nothing is drawn. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        submit(pipeline, x, y, width, height);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight,
            int u, int v, int x, int y, int width, int height) {
        submit(pipeline, x, y, width, height);
    }

    /** The item's model is resolved (the stand-in has none) and only the slot's place is recorded. */
    public void item(ItemStack stack, int x, int y) {
        if (minecraft != null) {
            TrackingItemStackRenderState state = new TrackingItemStackRenderState();
            minecraft.getItemModelResolver().updateForTopItem(state, stack, minecraft.level, minecraft.player, 0);
        }
        submit(null, x, y, 16, 16);
    }

    /** No 3D in the stand-in: the entity's box is recorded, nothing is drawn. */
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf overrideCameraAngle, int x0, int y0, int x1, int y1) {
        submit(null, x0, y0, x1 - x0, y1 - y0);
    }

    /** Plain text in the stand-in font, and bitmap glyphs of the fonts styles name; returns the x after the text. */
    public int text(Font font, Component text, int x, int y, int color) {
        List<Object> runs = Font.runs(text);
        int w = font.width(runs);
        submit(null, x, y, w, font.lineHeight);
        if ((color >>> 24) == 0) color |= 0xFF000000;
        Graphics2D g = graphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(Font.AWT);
        g.setColor(new Color(color, true));
        int pen = x;
        for (Object run : runs) {
            if (run instanceof Font.Glyph glyph) {
                g.drawImage(glyph.image(), pen, y + Font.ASCENT - glyph.ascent(), glyph.width(), glyph.height(), null);
            } else {
                g.drawString((String) run, pen, y + Font.ASCENT);
            }
            pen += font.advance(run);
        }
        g.dispose();
        return x + w;
    }

    private void submit(RenderPipeline pipeline, int x, int y, int w, int h) {
        // transformMaxBounds only reads the pose, so no copy is needed.
        ScreenRectangle bounds = new ScreenRectangle(x, y, Math.max(0, w), Math.max(0, h)).transformMaxBounds(pose);
        guiRenderState.addGuiElement(new GuiElementRenderState.Plain(pipeline, bounds));
    }

    /** A Graphics2D on the framebuffer in GUI units, through the current pose. */
    private Graphics2D graphics() {
        Graphics2D g = framebuffer.createGraphics();
        AffineTransform t = AffineTransform.getScaleInstance(frameScale, frameScale);
        t.concatenate(new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21));
        g.setTransform(t);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        return g;
    }

    private BufferedImage image(Identifier id) {
        if (minecraft == null || id == null) return null;
        AbstractTexture texture = minecraft.getTextureManager().getTexture(id);
        // Only a DynamicTexture gives an image here, so a texture of any other kind is recorded
        // but not painted, unlike the game, which draws any texture.
        return texture instanceof DynamicTexture dynamic ? dynamic.image() : null;
    }
}
