package dev.dorlavio.client.features;

import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.Typeface;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A HUD overlay the player can switch on. Each one has a default anchor, offset and scale,
 * reports its size in dp, and paints its content into a {@link Graphics2D}. Shared helpers
 * for the plate and the text styles live here.
 */
public abstract class HudModule extends Module {
    protected HudModule(String id, String name, String description) {
        super(id, name, description, Category.HUD);
    }

    /** The anchor this module uses by default. */
    public abstract HudAnchor defaultAnchor();

    /** Default horizontal offset from the anchor, in dp. */
    public float defaultOffsetX() {
        return 16;
    }

    /** Default vertical offset from the anchor, in dp. */
    public float defaultOffsetY() {
        return 16;
    }

    /** Default scale of this widget. */
    public float defaultScale() {
        return 1.0f;
    }

    /** Box width in dp. */
    public abstract float widthDp(Minecraft mc);

    /** Box height in dp. */
    public abstract float heightDp(Minecraft mc);

    /** Identity of the drawn content. */
    public abstract Object contentKey(Minecraft mc);

    /** Whether the module still has animation of its own in progress. */
    public boolean animating() {
        return false;
    }

    /** Whether the widget shows at all. Defaults to {@code true}. */
    public boolean visible(Minecraft mc) {
        return true;
    }

    /** Whether the widget is short-lived feedback rather than a permanent readout. Defaults to {@code false}. */
    public boolean transientWidget() {
        return false;
    }

    /** Draws the content. */
    public abstract void paint(Graphics2D g, Minecraft mc, float x, float y, float scale);

    /** Optional hook for drawing sprites through the game's GUI pipeline. No-op by default. */
    public void extractSprites(GuiGraphicsExtractor graphics, Minecraft mc, float pxX, float pxY, int guiScale, float s) {}

    /** Draws the rounded background plate for a {@code w} x {@code h} box. */
    protected static void plate(Graphics2D g, float w, float h, float s) {
        float r = 10f * s;
        // The border is at least 1 px and otherwise follows the rounded scale, e.g. s = 2.4 gives
        // 2.
        float hairline = Math.max(1f, Math.round(s));
        Ink.plate(g, 0f, 0f, w, h, r, hairline, false);
    }

    protected static Font labelFont(float s) {
        return Typeface.semibold(10.5f * s, 0.09f);
    }

    protected static Font valueFont(float s) {
        return Typeface.semibold(14f * s, -0.01f);
    }

    protected static Font detailFont(float s) {
        return Typeface.medium(12f * s, 0f);
    }

    protected static Font subFont(float s) {
        return Typeface.regular(10.5f * s, 0f);
    }

    protected static float labelDp(String text) {
        // Measured at scale 1 after upper-casing, matching what label() draws, so dp widths agree
        // with the painted text.
        return Typeface.width(labelFont(1f), text.toUpperCase(Locale.ROOT));
    }

    protected static float valueDp(String text) {
        return Typeface.width(valueFont(1f), text);
    }

    protected static float detailDp(String text) {
        return Typeface.width(detailFont(1f), text);
    }

    protected static float subDp(String text) {
        return Typeface.width(subFont(1f), text);
    }

    /** Cached widths of fixed strings, measured once. */
    private static final Map<String, Float> LABEL_CONST_DP = new ConcurrentHashMap<>();
    private static final Map<String, Float> VALUE_CONST_DP = new ConcurrentHashMap<>();
    private static final Map<String, Float> DETAIL_CONST_DP = new ConcurrentHashMap<>();

    protected static float labelConstDp(String text) {
        // get-then-put may measure twice under contention; both results are equal, so the race
        // only costs time.
        Float cached = LABEL_CONST_DP.get(text);
        if (cached == null) {
            cached = labelDp(text);
            LABEL_CONST_DP.put(text, cached);
        }
        return cached;
    }

    protected static float valueConstDp(String text) {
        Float cached = VALUE_CONST_DP.get(text);
        if (cached == null) {
            cached = valueDp(text);
            VALUE_CONST_DP.put(text, cached);
        }
        return cached;
    }

    protected static float detailConstDp(String text) {
        Float cached = DETAIL_CONST_DP.get(text);
        if (cached == null) {
            cached = detailDp(text);
            DETAIL_CONST_DP.put(text, cached);
        }
        return cached;
    }

    protected static void label(Graphics2D g, String text, float x, float cy, float s) {
        label(g, text, x, cy, s, Float.MAX_VALUE);
    }

    protected static void label(Graphics2D g, String text, float x, float cy, float s, float maxW) {
        write(g, labelFont(s), text.toUpperCase(Locale.ROOT), x, cy, Ink.TEXT_LOW, maxW);
    }

    protected static void value(Graphics2D g, String text, float x, float cy, float s) {
        value(g, text, x, cy, s, Float.MAX_VALUE);
    }

    protected static void value(Graphics2D g, String text, float x, float cy, float s, float maxW) {
        write(g, valueFont(s), text, x, cy, Ink.TEXT_HI, maxW);
    }

    protected static void detail(Graphics2D g, String text, float x, float cy, float s) {
        detail(g, text, x, cy, s, Float.MAX_VALUE);
    }

    protected static void detail(Graphics2D g, String text, float x, float cy, float s, float maxW) {
        write(g, detailFont(s), text, x, cy, Ink.TEXT_HI, maxW);
    }

    protected static void sub(Graphics2D g, String text, float x, float cy, float s, float maxW) {
        write(g, subFont(s), text, x, cy, Ink.TEXT_MID, maxW);
    }

    protected static void labelRight(Graphics2D g, String text, float rightX, float cy, float s) {
        String up = text.toUpperCase(Locale.ROOT);
        // Right-aligned text is never trimmed; its left edge is rightX minus its own width at
        // scale s.
        write(g, labelFont(s), up, rightX - Typeface.width(labelFont(s), up), cy, Ink.TEXT_LOW, Float.MAX_VALUE);
    }

    protected static void valueRight(Graphics2D g, String text, float rightX, float cy, float s) {
        write(g, valueFont(s), text, rightX - Typeface.width(valueFont(s), text), cy, Ink.TEXT_HI, Float.MAX_VALUE);
    }

    /** Draws vertically centred text, trimmed to {@code maxW} unless it is {@link Float#MAX_VALUE}. */
    private static void write(Graphics2D g, Font font, String text, float x, float cy, Color color, float maxW) {
        // Float.MAX_VALUE is the marker for no limit, which skips the fitting call entirely.
        String shown = maxW == Float.MAX_VALUE ? text : Typeface.fit(font, text, maxW);
        // Text trimmed to nothing draws nothing.
        if (shown.isEmpty()) return;
        Typeface.drawCentered(g, font, shown, x, cy, color, false);
    }
}
