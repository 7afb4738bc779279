package dev.dorlavio.client.ui;

import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.emotes.Emote;
import dev.dorlavio.client.emotes.EmoteEngine;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.ui.slate.EntityBlit;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.Motion;
import dev.dorlavio.client.ui.slate.SlateLayer;
import dev.dorlavio.client.ui.slate.SlateScreen;
import dev.dorlavio.client.ui.slate.Typeface;
import dev.dorlavio.client.ui.slate.UiScale;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The emote wheel: a ring of sectors, one per emote, each with its name
 * and a live preview of the player performing it. Hovering a sector
 * highlights it; clicking or releasing the emote key plays it.
 */
public final class EmoteWheelScreen extends SlateScreen {
    /** Base entity id for the per-sector previews; sector i uses SENTINEL_BASE - i. */
    private static final int SENTINEL_BASE = -1000500;

    /**
     * The emote list is read once per screen; the hover tweens and preview ids are sized from it,
     * so it must not change while the wheel is open.
     */
    private final List<Emote> emotes = EmoteEngine.wheel();
    private final Motion.Tween[] hover;

    private SlateLayer wheel;          // ring + slices + labels
    private float cx, cy, outerR, innerR;
    private int hovered = -1;

    /** Set when a second press of the emote key closes the wheel, so that
     *  press does not reopen it; cleared through clearReopenSuppression. */
    private static boolean suppressReopen;
    /** Whether the emote key has been released since the wheel opened. */
    private boolean holdReleased;

    public static boolean reopenSuppressed() {
        return suppressReopen;
    }

    public static void clearReopenSuppression() {
        suppressReopen = false;
    }

    /** Whether the wheel is open right now. */
    private static boolean showing;

    public static boolean isShowing() {
        return showing;
    }

    public EmoteWheelScreen() {
        super(Component.literal("Emotes"));
        hover = new Motion.Tween[emotes.size()];
        for (int i = 0; i < hover.length; i++) hover[i] = new Motion.Tween(0f);
        // One preview id per sector, playing that sector's emote in the player's own loadout.
        CosmeticsManager.setPreviewTicking(true);
        for (int i = 0; i < emotes.size(); i++) {
            // Preview ids count down from SENTINEL_BASE, so sector 0 uses -1000500, sector 3 uses
            // -1000503; they are cleared in removed().
            EmoteEngine.setPreview(SENTINEL_BASE - i, emotes.get(i));
            CosmeticsManager.setPreview(
                    SENTINEL_BASE - i,
                    CosmeticsManager.ownLoadout());
        }
    }

    @Override
    protected void init() {
        showing = true;
        var win = minecraft.getWindow();
        // Layout is kept in framebuffer pixels; mouse positions are multiplied by this scale
        // before comparing against cx, cy and the radii.
        this.scale = win.getGuiScale();
        this.fbW = win.getWidth();
        this.fbH = win.getHeight();
        this.s = UiScale.overlay(win);
        cx = fbW / 2f;
        cy = fbH / 2f;
        // On a 1920x1080 framebuffer the ring is 334.8 px across its radius and the hole 133.9 px.
        outerR = Math.min(fbW, fbH) * 0.31f;
        innerR = outerR * 0.40f;
        // init runs again on resize; the existing layer is moved and repainted rather than
        // recreated.
        if (wheel == null) wheel = new SlateLayer("emote-wheel");
        float pad = dp(24);
        wheel.place(
                (int) (cx - outerR - pad), (int) (cy - outerR - pad),
                (int) ((outerR + pad) * 2f), (int) ((outerR + pad) * 2f),
                scale);
        wheel.invalidate();
    }

    /** The ring, the sectors and their names, painted into the wheel layer,
     *  which is padded by dp(24) beyond the ring. */
    private void paintWheel(Graphics2D g) {
        float ox = wheel.x(), oy = wheel.y();
        float wcx = cx - ox, wcy = cy - oy;
        float hairline = hairline();
        int n = emotes.size();
        // With no emotes nothing is drawn, which also keeps 360f / n from dividing by zero.
        if (n == 0) return;
        float sector = 360f / n;

        // Ring plate with the hole cut out.
        var ring = new Area(new Ellipse2D.Float(wcx - outerR, wcy - outerR, outerR * 2, outerR * 2));
        ring.subtract(new Area(new Ellipse2D.Float(wcx - innerR, wcy - innerR, innerR * 2, innerR * 2)));
        g.setColor(Ink.PLATE);
        g.fill(ring);

        // Each sector's fill fades with its own hover weight.
        for (int i = 0; i < n; i++) {
            float t = hover[i].value();
            // Near-zero hover weights are skipped so fully faded sectors cost no area work.
            if (t <= 0.003f) continue;
            // Sector 0 is centred at the top and later sectors run clockwise, matching the index
            // computed in updateHover.
            float centerDeg = 90f - i * sector;
            var lit = new Area(new Arc2D.Float(wcx - outerR, wcy - outerR, outerR * 2, outerR * 2,
                    centerDeg - sector / 2f, sector, Arc2D.PIE));
            lit.subtract(new Area(new Ellipse2D.Float(wcx - innerR, wcy - innerR, innerR * 2, innerR * 2)));
            g.setColor(Ink.fade(Ink.SURFACE_3, t));
            g.fill(lit);
        }

        // Dividers + the two rings.
        g.setColor(Ink.BORDER_STRONG);
        g.setStroke(new BasicStroke(hairline));
        g.draw(new Ellipse2D.Float(wcx - outerR, wcy - outerR, outerR * 2, outerR * 2));
        g.draw(new Ellipse2D.Float(wcx - innerR, wcy - innerR, innerR * 2, innerR * 2));
        g.setColor(Ink.BORDER);
        for (int i = 0; i < n; i++) {
            // Dividers sit half a sector before each sector centre, i.e. on the boundaries between
            // sectors.
            double a = Math.toRadians(i * sector - 90.0 - sector / 2.0);
            float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
            g.draw(new Line2D.Float(wcx + dx * innerR, wcy + dy * innerR, wcx + dx * outerR, wcy + dy * outerR));
        }

        // Horizontal labels, pulled in just enough that the label box stays
        // within outerR - dp(6). A regular and a medium pass cross-fade with
        // the hover weight.
        var label = Typeface.regular(dp(12), 0);
        var labelHi = Typeface.medium(dp(12), 0);
        float labelR = outerR - dp(16f);
        float labelLimit = outerR - dp(6f);
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(i * sector - 90.0);
            float t = hover[i].value();
            String name = emotes.get(i).name();
            // Width comes from the medium face so the label keeps the same position as it
            // cross-fades between weights.
            float halfW = Typeface.width(g, labelHi, name) / 2f, halfH = dp(7);
            // Extent of the label box along the sector's direction.
            float reach = (float) (Math.abs(Math.cos(a)) * halfW + Math.abs(Math.sin(a)) * halfH);
            // Solves |r·u + corner| = labelLimit for the box corner furthest out along the
            // direction; clamped at 0 when the label is wider than the limit allows.
            float rMax = (float) Math.sqrt(Math.max(0,
                    reach * reach + labelLimit * labelLimit - halfW * halfW - halfH * halfH)) - reach;
            float r = Math.min(labelR, rMax);
            float lx = wcx + (float) Math.cos(a) * r;
            float ly = wcy + (float) Math.sin(a) * r;
            var c = Ink.lerp(Ink.BTN_TEXT, Ink.TEXT_HI, t);
            if (t < 0.997f) Typeface.drawCentered(g, label, name, lx, ly, Ink.fade(c, 1f - t), true);
            if (t > 0.003f) Typeface.drawCentered(g, labelHi, name, lx, ly, Ink.fade(c, t), true);
        }

        // Centre text.
        var hint = Typeface.regular(dp(12), 0);
        if (hovered >= 0) {
            Typeface.drawCentered(g, hint, "release to play", wcx, wcy, Ink.TEXT_MID, true);
        } else {
            Typeface.drawCentered(g, Typeface.medium(dp(16), 0), "Emotes", wcx, wcy - dp(7), Ink.TEXT_MID, true);
            Typeface.drawCentered(g, hint, "aim at an emote", wcx, wcy + dp(12), Ink.TEXT_LOW, true);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        updateHover(mouseX * (double) scale, mouseY * (double) scale);
        // The layer is repainted only while tweens are still moving or after an explicit
        // invalidate.
        if (Motion.tick()) wheel.invalidate();
        wheel.paintIfDirty(this::paintWheel);
        wheel.blit(graphics, scale);

        int n = emotes.size();
        if (n == 0 || minecraft.player == null) return;
        // A live preview of the player in the middle of each sector.
        float sector = 360f / n;
        float midR = (outerR + innerR) / 2f - dp(10);
        float half = (outerR - innerR) * 0.30f;
        float a0 = EntityBlit.partialTick();
        for (int i = 0; i < n; i++) {
            double ang = Math.toRadians(i * sector - 90.0);
            extractPreview(graphics, i, cx + (float) Math.cos(ang) * midR, cy + (float) Math.sin(ang) * midR, half, a0);
        }
    }

    private void extractPreview(GuiGraphicsExtractor graphics, int index, float px, float py, float half, float a) {
        var dispatcher = minecraft.getEntityRenderDispatcher();
        var state = dispatcher.getRenderer(minecraft.player).createRenderState(minecraft.player, a);
        // The render state carries the sector's preview id, so the engine and cosmetics manager
        // drive that sector's emote and loadout instead of the player's own.
        if (state instanceof AvatarRenderState av) av.id = SENTINEL_BASE - index;
        var pose = new Quaternionf().rotateZ((float) Math.PI);
        var camera = new Quaternionf().rotateX(0.10471976f);   // 6°
        pose.mul(camera);
        if (state instanceof LivingEntityRenderState l) {
            l.bodyRot = 180f + 17f;
            l.yRot = 0;
            l.xRot = 0;
            // Bounding box is divided back to unit scale before scale is reset to 1, keeping the
            // lift below consistent with the box.
            l.boundingBoxWidth /= l.scale;
            l.boundingBoxHeight /= l.scale;
            l.scale = 1f;
            DorlavioScreen.normalizeStance(l);
        }
        // Integer rect in GUI units from the centre and half-size in display px.
        int x0 = (int) ((px - half) / scale), y0 = (int) ((py - half) / scale);
        int x1 = (int) ((px + half) / scale), y1 = (int) ((py + half) / scale);
        // Scale from the rect height; the model is lifted by half its height.
        float size = (y1 - y0) * 0.36f;
        EntityBlit.entity(graphics, state, size,
                new Vector3f(0f, state.boundingBoxHeight / 2f + 0.0625f, 0f), pose, camera,
                x0, y0, x1, y1);
    }

    /** Blurred, darkened world behind the wheel. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        graphics.blurBeforeThisStratum();
        extractTransparentBackground(graphics);
    }

    private void updateHover(double cxMx, double cyMx) {
        int n = emotes.size();
        double dx = cxMx - cx, dy = cyMx - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        int next = -1;
        // The hit band reaches a little inside the hole (72%) and outside the ring (115%), so aim
        // near the edges still selects.
        if (n > 0 && dist >= innerR * 0.72 && dist <= outerR * 1.15) {
            double deg = Math.toDegrees(Math.atan2(dy, dx)) + 90;   // 0° = top, clockwise
            double sector = 360.0 / n;
            // Adding half a sector centres each index on its sector, and +360 keeps the modulo
            // positive for angles left of the top.
            next = (int) Math.floor(((deg + sector / 2 + 360) % 360) / sector);
        }
        if (next != hovered) {
            hovered = next;
            // Invalidate only on change; tween progress alone is handled by Motion.tick.
            wheel.invalidate();   // fills and centre text change
        }
        for (int i = 0; i < n; i++) {
            hover[i].to(i == hovered ? 1f : 0f, 0.15f);
        }
    }

    /** Plays the hovered emote and closes the wheel; false when nothing is hovered. */
    private boolean playHovered() {
        if (hovered < 0) return false;
        EmoteEngine.play(emotes.get(hovered));
        onClose();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (playHovered()) return true;
        double dx = event.x() * scale - cx, dy = event.y() * scale - cy;
        // Uses the same 1.15 factor as the hover band, so a click between the ring and that edge
        // with nothing hovered keeps the wheel open.
        if (Math.sqrt(dx * dx + dy * dy) > outerR * 1.15) {   // click outside the ring closes
            onClose();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Releasing the emote key plays the hovered emote and closes the wheel;
     * with nothing hovered the wheel stays open, and a later press closes it.
     */
    @Override
    public boolean keyReleased(KeyEvent event) {
        if (FeaturesManager.emoteKey != null && FeaturesManager.emoteKey.matches(event)) {
            holdReleased = true;
            // Returns false when nothing is hovered, letting the release fall through while the
            // wheel stays open.
            return playHovered();
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (FeaturesManager.emoteKey != null && FeaturesManager.emoteKey.matches(event)) {
            // Presses are swallowed until the key has been released once.
            if (!holdReleased) return true;
            // Set before closing so the same press, seen again by the opener, does not bring the
            // wheel back.
            suppressReopen = true;
            if (!playHovered()) onClose();   // empty hover: pure close
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        super.removed();
        showing = false;
        // Clears the per-sector preview ids and stops preview ticking started in the constructor.
        EmoteEngine.clearPreviews();
        CosmeticsManager.setPreviewTicking(false);
        Motion.reset();
        if (wheel != null) {
            wheel.close();
            wheel = null;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;   // dancing into a wheel should not pause
    }
}
