package dev.dorlavio.client.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.analytics.SessionSummary;
import dev.dorlavio.client.features.FeaturesConfig;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.LayoutShare;
import dev.dorlavio.client.features.DorlavioHud;
import dev.dorlavio.client.features.VanillaHudModule;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.Motion;
import dev.dorlavio.client.ui.slate.SlateLayer;
import dev.dorlavio.client.ui.slate.SlateScreen;
import dev.dorlavio.client.ui.slate.Typeface;
import dev.dorlavio.client.ui.slate.UiScale;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * In-game HUD placement mode. Deliberately <em>transparent</em>: the world and
 * the live rendered HUD stay untouched underneath, so what you drag is what
 * you get.
 *
 * <p>Interaction: drag any widget to move it (it snaps to screen margins and
 * to other widgets' edges/centres, with a live guide line); scroll over a
 * widget to resize it (near 1.00 locks to 100%); double-click a widget to
 * reset it. Hold {@code Shift} for a free-aim drag without snapping; Esc
 * returns to the menu.
 *
 * <p>Everything on top of the transparent world — chrome, frames, guides —
 * is painted with a {@link Graphics2D} in Dorlavio ink, so the editor reads as
 * part of the app.
 */
public final class HudEditorScreen extends SlateScreen {

    /** Snap distance in dp; screen margins used for edge snapping. */
    private static final float SNAP_DP = 6f;
    private static final float MARGIN_DP = 16f;
    /** Faint padding kept between a toolbar slot and anything it overlaps. */
    private static final float DODGE_PAD_DP = 8f;

    /** Toolbar and toast labels, shared by measuring and painting. */
    private static final String COPY_LABEL = "Copy layout code";
    private static final String PASTE_LABEL = "Paste";
    private static final String UNDO_LABEL = "Undo";

    /**
     * Toolbar seats, tried in order by {@link #dodgeToolbar()}:
     * 0 = top-centre, 1 = top-right, 2 = top-left, 3 = bottom-centre
     * (above the hint), 4 = bottom-right, 5 = bottom-left.
     */
    private static final int TOOLBAR_SLOTS = 6;

    /** Height of the status toast and its gap to the toolbar, in dp. */
    private static final float CHIP_H_DP = 32f;
    private static final float CHIP_GAP_DP = 8f;

    private SlateLayer overlay;
    private SlateLayer hint;
    private String hintText;

    private HudModule dragging;
    private float dragOffX;
    private float dragOffY;
    private String hoveredId;
    /** Copy / paste button rects, set each frame. */
    private final float[] copyRect = new float[4];
    private final float[] pasteRect = new float[4];
    private boolean toolbarPlaced;
    private boolean copyHover;
    private boolean pasteHover;
    /** Measured button/section widths in px — set in init(), shared by layout + painter. */
    private float copyW;
    private float pasteW;
    private float toolbarW;
    private float toolbarH;
    /** Eased (x, y) px of the movable toolbar's top-left. */
    private Motion.Tween toolbarX;
    private Motion.Tween toolbarY;
    /** Seat index the toolbar is gliding towards. */
    private int toolbarSlot;

    /** Transient status toast ("Layout code copied") + when it lapses. */
    private String status;
    private long statusUntil;
    /** Rect of the status toast's pill + its measured width (px). */
    private final float[] statusRect = new float[4];
    /** Rect of the toast's Undo pill, shown only while {@link #undoIds} is non-empty. */
    private final float[] undoRect = new float[4];
    private float statusW;
    private float undoW;
    /**
     * Ids removed during the current toast — cleared with it, so a later toast
     * never offers to undo an older removal. Empty list = nothing to undo.
     */
    private final List<String> undoIds = new ArrayList<>();
    private boolean undoHover;
    private final Motion.Tween undoHoverT = new Motion.Tween(0f);

    /**
     * Contextual chip row floating above the manipulated widget (hovered, or
     * the one being dragged): the live position/scale readout plus the
     * settings + remove tabs. {@link #chipFor} is the widget it was built for;
     * null = no row. All rects are laid out by {@link #layoutChipRow()}.
     */
    private String chipFor;
    /** "Clock   ·   Top right   x 16   y 16   ·   130%" — readout text + its px width. */
    private String chipText;
    private float chipTextW;
    private final float[] rowRect = new float[4];
    private final float[] chipRect = new float[4];
    private final float[] settingsRect = new float[4];
    private final float[] removeRect = new float[4];
    /**
     * Row + the band between it and the widget, so a cursor crossing the gap
     * into the tabs keeps them alive.
     */
    private final float[] actionZone = new float[4];
    private boolean actionsShown;
    private boolean settingsShown;
    private boolean settingsHover;
    private boolean removeHover;
    private final Motion.Tween settingsHoverT = new Motion.Tween(0f);
    private final Motion.Tween removeHoverT = new Motion.Tween(0f);
    /** Last readout inputs; the chip text is rebuilt only when one of them changes. */
    private String readoutId;
    private HudAnchor readoutAnchor;
    private int readoutX;
    private int readoutY;
    private int readoutScale;
    /**
     * When a row button was last clicked. Double-clicks landing within 500 ms
     * of a chrome click are swallowed, so they can't act on whatever moved
     * under the cursor.
     */
    private long chromeClickAt;

    /** Eased emphasis 0..1 per widget frame id; animates on hover/drag. */
    private final Map<String, Motion.Tween> frameGlow = new HashMap<>();
    /** Live snap guide segments to paint this frame. */
    private final List<float[]> guides = new ArrayList<>();
    private boolean overlayDirty = true;
    private final Motion.Tween copyHoverT = new Motion.Tween(0f);
    private final Motion.Tween pasteHoverT = new Motion.Tween(0f);
    /** Pixel inset of the hint strip's shadow halo around the pill. */
    private float hintShadowPad;

    /** The spot this editor was opened from; Esc returns there. */
    private final DorlavioScreen.Spot parentSpot;

    public HudEditorScreen(Screen parent) {
        // The return spot is taken only from a DorlavioScreen parent. Otherwise it is null and Esc
        // goes to DorlavioScreen.at(null).
        this(parent instanceof DorlavioScreen menu ? menu.spot() : null);
    }

    private HudEditorScreen(DorlavioScreen.Spot parentSpot) {
        super(Component.literal("Dorlavio HUD Editor"));
        this.parentSpot = parentSpot;
    }

    /** Opens an editor that returns to the given spot. */
    static HudEditorScreen returningTo(DorlavioScreen.Spot parentSpot) {
        return new HudEditorScreen(parentSpot);
    }

    @Override
    @SuppressWarnings("null")
    protected void init() {
        // Record that the editor was used this session.
        SessionSummary.feature("hud_editor");
        Window ww = minecraft.getWindow();
        scale = ww.getGuiScale();
        fbW = ww.getWidth();
        fbH = ww.getHeight();
        s = UiScale.overlay(ww);

        // The layers survive a re-init such as a resize and are only re-placed. They are closed in
        // removed().
        if (overlay == null) {
            overlay = new SlateLayer("editor/overlay");
            hint = new SlateLayer("editor/hint");
        }
        overlay.place(0, 0, fbW, fbH, scale);

        Font hf = Typeface.regular(dp(12.5f), 0f);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D mg = probe.createGraphics();
        Ink.quality(mg);
        hintText = "drag to move \u00b7 scroll over a widget to resize \u00b7 double-click to reset"
                + " \u00b7 hold shift to place freely \u00b7 esc saves";
        // The pill hugs its text; if the full line can't fit, a complete
        // shorter line beats a clipped one.
        float pad = dp(18f);
        float maxW = fbW - dp(32f);
        float hintW = Typeface.width(mg, hf, hintText) + 2f * pad;
        // The shorter fallback line is still capped at maxW, so the pill never exceeds the screen
        // minus 32 dp.
        if (hintW > maxW) {
            hintText = "drag to move \u00b7 scroll to resize \u00b7 double-click resets \u00b7 esc saves";
            hintW = Math.min(Typeface.width(mg, hf, hintText) + 2f * pad, maxW);
        }
        copyW = Typeface.width(mg, hf, COPY_LABEL) + 2f * dp(18f);
        pasteW = Typeface.width(mg, hf, PASTE_LABEL) + 2f * dp(18f);
        undoW = Typeface.width(mg, hf, UNDO_LABEL) + 2f * dp(18f);
        // A toast showing during a resize is remeasured at the new scale.
        if (status != null) statusW = Typeface.width(mg, hf, status) + 2f * dp(18f);
        // Chip readouts live in the shared overlay layer and survive a rebuild —
        // forget them so the first frame repaints them at the NEW window metrics.
        readoutId = null;
        toolbarW = copyW + dp(8f) + pasteW;
        toolbarH = dp(36f);
        mg.dispose();
        float hintH = dp(37f);
        // The layer clips its contents, so it grows by a halo on every side
        // for the shadow and the pill is painted inset by it.
        hintShadowPad = dp(20f);
        // The layer is offset by the halo on each side, so the visible pill sits centred with its
        // bottom 20 dp above the screen edge.
        hint.place((int) ((fbW - hintW) / 2f - hintShadowPad), (int) (fbH - hintH - dp(20f) - hintShadowPad),
                (int) (hintW + 2f * hintShadowPad), (int) (hintH + 2f * hintShadowPad), scale);

        // (Re)seat the toolbar glide on whatever the live strip widths are.
        toolbarSlot = 0;
        float[] first = toolbarSlotPos(0);
        if (toolbarX == null) {
            toolbarX = new Motion.Tween(first[0]);
            toolbarY = new Motion.Tween(first[1]);
        } else {
            toolbarX.snap(first[0]);
            toolbarY.snap(first[1]);
        }
        overlayDirty = true;
        DorlavioHud.editorPass = true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        double mcx = mx * scale;
        double mcy = my * scale;
        String over = targetAt(mcx, mcy);
        if (!Objects.equals(over, hoveredId)) {
            hoveredId = over;
            overlayDirty = true; // re-paint the hover frames
        }

        // While a toast is up the overlay repaints every frame; on expiry the
        // toast and its undo go away together.
        if (status != null) {
            overlayDirty = true;
            // An expired toast clears undoIds, so Undo can never outlive the message that offered
            // it.
            if (System.currentTimeMillis() > statusUntil) {
                status = null;
                undoIds.clear(); // the undo expired WITH its toast — never an orphaned button
            }
        }

        // Cheap every-frame tick: ease each widget's frame glow toward its target.
        for (HudModule m : FeaturesManager.hudModules()) {
            boolean isDrag = dragging != null && dragging.id().equals(m.id());
            boolean isHover = m.id().equals(hoveredId);
            float target = isDrag ? 1f : isHover ? 0.55f : 0.22f;
            // Glow targets are 1 while dragged, 0.55 while hovered and 0.22 at rest. Tweens are
            // created lazily, starting at the resting value.
            frameGlow.computeIfAbsent(m.id(), k -> new Motion.Tween(0.22f)).ease(target, 0.15f);
        }
        // Docking: the toolbar seat is chosen FROM the live widget geometry,
        // then eased there.
        dodgeToolbar();
        // Motion.tick reporting ongoing animation forces a repaint, so eased values keep advancing
        // on screen.
        if (Motion.tick()) overlayDirty = true; // something is still animating

        // Live pill rects at the eased toolbar position.
        float tx = toolbarX.value();
        float ty = toolbarY.value();
        copyRect[0] = tx;
        copyRect[1] = ty;
        copyRect[2] = copyW;
        copyRect[3] = toolbarH;
        pasteRect[0] = tx + copyW + dp(8f);
        pasteRect[1] = ty;
        pasteRect[2] = pasteW;
        pasteRect[3] = toolbarH;
        toolbarPlaced = true;

        // Status toast beside the toolbar (re-clamped every frame so it tracks
        // the eased toolbar); the undo affordance only while a removal is undoable.
        layoutStatus();

        // The real HUD is rendered here each frame. editorPass, set in init, stays on until
        // removed().
        DorlavioHud.instance().render(g, minecraft); // the REAL, editable HUD

        // Chip row above the manipulated widget — layout may mark the shared
        // overlay dirty (a fresh readout value / a new geometry), so the skip
        // test below reads the FINAL state.
        layoutChipRow();

        // Hover state; the overlay is only repainted when something changed.
        boolean onRow = actionsShown && inRect(rowRect, mcx, mcy);
        boolean onSettings = settingsShown && inRect(settingsRect, mcx, mcy);
        boolean onRemove = actionsShown && inRect(removeRect, mcx, mcy);
        // While the cursor is over the chip row, the toolbar and undo pills beneath it report no
        // hover, so only one control lights up.
        boolean onUndo = !onRow && !undoIds.isEmpty() && inRect(undoRect, mcx, mcy);
        boolean onCopy = !onRow && inRect(copyRect, mcx, mcy);
        boolean onPaste = !onRow && inRect(pasteRect, mcx, mcy);
        if (onCopy != copyHover || onPaste != pasteHover || onUndo != undoHover
                || onSettings != settingsHover || onRemove != removeHover) {
            copyHover = onCopy;
            pasteHover = onPaste;
            undoHover = onUndo;
            settingsHover = onSettings;
            removeHover = onRemove;
            overlayDirty = true;
        }
        copyHoverT.ease(onCopy ? 1f : 0f, 0.15f);
        pasteHoverT.ease(onPaste ? 1f : 0f, 0.15f);
        undoHoverT.ease(onUndo ? 1f : 0f, 0.15f);
        settingsHoverT.ease(onSettings ? 1f : 0f, 0.15f);
        removeHoverT.ease(onRemove ? 1f : 0f, 0.15f);

        // invalidate runs only when something changed, so an idle editor reuses the last painted
        // overlay.
        if (overlayDirty) {
            overlay.invalidate();
            overlayDirty = false;
        }
        overlay.paintIfDirty(this::paintOverlay);
        hint.paintIfDirty(this::paintHint);
        overlay.blit(g, scale);
        hint.blit(g, scale);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Intentionally nothing — the world/HUD behind is the whole point.
    }

    // ---------- overlay painting (vector on a transparent ARGB layer) --------

    private void paintOverlay(Graphics2D g) {
        float hl = hairline();
        float rad = dp(10f);

        // Rule-of-thirds grid — a whisper of structure, like a dot grid.
        g.setColor(Ink.alpha(Color.WHITE, 0.04f));
        g.setStroke(new BasicStroke(hl));
        for (int i = 1; i <= 2; i++) {
            float gx = fbW * i / 3f;
            float gy = fbH * i / 3f;
            g.drawLine(Math.round(gx), 0, Math.round(gx), fbH);
            g.drawLine(0, Math.round(gy), fbW, Math.round(gy));
        }

        // One frame per live widget; emphasis is eased, not toggled.
        // Each frame gets a dark shadow stroke first, then the ink stroke on
        // top, so the border reads on any backdrop.
        float hairH = Math.max(1f, hl) + 2f;
        for (HudModule m : FeaturesManager.hudModules()) {
            float[] r = DorlavioHud.LAST_RECTS.get(m.id());
            if (r == null) continue;
            boolean drag = dragging != null && dragging.id().equals(m.id());
            boolean hover = m.id().equals(hoveredId);
            Motion.Tween t = frameGlow.get(m.id());
            // If no tween exists yet, the frame uses the same targets as the glow tick, so the
            // first paint matches.
            float e = t != null ? t.value() : drag ? 1f : hover ? 0.55f : 0.22f;
            g.setStroke(new BasicStroke(hairH));
            // The shadow alpha grows with emphasis, from 0.10 at rest up to 0.45.
            g.setColor(Ink.alpha(Color.BLACK, 0.35f * e + 0.10f));
            g.drawRoundRect(Math.round(r[0] - 2f), Math.round(r[1] - 2f),
                    Math.round(r[2] + 4f), Math.round(r[3] + 4f), Math.round(rad), Math.round(rad));
            g.setColor(Ink.alpha(Color.WHITE, e));
            g.setStroke(new BasicStroke(Math.max(1f, hl)));
            g.drawRoundRect(Math.round(r[0] - 2f), Math.round(r[1] - 2f),
                    Math.round(r[2] + 4f), Math.round(r[3] + 4f), Math.round(rad), Math.round(rad));
        }

        // Toolbar, status toast and the widget chip row.
        paintSharePills(g, hl);
        paintChipRow(g, hl);

        // Live snap guides over the top of everything.
        for (float[] seg : guides) {
            g.setColor(Ink.alpha(Color.BLACK, 0.40f));
            g.setStroke(new BasicStroke(hl + 2f));
            g.drawLine(Math.round(seg[0]), Math.round(seg[1]), Math.round(seg[2]), Math.round(seg[3]));
            g.setColor(Ink.alpha(Color.WHITE, 0.50f));
            g.setStroke(new BasicStroke(hl));
            g.drawLine(Math.round(seg[0]), Math.round(seg[1]), Math.round(seg[2]), Math.round(seg[3]));
        }
    }

    // ---------- toolbar docking ----------

    /**
     * Top-left seat (px) for toolbar slot {@code idx}; slot 3 sits just above
     * the hint pill. Slots are a pure function of live geometry, so
     * resolution and painting always agree.
     */
    private float[] toolbarSlotPos(int idx) {
        float m = dp(18f);
        return switch (idx) {
            case 1 -> new float[] { fbW - toolbarW - m, m };
            case 2 -> new float[] { m, m };
            case 3 -> new float[] { (fbW - toolbarW) / 2f,
                    (hint != null ? hint.y() : fbH - dp(58f)) - toolbarH - dp(10f) };
            case 4 -> new float[] { fbW - toolbarW - m, fbH - toolbarH - m };
            case 5 -> new float[] { m, fbH - toolbarH - m };
            default -> new float[] { (fbW - toolbarW) / 2f, m };
        };
    }

    /**
     * Sticky docking: only when the CURRENT slot is covered by a widget (or
     * the hint pill) does the toolbar move, to the first slot with the least
     * coverage; a free slot ends the search. The toolbar then glides there.
     */
    private void dodgeToolbar() {
        // The seat only changes when the current one becomes covered. This keeps the toolbar from
        // jumping between equally free seats as widgets move.
        if (overlap(toolbarSlotPos(toolbarSlot)) > 0f) {
            float best = Float.MAX_VALUE;
            for (int i = 0; i < TOOLBAR_SLOTS; i++) {
                float o = overlap(toolbarSlotPos(i));
                if (o < best) { best = o; toolbarSlot = i; }
                // Ties keep the earliest slot because the comparison is strict. The search stops
                // at the first slot with zero coverage.
                if (best == 0f) break;
            }
        }
        float[] pos = toolbarSlotPos(toolbarSlot);
        toolbarX.to(pos[0], 0.20f);
        toolbarY.to(pos[1], 0.20f);
    }

    /** Total px² the toolbar would cover at a given top-left seat. */
    private float overlap(float[] pos) {
        // Keep-out = widget + a faint pad, so the toolbar never kisses a frame.
        float pad = dp(DODGE_PAD_DP);
        float x = pos[0] - pad;
        float y = pos[1] - pad;
        float w = toolbarW + 2f * pad;
        float h = toolbarH + 2f * pad;
        float total = 0f;
        for (float[] r : DorlavioHud.LAST_RECTS.values()) {
            total += intersection(x, y, w, h, r[0], r[1], r[2], r[3]);
        }
        if (hint != null) {
            total += intersection(x, y, w, h, hint.x(), hint.y(), hint.width(), hint.height());
        }
        return total;
    }

    private static float intersection(float ax, float ay, float aw, float ah,
                                      float bx, float by, float bw, float bh) {
        float ox = Math.min(ax + aw, bx + bw) - Math.max(ax, bx);
        float oy = Math.min(ay + ah, by + bh) - Math.max(ay, by);
        // Areas that don't overlap, or only touch at an edge, contribute 0.
        return (ox > 0f && oy > 0f) ? ox * oy : 0f;
    }

    private void paintSharePills(Graphics2D g, float hl) {
        if (!toolbarPlaced) return;
        Font f = Typeface.regular(dp(12.5f), 0f);
        paintPill(g, f, COPY_LABEL, copyRect, copyHoverT.value(), hl);
        paintPill(g, f, PASTE_LABEL, pasteRect, pasteHoverT.value(), hl);
        // A status toast hangs next to the toolbar, its undo pill right beside it.
        if (status != null) {
            Ink.plate(g, statusRect[0], statusRect[1], statusRect[2], statusRect[3], statusRect[3] / 2f, hl);
            Typeface.drawCentered(g, f, status, statusRect[0] + statusRect[2] / 2f,
                    statusRect[1] + statusRect[3] / 2f, Ink.TIP_TEXT, true);
            if (!undoIds.isEmpty()) paintPill(g, f, UNDO_LABEL, undoRect, undoHoverT.value(), hl);
        }
    }

    /**
     * Centre the status toast under the toolbar (flipping above it when the
     * toolbar sits in the lower half), leaving room for the Undo pill when
     * there is one. Zero-width rects mean "nothing to paint". Both are
     * re-clamped each frame against the eased toolbar.
     */
    private void layoutStatus() {
        if (status == null) { statusRect[2] = undoRect[2] = 0f; return; }
        float h = dp(CHIP_H_DP);
        float gap = dp(CHIP_GAP_DP);
        float undoSpan = undoIds.isEmpty() ? 0f : gap + undoW;
        float total = statusW + undoSpan;
        // The upper bound is kept at least 8 dp, so Math.clamp never gets min > max when the toast
        // is wider than the screen.
        float x = Math.clamp(copyRect[0] + (toolbarW - total) / 2f,
                dp(8f), Math.max(dp(8f), fbW - total - dp(8f)));
        // The toast sits below a toolbar in the top half and above one in the bottom half, so it
        // stays on screen.
        float y = copyRect[1] < fbH / 2f ? copyRect[1] + toolbarH + gap : copyRect[1] - h - gap;
        set(statusRect, x, y, statusW, h);
        if (undoIds.isEmpty()) undoRect[2] = 0f;
        else set(undoRect, x + statusW + gap, y, undoW, h);
    }

    // ---------- in-context widget actions ----------

    /**
     * Rebuild the floating action row for the manipulated widget: live
     * position+scale readout, a settings tab (when the module has options),
     * and the remove trash (both hidden while dragging). The row sits above
     * the widget normally, below it when there is no room above.
     * Zero-size rects mean "nothing to paint".
     */
    private void layoutChipRow() {
        String id = dragging != null ? dragging.id() : hoveredId;
        float[] fr = id == null ? null : DorlavioHud.LAST_RECTS.get(id);
        HudModule mod = fr == null ? null : moduleById(id);
        if (mod == null) {
            if (chipFor != null) clearChipRow();
            return;
        }
        FeaturesConfig.WidgetPlacement p = currentPlacement(mod);
        int rx = Math.round(p.x);
        int ry = Math.round(p.y);
        int pct = Math.round(p.scale * 100f);
        // The readout text and its width are remeasured only when a rounded value changes, so
        // sub-pixel drag motion doesn't rebuild the string.
        if (!id.equals(readoutId) || p.anchor != readoutAnchor
                || rx != readoutX || ry != readoutY || pct != readoutScale) {
            readoutId = id;
            readoutAnchor = p.anchor;
            readoutX = rx;
            readoutY = ry;
            readoutScale = pct;
            // Name, anchor, offsets and scale.
            chipText = mod.name() + "   \u00b7   " + p.anchor.label()
                    + "   x " + rx + "   y " + ry + "   \u00b7   " + pct + "%";
            chipTextW = Typeface.width(Typeface.regular(dp(12.5f), 0f), chipText);
            overlayDirty = true;
        }
        boolean act = dragging == null;
        boolean set = act && !mod.optionList().isEmpty();
        float h = dp(32f);
        float gap = dp(6f);
        float chipW = chipTextW + 2f * dp(18f);
        float totalW = chipW + (set ? gap + h : 0f) + (act ? gap + h : 0f);
        float lift = dp(8f);
        // The row is left-aligned with the widget but pushed back inside an 8 dp margin. On a very
        // narrow screen the max wins and the row may overflow to the right.
        float x = Math.max(dp(8f), Math.min(fr[0], fbW - totalW - dp(8f)));
        float y = fr[1] - h - lift;
        // If there is no room above the widget, the row flips below it, and the action zone then
        // runs downward from the widget's bottom edge.
        boolean below = y < dp(8f);
        if (below) y = fr[1] + fr[3] + lift;
        // Comparing with the previous geometry marks the overlay dirty only when the row actually
        // moved or changed shape.
        if (!id.equals(chipFor) || act != actionsShown || set != settingsShown
                || x != rowRect[0] || y != rowRect[1] || totalW != rowRect[2]) {
            overlayDirty = true;
        }
        chipFor = id;
        actionsShown = act;
        settingsShown = set;
        set(rowRect, x, y, totalW, h);
        set(chipRect, x, y, chipW, h);
        float tx = x + chipW + gap;
        if (set) { set(settingsRect, tx, y, h, h); tx += h + gap; } else settingsRect[2] = 0f;
        if (act) set(removeRect, tx, y, h, h); else removeRect[2] = 0f;
        // From the row to the widget's near edge, the tab row included.
        set(actionZone, x, below ? fr[1] + fr[3] : y, totalW, h + lift);
    }

    private void clearChipRow() {
        chipFor = null;
        actionsShown = settingsShown = false;
        rowRect[2] = chipRect[2] = settingsRect[2] = removeRect[2] = actionZone[2] = 0f;
        overlayDirty = true;
    }

    /**
     * Paint the row: the readout plate, then the tabs. Their fills glide
     * between the resting and hover tones instead of snapping; the remove
     * tab fills red while hovered.
     */
    private void paintChipRow(Graphics2D g, float hl) {
        if (chipFor == null) return;
        Font f = Typeface.regular(dp(12.5f), 0f);
        Ink.plate(g, chipRect[0], chipRect[1], chipRect[2], chipRect[3], chipRect[3] / 2f, hl);
        Typeface.drawCentered(g, f, chipText, chipRect[0] + chipRect[2] / 2f,
                chipRect[1] + chipRect[3] / 2f, Ink.TIP_TEXT, true);
        if (settingsShown) {
            float ht = settingsHoverT.value();
            // Same tab treatment as the code pills: frame + eased hover fill,
            // a single glyph colour easing from resting to hovered.
            paintIconButton(g, settingsRect, Ink.TIP_HOVER, ht, hl);
            drawSliders(g, settingsRect, Ink.lerp(Ink.TIP_TEXT, Ink.TEXT_HI, ht));
        }
        if (actionsShown) {
            float h = removeHoverT.value();
            paintIconButton(g, removeRect, Ink.DANGER, h, hl);
            drawTrash(g, removeRect, Ink.lerp(Ink.TIP_TEXT, Color.WHITE, h));
        }
    }

    /**
     * The tab-button recipe: an ink plate with an optional eased hover fill.
     * The only per-tab difference is the hover tint.
     */
    private static void paintIconButton(Graphics2D g, float[] r, Color hoverTint, float h, float hl) {
        Ink.plate(g, r[0], r[1], r[2], r[3], r[3] / 2f, hl);
        // Hover fills below about 0.004 are skipped, since they would be invisible.
        if (h > 0.004f) {
            Ink.fillRound(g, r[0], r[1], r[2], r[3], r[3] / 2f, Ink.fade(hoverTint, h));
        }
    }

    /**
     * Stroke for tab glyphs, derived from the glyph's own 24-grid scale
     * ({@code u}), so all icons in the row share one weight.
     */
    private BasicStroke iconStroke(float u) {
        return new BasicStroke(Math.max(1f, 2f * u), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }

    /** A 24-grid icon fitted into a row tab, at the shared {@link #iconStroke} weight. */
    private void drawSliders(Graphics2D g, float[] r, Color c) {
        // The glyph scale u maps the 24-unit grid onto 16 dp, and the glyph is centred in its tab.
        float u = dp(16f) / 24f;
        float ox = r[0] + (r[2] - 24f * u) / 2f;
        float oy = r[1] + (r[3] - 24f * u) / 2f;
        g.setColor(c);
        g.setStroke(iconStroke(u));
        // Three slider lanes, each with its knob at a fixed offset.
        float[] rows = {6f, 12f, 18f};
        float[] knobs = {15f, 8f, 13f};
        float rr = 2.5f; // knob radius, 24-grid
        for (int i = 0; i < rows.length; i++) {
            float ry = oy + rows[i] * u;
            float kx = knobs[i];
            g.draw(new Line2D.Float(ox + 3f * u, ry, ox + (kx - rr - 1.5f) * u, ry));
            g.draw(new Line2D.Float(ox + (kx + rr + 1.5f) * u, ry, ox + 21f * u, ry));
            g.draw(new Ellipse2D.Float(ox + (kx - rr) * u, ry - rr * u,
                    2f * rr * u, 2f * rr * u));
        }
    }

    private void drawTrash(Graphics2D g, float[] r, Color c) {
        float u = dp(16f) / 24f;
        float ox = r[0] + (r[2] - 24f * u) / 2f;
        float oy = r[1] + (r[3] - 24f * u) / 2f;
        g.setColor(c);
        g.setStroke(iconStroke(u));
        Path2D.Float body = new Path2D.Float();
        body.moveTo(ox + 3f * u, oy + 6f * u);
        body.lineTo(ox + 21f * u, oy + 6f * u);
        body.moveTo(ox + 9f * u, oy + 6f * u);
        body.lineTo(ox + 9f * u, oy + 4.5f * u);
        body.quadTo(ox + 9f * u, oy + 3f * u, ox + 10.5f * u, oy + 3f * u);
        body.lineTo(ox + 13.5f * u, oy + 3f * u);
        body.quadTo(ox + 15f * u, oy + 3f * u, ox + 15f * u, oy + 4.5f * u);
        body.lineTo(ox + 15f * u, oy + 6f * u);
        body.moveTo(ox + 5.5f * u, oy + 6f * u);
        body.lineTo(ox + 6.5f * u, oy + 19.5f * u);
        body.quadTo(ox + 6.7f * u, oy + 21f * u, ox + 8.2f * u, oy + 21f * u);
        body.lineTo(ox + 15.8f * u, oy + 21f * u);
        body.quadTo(ox + 17.3f * u, oy + 21f * u, ox + 17.5f * u, oy + 19.5f * u);
        body.lineTo(ox + 18.5f * u, oy + 6f * u);
        body.moveTo(ox + 10f * u, oy + 10.5f * u);
        body.lineTo(ox + 10f * u, oy + 16.5f * u);
        body.moveTo(ox + 14f * u, oy + 10.5f * u);
        body.lineTo(ox + 14f * u, oy + 16.5f * u);
        g.draw(body);
    }

    private static void set(float[] rect, float x, float y, float w, float h) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    /** One pill button: ink capsule + an eased hover fill + centred label. */
    private void paintPill(Graphics2D g, Font f, String label, float[] r, float hover, float hl) {
        Ink.plate(g, r[0], r[1], r[2], r[3], r[3] / 2f, hl);
        if (hover > 0.004f) {
            // Translucent hover fill riding the eased progress (not a hard on/off).
            Ink.fillRound(g, r[0], r[1], r[2], r[3], r[3] / 2f, Ink.fade(Ink.TIP_HOVER, hover));
        }
        Typeface.drawCentered(g, f, label, r[0] + r[2] / 2f, r[1] + r[3] / 2f,
                Ink.lerp(Ink.TIP_TEXT, Ink.TEXT_HI, hover), true);
    }

    private static boolean inRect(float[] r, double mx, double my) {
        // Rects are half-open. A zero-width rect never contains the cursor, so hidden buttons
        // can't be hit.
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    private void status(String msg) {
        // A new (non-undo) toast forfeits any pending undo — they are coupled.
        undoIds.clear();
        showStatus(msg, 3500);
    }

    /** Show a toast for a validity window — the coupling to {@link #undoIds} is the caller's job. */
    private void showStatus(String msg, long millis) {
        status = msg;
        Font f = Typeface.regular(dp(12.5f), 0f);
        statusW = Typeface.width(f, msg) + 2f * dp(18f);
        statusUntil = System.currentTimeMillis() + millis;
        overlayDirty = true;
    }

    private void paintHint(Graphics2D g) {
        float hp = hintShadowPad;
        float pillW = hint.width() - 2f * hp;
        float pillH = hint.height() - 2f * hp;
        float hl = hairline();
        // One ink capsule holding a single line of help text.
        Ink.plate(g, hp, hp, pillW, pillH, pillH / 2f, hl);
        Typeface.drawCentered(g, Typeface.regular(dp(12.5f), 0f),
                hintText, hp + pillW / 2f, hp + pillH / 2f, Ink.TIP_TEXT, true);
    }

    // ---------- hit-testing & interaction ----------

    private String hitTest(double mcx, double mcy) {
        for (HudModule m : FeaturesManager.hudModules()) {
            float[] r = DorlavioHud.LAST_RECTS.get(m.id());
            // The hit box extends 3 dp beyond the rect, matching the frame drawn 2 px outside it,
            // so clicking on the border still hits the widget.
            if (r != null && mcx >= r[0] - dp(3f) && mcx < r[0] + r[2] + dp(3f)
                    && mcy >= r[1] - dp(3f) && mcy < r[1] + r[3] + dp(3f)) return m.id();
        }
        return null;
    }

    /**
     * Frame under the cursor — except inside the action zone, where the
     * target stays locked on the widget the row belongs to, so the row isn't
     * orphaned before the click lands.
     */
    private String targetAt(double mcx, double mcy) {
        // Inside the action zone, the locked target keeps hoveredId on the row's widget while the
        // cursor crosses the gap. Otherwise the row would disappear before it could be clicked.
        if (actionsShown && chipFor != null && inRect(actionZone, mcx, mcy)) return chipFor;
        return hitTest(mcx, mcy);
    }

    private HudModule moduleById(String id) {
        return id == null ? null : (HudModule) FeaturesManager.byId(id);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mcx = event.x() * scale;
        double mcy = event.y() * scale;
        // A double click too soon after a chrome click is that click's echo,
        // not a new intent (see chromeClickAt).
        if (doubleClick && System.currentTimeMillis() - chromeClickAt < 500L) return true;

        // Contextual row first: settings tab → widget settings, remove trash →
        // disable + undoable toast. A chrome click is THE click: no fall-
        // through to drag of whatever sits underneath.
        if (actionsShown && chipFor != null) {
            HudModule mod = moduleById(chipFor);
            if (settingsShown && inRect(settingsRect, mcx, mcy)) {
                // chromeClickAt is not stamped here, because opening settings replaces this
                // screen.
                openSettings(mod);
                return true;
            }
            if (inRect(removeRect, mcx, mcy)) {
                remove(mod);
                chromeClickAt = System.currentTimeMillis();
                return true;
            }
            // Anything else inside the chip is dead air, but still the click.
            if (inRect(chipRect, mcx, mcy)) return true;
        }
        // The undo hit test is gated on a non-empty undoIds, because undoRect keeps stale x/y
        // values when its width is zeroed.
        if (!undoIds.isEmpty() && inRect(undoRect, mcx, mcy)) {
            undoRemove();
            chromeClickAt = System.currentTimeMillis();
            return true;
        }
        if (inRect(copyRect, mcx, mcy)) {
            minecraft.keyboardHandler.setClipboard(LayoutShare.export());
            status("Layout code copied \u2014 send it to a friend");
            return true;
        }
        if (inRect(pasteRect, mcx, mcy)) {
            // LayoutShare.apply returns a widget count. A negative value means the clipboard held
            // no parseable layout, and 0 means the code parsed but matched no known widget.
            int n = LayoutShare.apply(minecraft.keyboardHandler.getClipboard());
            status(n > 0 ? "Layout applied (" + n + " widgets)"
                    : n == 0 ? "Valid code, but no widgets this build knows"
                    : "Clipboard has no Dorlavio layout code");
            return true;
        }

        String id = hitTest(mcx, mcy);
        if (id != null) {
            HudModule mod = moduleById(id);
            float[] r = DorlavioHud.LAST_RECTS.get(id);
            if (doubleClick) {
                // A double-click on a vanilla widget clears both the stored placement and any live
                // preview, so it returns to vanilla positioning. A Dorlavio widget keeps its offsets
                // and only its scale resets.
                if (mod instanceof VanillaHudModule) {
                    // Forget the nudge, not the widget: back to Vanilla.
                    FeaturesConfig.get().clearPlacement(mod.id());
                    DorlavioHud.EDITOR_OVERRIDES.remove(mod.id());
                } else {
                    // Dorlavio widgets keep their position; only the scale resets.
                    FeaturesConfig.WidgetPlacement p = currentPlacement(mod);
                    commit(mod, p.anchor, p.x, p.y, mod.defaultScale());
                }
                overlayDirty = true;
                return true;
            }
            dragging = mod;
            // The grab offset is kept so the widget doesn't jump to put its top-left corner under
            // the cursor.
            dragOffX = (float) (mcx - r[0]);
            dragOffY = (float) (mcy - r[1]);
            overlayDirty = true;
            return true;
        }
        // Empty space → normal screen behaviour.
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * The coordinates a widget wears IN EDITOR SPACE — the readout reads and
     * scroll resizes from here. An exact nudge ({@link DorlavioHud#EDITOR_OVERRIDES})
     * is authoritative; before that, a widget with no stored placement DERIVES
     * its digits from its live on-screen rect, so the label, the scroll step
     * and the first committed nudge all start from what is on screen.
     */
    private FeaturesConfig.WidgetPlacement currentPlacement(HudModule m) {
        // An override exists only during a drag. It takes priority over the stored config so the
        // readout follows the cursor.
        if (DorlavioHud.EDITOR_OVERRIDES.containsKey(m.id())) {
            return DorlavioHud.EDITOR_OVERRIDES.get(m.id());
        }
        // A vanilla widget that has never been nudged has no stored offsets. Its anchor and
        // offsets are derived from its live rect, and its scale is 1.
        if (m instanceof VanillaHudModule && !FeaturesConfig.get().hasPlacement(m.id())) {
            float[] r = DorlavioHud.LAST_RECTS.get(m.id());
            if (r != null) {
                // The centre is expressed as a fraction of the framebuffer for HudAnchor.nearest.
                // For example, a rect at x 1700 with width 200 on a 1920 screen gives cx ≈ 0.938.
                float cx = (r[0] + r[2] / 2f) / (float) fbW;
                float cy = (r[1] + r[3] / 2f) / (float) fbH;
                HudAnchor a = HudAnchor.nearest(cx, cy);
                return new FeaturesConfig.WidgetPlacement(a,
                        a.offsetDpX(fbW, r[2], r[0], hudS()), a.offsetDpY(fbH, r[3], r[1], hudS()), 1f);
            }
        }
        FeaturesConfig.WidgetPlacement p = FeaturesConfig.get().placement(m);
        // A Dorlavio widget with no stored placement keeps the default anchor and scale from
        // placement(m). Only its offsets come from where it is actually drawn.
        if (!(m instanceof VanillaHudModule) && !FeaturesConfig.get().hasPlacement(m.id())) {
            // Dorlavio widget with no stored placement: derive the offsets from
            // its live rect against the default anchor, keeping the default scale.
            float[] r = DorlavioHud.LAST_RECTS.get(m.id());
            if (r != null) {
                HudAnchor a = p.anchor;
                return new FeaturesConfig.WidgetPlacement(a,
                        a.offsetDpX(fbW, r[2], r[0], hudS()), a.offsetDpY(fbH, r[3], r[1], hudS()), p.scale);
            }
        }
        return p;
    }

    /** Live HUD scale factor used for placement offsets. */
    private float hudS() {
        return UiScale.hud(minecraft.getWindow());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging == null) return super.mouseDragged(event, dragX, dragY);
        double mcx = event.x() * scale;
        double mcy = event.y() * scale;
        float[] r = DorlavioHud.LAST_RECTS.get(dragging.id());
        // The fallback size applies when the widget has no rect yet this session. It only affects
        // snapping and clamping until the HUD reports a real rect.
        float w = r == null ? dp(80f) : r[2];
        float h = r == null ? dp(30f) : r[3];
        float x = (float) mcx - dragOffX;
        float y = (float) mcy - dragOffY;

        // Guides are rebuilt on every drag event, so only the current frame's matches are painted.
        // They are cleared again on release.
        guides.clear();
        // Magnetic snapping unless the user holds Shift (free placement).
        boolean free = InputConstants.isKeyDown(minecraft.getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT);
        if (!free) {
            x = snapAxis(x, w, true);
            y = snapAxis(y, h, false);
        }
        // Clamping runs after snapping, so a snap target past the screen edge still ends up fully
        // on screen. If the widget is wider or taller than the screen, the bound is held at 0, so
        // it pins to the left or top edge.
        x = Math.clamp(x, 0f, Math.max(0f, fbW - w));
        y = Math.clamp(y, 0f, Math.max(0f, fbH - h));

        // The anchor is the nearest one to the widget's centre as a 0..1 fraction of the screen.
        // For example, a centre at (0.9, 0.1) picks a top-right style anchor, and the offsets are
        // then measured from it.
        HudAnchor anchor = HudAnchor.nearest((x + w / 2f) / fbW, (y + h / 2f) / fbH);
        // The drag sets POSITION only: the scale carries over, and the release
        // persists anchor + offsets + scale in one write.
        FeaturesConfig.WidgetPlacement prev = currentPlacement(dragging);
        FeaturesConfig.WidgetPlacement preview = new FeaturesConfig.WidgetPlacement(anchor,
                anchor.offsetDpX(fbW, w, x, hudS()),
                anchor.offsetDpY(fbH, h, y, hudS()),
                prev.scale);
        // Preview only. currentPlacement reads this entry back first, so the readout and the
        // release commit both see the dragged position.
        DorlavioHud.EDITOR_OVERRIDES.put(dragging.id(), preview);
        overlayDirty = true;
        return true;
    }

    /**
     * Snap the dragged widget's start edge, end edge or centre to the screen
     * margins/centre or to another widget's edges/centre. Returns the
     * corrected left/top coordinate and records a guide for the closest match.
     */
    private float snapAxis(float pos, float size, boolean horizontal) {
        float thresh = dp(SNAP_DP);
        float extent = horizontal ? fbW : fbH;
        float mStart = dp(MARGIN_DP);
        // Each target: {position to snap to, where the guide line is drawn}.
        List<float[]> targets = new ArrayList<>();
        // Screen margins + centre.
        targets.add(new float[]{ mStart, mStart });                                   // near margin
        // The far margin snaps the widget's end edge to extent - margin. For example, with extent
        // 1920, size 200 and margin 16, the widget starts at 1704.
        targets.add(new float[]{ extent - size - mStart, extent - mStart });          // far margin
        targets.add(new float[]{ (extent - size) / 2f, extent / 2f });                // centre
        // Every other widget contributes its own start/centre/end.
        for (HudModule m : FeaturesManager.hudModules()) {
            if (dragging != null && m.id().equals(dragging.id())) continue;
            float[] r = DorlavioHud.LAST_RECTS.get(m.id());
            if (r == null) continue;
            float start = horizontal ? r[0] : r[1];
            float len = horizontal ? r[2] : r[3];
            targets.add(new float[]{ start, start });
            // End edge: this value puts the dragged widget's right or bottom edge on the other
            // widget's end. The guide is drawn at that end.
            targets.add(new float[]{ start + len - size, start + len });
            // Centre alignment: (len - size) / 2 centres the dragged widget on the other one. For
            // example, with len 100 and size 40, the widget starts 30 px in.
            targets.add(new float[]{ start + (len - size) / 2f, start + len / 2f });
        }

        // bestDist starts at the threshold, so only a target strictly closer than SNAP_DP can win.
        // When nothing is in range, pos is returned unchanged and no guide is added.
        float best = pos;
        float bestDist = thresh;
        float guideAt = Float.NaN;
        for (float[] t : targets) {
            float dist = Math.abs(pos - t[0]);
            if (dist < bestDist) {
                bestDist = dist;
                best = t[0];
                guideAt = t[1];
            }
        }
        if (!Float.isNaN(guideAt)) {
            if (horizontal) guides.add(new float[]{ guideAt, 0f, guideAt, fbH });
            else guides.add(new float[]{ 0f, guideAt, fbW, guideAt });
        }
        return best;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging != null) {
            // The whole drag is persisted as ONE placement write.
            FeaturesConfig.WidgetPlacement placed = currentPlacement(dragging);
            // The commit goes through commit(), which also drops the override. If dragging were
            // cleared without it, the preview would linger until the screen is removed.
            commit(dragging, placed.anchor, placed.x, placed.y, placed.scale);
            dragging = null;
            guides.clear();
            overlayDirty = true;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        double mcx = mx * scale;
        double mcy = my * scale;
        HudModule mod = moduleById(targetAt(mcx, mcy));
        if (mod == null) return false;
        FeaturesConfig.WidgetPlacement p = currentPlacement(mod);
        // Each scroll notch changes the scale by 5%, kept within 50%..300%. Fractional wheel
        // deltas scale the step proportionally.
        float ns = Math.clamp(p.scale + (float) sy * 0.05f, 0.5f, 3.0f);
        // Detent snap — landing near 1.00 locks to exactly 100%.
        if (Math.abs(ns - 1f) < 0.03f) ns = 1f;
        commit(mod, p.anchor, p.x, p.y, ns);
        overlayDirty = true;
        return true;
    }

    /** Persist a placement and drop the editor preview for that widget. */
    private void commit(HudModule module, HudAnchor anchor, float dpX, float dpY, float s) {
        FeaturesConfig.get().setPlacement(module.id(), anchor, dpX, dpY, s);
        DorlavioHud.EDITOR_OVERRIDES.remove(module.id());
    }

    /** Remove: disable the module (its stored placement is kept) + undoable toast. */
    private void remove(HudModule mod) {
        if (mod == null) return;
        FeaturesManager.setEnabled(mod, false);
        DorlavioHud.EDITOR_OVERRIDES.remove(mod.id());
        // The rect is dropped at once so the removed widget stops taking part in hit-testing,
        // snapping and toolbar dodging this frame.
        DorlavioHud.LAST_RECTS.remove(mod.id());
        hoveredId = null;
        clearChipRow();
        undoIds.add(mod.id());
        // One removal names the widget. Further removals within the same toast increase the count
        // and restart a 6 s window.
        showStatus(undoIds.size() == 1 ? mod.name() + " removed" : undoIds.size() + " widgets removed", 6000);
    }

    /** Undo re-enables every module removed during the current toast. */
    private void undoRemove() {
        String name = null;
        for (String id : undoIds) {
            dev.dorlavio.client.features.Module m = FeaturesManager.byId(id);
            // Ids that no longer resolve are skipped, but they still count toward n in the
            // message.
            if (m != null) { FeaturesManager.setEnabled(m, true); name = m.name(); }
        }
        int n = undoIds.size();
        undoIds.clear();
        showStatus(n == 1 && name != null ? name + " is back" : n + " widgets are back", 2500);
    }

    /** Open the widget's settings — the settings tab's target. */
    private void openSettings(HudModule mod) {
        if (mod == null) return;
        minecraft.setScreenAndShow(DorlavioScreen.widgetSettings(mod, parentSpot));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Delete / Backspace removes the hovered widget (undoable).
        if ((event.key() == GLFW.GLFW_KEY_DELETE || event.key() == GLFW.GLFW_KEY_BACKSPACE) && dragging == null && hoveredId != null) {
            remove(moduleById(hoveredId));
            return true;
        }
        // The screen is replaced, and removed() then clears the editor state.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) { // Esc → the menu it came from
            minecraft.setScreenAndShow(DorlavioScreen.at(parentSpot));
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        super.removed();
        DorlavioHud.editorPass = false;
        // Leftover previews are discarded. Only committed placements survive leaving the editor.
        DorlavioHud.EDITOR_OVERRIDES.clear();
        // The layers are created in init, so they are null if the screen closes before init ran.
        // Both are nulled so a later init creates fresh ones.
        if (overlay != null) {
            overlay.close();
            hint.close();
            overlay = null;
            hint = null;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
