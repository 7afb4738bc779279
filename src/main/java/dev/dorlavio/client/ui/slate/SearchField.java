package dev.dorlavio.client.ui.slate;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Slate search field. The host owns the string and its editing and feeds
 * this only what paints.
 */
public final class SearchField {
    /** Clear-button size, logical px: 26px round, 8px from the right edge. */
    public static final float CLEAR_D = 26;
    public static final float CLEAR_INSET = 8;

    private static final float TEXT_X = 43;            // past the magnifier
    private static final float PAD_R = 14;             // text clip inset without the clear button
    private static final float PAD_R_CLEAR = 38;       // text clip inset with the clear button
    private static final int CARET_PHASE = 12;         // ticks per caret blink phase

    private int caretTicks;
    private final Motion.Tween clearHover = new Motion.Tween(0f);

    /** Call once per frame; true when the caret blink flips and wants a repaint. */
    public boolean tick() {
        caretTicks++;
        // Wants a repaint every 12 ticks, exactly when caretOn() flips.
        return caretTicks % CARET_PHASE == 0;
    }

    /** Call whenever the text changes, so the caret shows solid while the
     *  user is editing. */
    public void restartCaret() {
        // Back to phase zero, which caretOn() treats as visible.
        caretTicks = 0;
    }

    private boolean caretOn() {
        // Ticks 0-11 on, 12-23 off, and so on.
        return (caretTicks / CARET_PHASE) % 2 == 0;
    }

    /** Eases the clear button's hover highlight in while it is shown and
     *  under the pointer, out otherwise. */
    public void hoverClear(boolean live, boolean over) {
        clearHover.ease(live && over ? 1f : 0f, Motion.HOVER);
    }

    public void forgetHover() {
        clearHover.snap(0f);
    }

    /** The 26px round clear disc's rect, inset 8px from the field's right
     *  edge, vertically centred. */
    public static float[] clearRect(float[] field, float s) {
        // The rect is in the same frame as field, and everything is scaled by s; at s 2 the disc
        // is 52px, 16px in from the right edge.
        float d = CLEAR_D * s;
        return new float[] {
                field[0] + field[2] - CLEAR_INSET * s - d,
                field[1] + (field[3] - d) / 2f, d, d};
    }

    public static boolean overClear(double px, double py, float[] field, float s) {
        float[] c = clearRect(field, s);
        // The left and top edges count as inside and the right and bottom edges do not, matching
        // SlateScreen.hit.
        return px >= c[0] && px < c[0] + c[2] && py >= c[1] && py < c[1] + c[3];
    }

    /**
     * Paints one field: chrome, magnifier, the text or placeholder, caret,
     * and - when {@code showClear} - the round clear button.
     */
    public void paint(Graphics2D g, float ox, float oy, float[] field,
            String text, String placeholder, boolean showClear, float s, float hairline) {
        // field is absolute; subtracting the layer origin gives layer-local coordinates. Width and
        // height need no shift.
        float x = field[0] - ox, y = field[1] - oy, w = field[2], h = field[3];
        float radius = Metrics.RADIUS_CARD * s;
        Ink.card(g, x, y, w, h, radius, hairline);
        Ink.strokeRound(g, x, y, w, h, radius, hairline, Ink.INPUT_FOCUS);

        // magnifier: circle plus a short handle on the lower right
        float cy = y + h / 2f;
        float r = 5.5f * s;
        g.setColor(Ink.TEXT_LOW);
        g.setStroke(new BasicStroke(Math.max(1f, 1.5f * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        float mx = x + 13 * s;
        g.draw(new Ellipse2D.Float(mx, cy - r - 1.5f * s, 2 * r, 2 * r));
        g.draw(new Line2D.Float(mx + 2 * r - s, cy + r - 2.2f * s,
                mx + 2 * r + 3 * s, cy + r + 1.8f * s));

        boolean empty = text == null || text.isEmpty();
        float textSize = 15 * s;
        Font font = Typeface.regular(textSize, 0f);
        float textX = x + TEXT_X * s;
        float tail = (showClear ? PAD_R_CLEAR : PAD_R) * s;
        Shape before2 = g.getClip();
        // The text clip stops short of the clear button when it is shown and is never narrower
        // than s, even in a tiny field.
        g.clip(new Rectangle2D.Float(x, y, Math.max(s, w - tail), h));
        Typeface.drawCentered(g, font, empty ? placeholder : text,
                textX, cy, empty ? Ink.SEARCH_TEXT : Ink.TEXT_HI, false);

        if (caretOn()) {
            // The caret sits one s past the text end, or at the text start while the placeholder
            // is showing.
            float caretX = textX + (empty ? 0 : Typeface.width(g, font, text)) + s;
            g.setColor(Ink.TEXT_HI);
            g.fill(new Rectangle2D.Float(caretX, cy - 8 * s, Math.max(1f, s), 16 * s));
        }
        // Restores the caller's clip so the clear button is drawn outside the text clip.
        g.setClip(before2);

        if (!showClear) return;
        float[] clear = clearRect(field, s);
        float bx = clear[0] - ox, by = clear[1] - oy, bd = clear[2];
        float hv = clearHover.value();
        // Below a tiny hover value the fill would be invisible, so it is skipped.
        if (hv > 0.003f) Ink.fillRound(g, bx, by, bd, bd, bd / 2f, Ink.fade(Ink.SURFACE_3, hv));
        g.setColor(Ink.lerp(Ink.TEXT_LOW, Ink.TEXT_HI, hv));
        g.setStroke(new BasicStroke(Math.max(1f, 1.3f * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        float k = 3.5f * s, ccx = bx + bd / 2, ccy = by + bd / 2;
        g.draw(new Line2D.Float(ccx - k, ccy - k, ccx + k, ccy + k));
        g.draw(new Line2D.Float(ccx + k, ccy - k, ccx - k, ccy + k));
    }
}
