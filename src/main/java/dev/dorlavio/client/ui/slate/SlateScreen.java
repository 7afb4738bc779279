package dev.dorlavio.client.ui.slate;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base class for Slate dialogs. Owns the scale-relative metrics every Slate
 * dialog shares, so a new dialog starts from these helpers instead of
 * copying them.
 */
public abstract class SlateScreen extends Screen {
    /** Vanilla guiScale and the live size factor. */
    protected int scale;
    protected float s;
    protected int fbW, fbH;

    protected SlateScreen(Component title) {
        super(title);
    }

    /** A CSS-px measurement scaled by the live size factor. */
    protected final float dp(float v) {
        return v * s;
    }

    /** Hairline width: the size factor rounded, at least one pixel. */
    protected final float hairline() {
        // s 1.6 gives 2px, and any s below 1.5 gives 1px.
        return Math.max(1f, Math.round(s));
    }

    /** Inclusive-left, exclusive-right point in a rect. */
    protected static boolean hit(double px, double py, float x, float y, float w, float h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** Section caption above a group. */
    protected final void groupTitle(Graphics2D g, String text, float x, float top) {
        Font f = Typeface.regular(dp(12), 0f);
        FontMetrics fm = g.getFontMetrics(f);
        Typeface.draw(g, f, text, x, top + fm.getAscent(), Ink.TEXT_MID);
    }
}
