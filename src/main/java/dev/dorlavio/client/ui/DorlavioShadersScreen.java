/*
 * Runs the Shaders section on the shared browse shell, adding an Installed tab built from the
 * shader pack files that IrisCompat reports, under a master on/off switch. layoutInstalled turns
 * the current pack list and scroll offset into card and row geometry. paintInstalled, the click,
 * hover and scroll handlers and the e2e click points all read that same geometry. The pack list is
 * reloaded before each body layout, after a download lands and after a zip is dropped. Each reload
 * is followed by a relayout so the rows match it.
 */
package dev.dorlavio.client.ui;

import dev.dorlavio.client.packs.Browse;
import dev.dorlavio.client.packs.DhShaders;
import dev.dorlavio.client.packs.ShaderBrowse;
import dev.dorlavio.client.ui.slate.Chrome;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.ListCard;
import dev.dorlavio.client.ui.slate.Motion;
import dev.dorlavio.client.ui.slate.Typeface;
import dev.dorlavio.client.video.IrisCompat;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Shaders section, browsing shader packs through the {@link Browse} engine. The Installed page
 * shows {@link IrisCompat Iris's} pack list with its master switch — picking a pack applies it live.
 *
 * <p>The shell lives in {@link BrowseScreen}.</p>
 */
public final class DorlavioShadersScreen extends BrowseScreen<ShaderBrowse.Hit> {

    /** The screen shown again on close. */
    private final Screen returnTo;

    /** The visual state of the master switch. */
    private final Motion.Tween shadersKnob = new Motion.Tween(0f);

    /**
     * Adopts the query already held by the ShaderBrowse singleton. The knob is snapped, not eased,
     * to the live shader state, so the switch shows no animation when the screen opens.
     */
    public DorlavioShadersScreen(Screen returnTo) {
        super(Component.literal("Shaders"));
        this.returnTo = returnTo;
        adoptQuery(ShaderBrowse.INSTANCE.query());
        shadersKnob.snap(IrisCompat.shadersEnabled() ? 1f : 0f);
    }

    /** Open with no screen to return to. */
    public static DorlavioShadersScreen standalone() {
        // With a null returnTo, onClose passes null on to setScreenAndShow.
        return new DorlavioShadersScreen(null);
    }

    /** As {@link #standalone()} but parked on the Browse tab. */
    public static DorlavioShadersScreen standaloneBrowse() {
        DorlavioShadersScreen s = standalone();
        // Only the tab field is set, before the screen has been initialised.
        s.tab = Tab.BROWSE;
        return s;
    }

    // ---- e2e click points ----

    /** Click point for the installed pack at row {@code i}, or null when there is no such row. */
    public double[] e2ePackRowPoint(int i) {
        // Out-of-range indexes answer null rather than throwing.
        if (i < 0 || i >= packRows.size()) return null;
        PackRow r = packRows.get(i);
        // Aims 35% across the row, left of where the tags sit, at mid-height. Dividing by scale
        // converts from the layout units the rows are stored in.
        return new double[]{ (r.x + r.w * 0.35f) / scale, (r.y + r.h * 0.5f) / scale };
    }

    /** Click point for the master switch. */
    public double[] e2eTogglePoint() {
        // Mirrors the toggle's x in paintInstalled: the card's right edge, minus a 14dp margin,
        // minus half the 36dp switch width, at the vertical middle of the switch row.
        return new double[]{ (installedCard[0] + installedCard[2] - dp(14) - dp(36) / 2f) / scale,
                (installedCard[1] + switchRowH / 2f) / scale };
    }

    // ==================================================================================
    // Installed
    // ==================================================================================

    /** One row of the installed pack list. */
    private static final class PackRow {
        final String file;
        final Motion.Tween hover = new Motion.Tween(0f);
        /**
         * Absolute layout coordinates; painting subtracts the body origin from them.
         */
        float x, y, w, h;
        PackRow(String file) { this.file = file; }
    }

    /**
     * Rebuilt from scratch on every layoutInstalled, which also drops the hover state of every
     * row.
     */
    private final List<PackRow> packRows = new ArrayList<>();
    /**
     * Empty until refreshPacks runs, so the first layout must follow a refresh.
     */
    private List<String> packs = List.of();
    /** Card geometry, {x, y, w, h}. */
    private float[] installedCard = new float[4];
    /** The height of the switch row at the card's head. */
    private float switchRowH;
    /** Pack-list scroll and maximum, kept apart from the body scroll. */
    private float installedScroll, installedMax;

    /**
     * Layout reads this list, so it must be refreshed before layoutInstalled to show new packs.
     */
    private void refreshPacks() { packs = IrisCompat.listPacks(); }

    @Override protected void layoutInstalled() {
        packRows.clear();
        float gap = dp(24.8f);
        float footH = dp(24);
        float cardY = headBottom + gap;
        // The card spans from the gap below the header down to the 24dp footer line.
        float cardH0 = bodyBottom - footH - cardY;
        installedCard = new float[]{ contentX, cardY, contentW, cardH0 };
        switchRowH = dp(52);
        float rowH = dp(46);
        // The list area is the card minus the switch row and 8dp of padding, 4dp above and 4dp
        // below.
        float listH = cardH0 - switchRowH - dp(8);
        // With dp at 1, 10 packs need 10×46+8 = 468; against a 300 list height the maximum scroll
        // is 168, and short lists give 0.
        installedMax = Math.max(0, packs.size() * rowH + dp(8) - listH);
        // Re-clamping keeps a stale offset valid after packs are removed.
        installedScroll = Math.clamp(installedScroll, 0, installedMax);
        // The first row starts 4dp under the switch row and moves up by the scroll offset. Rows
        // are not culled; painting clips them.
        float y = cardY + switchRowH + dp(4) - installedScroll;
        for (String p : packs) {
            PackRow r = new PackRow(p);
            r.x = contentX; r.y = y; r.w = contentW; r.h = rowH;
            packRows.add(r);
            y += rowH;
        }
    }

    @Override protected void paintInstalled(Graphics2D g) {
        // Painting happens in body-relative space, so every stored coordinate is offset by the
        // body origin.
        float bx = body.x(), by = body.y();
        float hair = hairline();
        groupTitle(g, packs.isEmpty() ? "Installed" : "Installed — " + packs.size(),
                installedCard[0] - bx, installedCard[1] - dp(24.8f) - by);

        float cx = installedCard[0] - bx, cy = installedCard[1] - by;
        Ink.card(g, cx, cy, installedCard[2], installedCard[3], dp(20), hair);

        // Read live on each paint, so the caption follows changes made outside this screen.
        boolean on = IrisCompat.shadersEnabled();
        Font medium = Typeface.medium(dp(14), 0);
        Font reg = Typeface.regular(dp(12), 0);
        Typeface.drawCentered(g, medium, "Shaders", cx + dp(16), cy + dp(17), Ink.HEADING, false);
        Typeface.drawCentered(g, reg, on ? "On — the pack below is live."
                        : "Off — the world renders vanilla-fast.", cx + dp(16), cy + dp(34), Ink.TEXT_MID, false);
        // Drawn from the tween's value rather than the flag, so the knob slides after a click.
        Chrome.toggle(g, cx + installedCard[2] - dp(14) - dp(36), cy + switchRowH / 2 - dp(21) / 2,
                s, shadersKnob.value(), hair);

        ListCard.separator(g, cx + dp(8), cy + switchRowH, installedCard[2] - dp(16), hair);

        // An empty list stops here, before the clip, scrollbar and fade, which only make sense
        // with rows.
        if (packs.isEmpty()) {
            Typeface.draw(g, Typeface.regular(dp(13), 0), "No shader packs yet — Find new installs one in a click.",
                    cx + dp(20), cy + switchRowH + dp(34), Ink.TEXT_LOW);
            return;
        }

        // The pack list clips to the card's span below the switch row.
        Shape before = ListCard.clip(g, cx, cy + switchRowH + hair, installedCard[2],
                installedCard[3] - switchRowH - hair, dp(20));

        // The live pack is matched by exact file name.
        String active = IrisCompat.currentPack();
        boolean first = true;
        for (PackRow r : packRows) {
            float rx = r.x - bx, ry = r.y - by;
            // Separators go only between rows, never above the first.
            if (!first) ListCard.separator(g, rx + dp(8), ry, r.w - dp(16), hair);
            first = false;
            ListCard.hoverWash(g, rx, ry, r.w, r.h, r.hover.value());

            float rcy = ry + r.h / 2f;
            // The selection dot: filled means the live pack.
            boolean isActive = r.file.equals(active);
            float dot = dp(14);
            float dx = rx + dp(18), dy = rcy - dot / 2;
            // The active dot is a filled 14dp circle holding a centred 5dp circle, inset (14−5)/2
            // = 4.5dp.
            if (isActive) {
                g.setColor(Ink.ON_FILL);
                g.fill(new Ellipse2D.Float(dx, dy, dot, dot));
                g.setColor(Ink.ON_INK);
                float in = dp(5);
                g.fill(new Ellipse2D.Float(dx + (dot - in) / 2, dy + (dot - in) / 2, in, in));
            } else {
                g.setStroke(new BasicStroke(hair));
                g.setColor(Ink.TEXT_LOW);
                g.draw(new Ellipse2D.Float(dx, dy, dot, dot));
            }

            // Strip the .zip off the display name, and truncate it clear of the tags.
            String name = r.file.toLowerCase(Locale.ROOT).endsWith(".zip")
                    ? r.file.substring(0, r.file.length() - 4) : r.file;
            // g.clip intersects with the list clip, so the old clip is saved and restored after
            // the name.
            Shape nameClip = g.getClip();
            float nx0 = rx + dp(18) + dot + dp(12);
            // 120dp at the row's right end is kept free for the tags.
            g.clip(new Rectangle2D.Float(nx0, ry, r.w - dp(120) - (nx0 - rx), r.h));
            Typeface.drawCentered(g, medium, Typeface.fit(medium, name, r.w - dp(120) - (nx0 - rx)),
                    nx0, rcy, isActive ? Ink.HEADING : Ink.TEXT_MID, false);
            g.setClip(nameClip);

            float rightEdge = rx + r.w - dp(14);
            // paintTagRightAligned returns the width it used, so "DH ready" lands left of
            // "Active". Active is tagged only while shaders are on.
            if (isActive && on) rightEdge -= paintTagRightAligned(g, "Active", rightEdge, rcy, hair);
            if (DhShaders.fileIsReady(r.file)) paintTagRightAligned(g, "DH ready", rightEdge, rcy, hair);
        }

        // The list clip is dropped so the scrollbar and fade can draw over the card's full span.
        g.setClip(before);
        // The view length and the content length (view plus maximum scroll) set the thumb size.
        Chrome.scrollbar(g, cx + installedCard[2] - dp(4), cy + switchRowH + dp(4),
                installedCard[3] - switchRowH - dp(8), installedCard[3] - switchRowH - dp(8) + installedMax,
                installedScroll, s, 0f);

        // Fade the bottom edge while more rows sit below it.
        if (installedScroll < installedMax - 1f) {
            // Shown only while more than one unit of scroll remains.
            float fadeH = dp(26);
            // Inset by the hairline so the band leaves the card's stroke alone.
            Chrome.fadeBand(g, installedCard[0] - bx + hair, installedCard[1] + installedCard[3] - by - fadeH,
                    installedCard[2] - 2 * hair, fadeH, Ink.SURFACE_1, dp(20) / 2f, false);
        }

        Typeface.drawCentered(g, reg,
                "Drop a shader .zip anywhere to add it — picking a pack applies it live.",
                contentX + contentW / 2f - bx, bodyBottom - dp(11) - by, Ink.TEXT_LOW, true);
    }

    /** Hit test for the rows, gated to the card's lower span. */
    private boolean rowHit(double mx, double my, PackRow r) {
        // Rows scrolled up under the switch row or below the card keep their geometry. This gate
        // stops them from catching clicks there.
        return hit(mx, my, r.x, r.y, r.w, r.h)
                && my >= installedCard[1] + switchRowH && my < installedCard[1] + installedCard[3];
    }

    @Override protected boolean installedClick(double mx, double my) {
        // A click anywhere across the switch row flips the switch, not only on the knob.
        if (hit(mx, my, installedCard[0], installedCard[1], installedCard[2], switchRowH)) {
            // Toggles from the live Iris state, not the knob, which may still be mid-animation.
            boolean next = !IrisCompat.shadersEnabled();
            IrisCompat.setShadersEnabled(next);
            shadersKnob.to(next ? 1f : 0f, 0.2f);
            // The body repaints only when invalidated.
            body.invalidate();
            return true;
        }
        for (PackRow r : packRows) {
            if (!rowHit(mx, my, r)) continue;
            // Re-picking the live pack skips setPack and only ensures that shaders are on.
            if (!r.file.equals(IrisCompat.currentPack())) IrisCompat.setPack(r.file);
            // Picking a pack turns shaders on.
            if (!IrisCompat.shadersEnabled()) {
                IrisCompat.setShadersEnabled(true);
                shadersKnob.to(1f, 0.2f);
            }
            body.invalidate();
            return true;
        }
        // Returning false leaves the click to the shell.
        return false;
    }

    // ==================================================================================
    // The adapter
    // ==================================================================================

    @Override protected Browse<ShaderBrowse.Hit> browse() { return ShaderBrowse.INSTANCE; }
    /**
     * Text and labels the shell uses for this section.
     */
    @Override protected String layerPrefix() { return "shaders"; }
    @Override protected String headline() { return "Shaders"; }
    @Override protected String subline(boolean installed) {
        return installed ? "Pick a pack and it applies instantly — no restart, ever."
                : "Fresh shaders, straight from Modrinth. Add installs one and turns it on.";
    }
    @Override protected String backLabel() { return "All shaders"; }
    @Override protected String plural() { return "shaders"; }
    @Override protected String addLabel() { return "Add shader"; }
    @Override protected String doneLabel() { return "Added"; }
    @Override protected String detailNote() {
        // Covers all four detail states, giving the note shown under a hit's details.
        return switch (detail.state) {
            case NONE -> "Not installed — Add downloads it, picks it and turns shaders on.";
            case WORKING -> "Downloading from Modrinth — it goes live the moment it lands.";
            case DONE -> "Installed and live. Swap between your packs on the Installed tab.";
            case FAILED -> "That download didn't finish — nothing was changed. Try again.";
        };
    }
    /**
     * Downloads and dropped zips go into Iris's pack folder.
     */
    @Override protected Path contentDir() { return IrisCompat.packsDirectory(); }
    @Override protected Consumer<String> installedHandler() {
        // Called after a download lands. The order matters: refresh the list, lay out rows from
        // it, then let the shell mark the body ready.
        return file -> { refreshPacks(); layoutBody(); bodyReady(); };
    }
    @Override protected void beforeLayoutBody() { refreshPacks(); }
    @Override protected void onZipDropped() { refreshPacks(); layoutBody(); bodyReady(); }

    /** A DH-ready hit wears the tag. */
    @Override protected float cardTagWidth(Graphics2D g, ShaderBrowse.Hit h, Font f) {
        // Tag width is the text plus 8dp padding each side plus an 8dp gap; with a 60-unit text at
        // dp 1 that gives 60+16+8 = 84, and 0 for hits without the tag.
        return h.dhReady ? Typeface.width(f, "DH ready") + 2 * dp(8) + dp(8) : 0;
    }
    @Override protected void paintCardTag(Graphics2D g, ShaderBrowse.Hit h, float rightEdge, float cy, float hair) {
        if (h.dhReady) paintTagRightAligned(g, "DH ready", rightEdge, cy, hair);
    }
    @Override protected float paintDetailTag(Graphics2D g, float rightEdge, float cy, float hair) {
        return detail.dhReady ? paintTagRightAligned(g, "DH ready", rightEdge, cy, hair) : 0;
    }

    @Override protected void updateInstalledHover(double mx, double my) {
        // Each row eases toward 1 when under the pointer and toward 0 otherwise, using the same
        // gated test as clicks.
        for (PackRow r : packRows)
            r.hover.ease(rowHit(mx, my, r) ? 1f : 0f, 0.15f);
    }

    @Override protected boolean installedScroll(double mx, double my, float amount) {
        // Not consumed when the list fits or the pointer is above the body, leaving the event to
        // the shell.
        if (installedMax <= 0 || my < headBottom) return false;
        // The amount is subtracted, so a positive value scrolls toward the top. Rows are laid out
        // again because their y positions depend on the offset.
        installedScroll = Math.clamp(installedScroll - amount, 0, installedMax);
        layoutInstalled();
        body.invalidate();
        return true;
    }

    /**
     * Returns to the screen given at construction.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreenAndShow(returnTo); }
}
