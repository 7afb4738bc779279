// Stand-in for the game's net.minecraft.client.gui.Font: not the real game; widths and drawing use
// one plain java.awt font (9 GUI pixels a line) instead of the game's glyph atlases.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public class Font {
    static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private static final FontMetrics METRICS;
    static final int ASCENT;

    static {
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        var g = scratch.createGraphics();
        METRICS = g.getFontMetrics(AWT);
        g.dispose();
        ASCENT = Math.min(8, METRICS.getAscent());
    }

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : METRICS.stringWidth(text);
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
