package dev.dorlavio.client.ui.slate;

import com.mojang.blaze3d.platform.Window;

import java.awt.Graphics2D;

import net.minecraft.network.chat.Component;

/**
 * A Slate window - a full panel that opens centred and can be dismissed,
 * with a close-X drawn through {@link Chrome}.
 *
 * <p>Owns what every window shares: the window rect (min/max clamps,
 * centring), the size factor, and the close affordance.
 */
public abstract class SlateWindow extends SlateScreen {
    /** Window rect in framebuffer px - filled by {@link #measureWindow}. */
    protected float winX, winY, winW, winH;

    /** Layer holding the close control. */
    protected SlateLayer ctrl;
    /** The close button's rect, framebuffer px. */
    protected float[] closeRect = new float[4];
    /** Close-X hover channel; {@link #paintCtrl} reads it. */
    protected final Motion.Tween closeHover = new Motion.Tween(0f);

    /** Minimum window size, CSS px. */
    protected static final float MIN_W = 720, MIN_H = 480;
    /** Width ceiling, CSS px. */
    protected static final float MAX_W = 1760;
    private static final float MARGIN_W = 160, MARGIN_H = 120;
    private static final float EDGE_W = 32, EDGE_H = 24;

    protected SlateWindow(Component title) {
        super(title);
    }

    /**
     * Reads the window size, computes the size factor {@code s}, and the
     * clamped, centred window rect.
     */
    protected final void measureWindow() {
        Window window = minecraft.getWindow();
        scale = window.getGuiScale();
        fbW = window.getWidth();
        fbH = window.getHeight();
        s = UiScale.menu(window, 752f, 504f);
        // The margin is kept until it would go under MIN_W; past that the window keeps MIN_W, but
        // never closer than EDGE_W to the framebuffer edges.
        float maxW = Math.min(fbW - dp(EDGE_W), Math.max(dp(MIN_W), fbW - dp(MARGIN_W)));
        winW = Math.min(dp(MAX_W), maxW);
        // The same rule as width, with the height margins; there is no height ceiling.
        winH = Math.min(fbH - dp(EDGE_H), Math.max(dp(MIN_H), fbH - dp(MARGIN_H)));
        winX = (fbW - winW) / 2f;
        winY = (fbH - winH) / 2f;
    }

    /** Draws the close-X into the ctrl layer. */
    protected final void paintCtrl(Graphics2D g) {
        // closeRect is in framebuffer px, so the layer origin is subtracted to draw in the ctrl
        // layer's own frame.
        Chrome.closeButton(g, closeRect[0] - ctrl.x(), closeRect[1] - ctrl.y(), s, closeHover.value(), hairline());
    }
}
