/*
 * Manages resource packs on two tabs. The Installed tab builds Off and On columns from the hub's
 * inactive and active lists, paints them into the body layer, and turns each press into either a
 * click that switches the pack across or a drag that ends in select, unselect and adjacent moves.
 * Drag state is set by armDrag from installedClick, updated in mouseDragged and consumed in
 * mouseReleased. Every hub change comes back through onPacksChanged, which lays out and repaints
 * the header and body. While the hub is dirty, the header shows an Apply pill with a beam; onClose
 * applies pending changes before handing the repository to the close callback.
 */
package dev.dorlavio.client.ui;

import dev.dorlavio.client.packs.Browse;
import dev.dorlavio.client.packs.ModrinthBrowse;
import dev.dorlavio.client.packs.PackHub;
import dev.dorlavio.client.packs.PackIcons;
import dev.dorlavio.client.ui.slate.Beam;
import dev.dorlavio.client.ui.slate.Chrome;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.ListCard;
import dev.dorlavio.client.ui.slate.Motion;
import dev.dorlavio.client.ui.slate.SlateLayer;
import dev.dorlavio.client.ui.slate.Typeface;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * The Dorlavio resource-pack manager.
 *
 * <p>Two tabs. <b>Installed</b> shows the packs as two lists - <i>Off</i> on the left, <i>On</i>
 * on the right, the topmost On pack winning. A pack is moved by dragging it into the other list
 * or to another slot of the On list, by a single click that switches it across, or by the up/down
 * arrows on On rows. <b>Browse</b> finds packs on Modrinth. Changes staged in the session show an
 * <b>Apply changes</b> button; {@link PackHub} applies them then, or on close.
 */
public final class DorlavioPacksScreen extends BrowseScreen<ModrinthBrowse.Hit> {

    /**
     * Feeds the hub and is handed to closeOutput on close.
     */
    private final PackRepository repository;
    /**
     * Receives the repository on close; both factories pass callbacks that update the options and
     * then switch screens.
     */
    private final Consumer<PackRepository> closeOutput;
    private final Path packDir;
    private final PackHub hub;

    /** Layer carrying the beam around the "Apply changes" pill. */
    private SlateLayer applyBeam;
    /**
     * The Apply pill as {x, y, w, h} in design px, or null while nothing is staged; painting,
     * hit-testing and the beam layer all check it first.
     */
    private float[] applyRect;
    private final Motion.Tween applyHover = new Motion.Tween(0f);
    /**
     * Eased to 1 when the pill appears and to 0 when it goes; shownNanos is reset only when the
     * target was 0, so the beam animation restarts from t = 0 each time the pill reappears.
     */
    private final Motion.Tween applyBeamStrength = new Motion.Tween(0f);

    /** One row of an installed list. Coordinates are design px; recomputed on every layout. */
    private static final class PackRow {
        /**
         * Rows are rebuilt on every layout, so their hover tweens start again from 0 after each
         * relayout.
         */
        final PackSelectionModel.Entry entry;
        final boolean active;
        final Motion.Tween hover = new Motion.Tween(0f);
        final Motion.Tween upHover = new Motion.Tween(0f);
        final Motion.Tween downHover = new Motion.Tween(0f);
        float x, y, w, h;

        PackRow(PackSelectionModel.Entry entry, boolean active) {
            this.entry = entry;
            this.active = active;
        }
    }

    /**
     * Filled in hub order, so onRows index 0 is the topmost, winning On pack.
     */
    private final List<PackRow> offRows = new ArrayList<>();
    private final List<PackRow> onRows = new ArrayList<>();
    /**
     * Each card is {x, y, w, h} in design px, set in layoutInstalled and read by paint, hit and
     * scroll code.
     */
    private float[] offCard = new float[4];
    private float[] onCard = new float[4];
    /**
     * Scroll offsets and their maxima per column; the offsets are clamped to [0, max] on every
     * layout.
     */
    private float offScroll, onScroll, offMax, onMax;

    /** The press state of a potential drag; a release without moving far enough is a plain click. */
    private PackSelectionModel.Entry dragEntry;
    /**
     * The drag is tracked by id because the rows are rebuilt mid-drag; matching on id finds the
     * source row again after a relayout.
     */
    private String dragId;
    private String dragTitle;
    private boolean dragFromOn;
    private boolean dragging;
    private double dragStartX, dragStartY, dragX, dragY;
    /**
     * Distance from the row top to the press point, so the ghost pill keeps the same vertical grab
     * under the cursor.
     */
    private float dragGrabDY;
    /** Where the dragged pack would land in the ON list (index among the other rows), or -1. */
    private int dropIndex = -1;
    private boolean dropOverOn, dropOverOff;
    private final Motion.Tween dropBeamStrength = new Motion.Tween(0f);
    /**
     * Start time of the drop beam animation, reset each time the beam turns on from dark.
     */
    private long dropBeamShownNanos;

    public DorlavioPacksScreen(PackRepository repository, Consumer<PackRepository> output, Path packDir) {
        super(Component.translatable("resourcePack.title"));
        this.repository = repository;
        this.closeOutput = output;
        this.packDir = packDir;
        // The hub gets two callbacks: one that pushes the repository into the game options, and
        // onPacksChanged as its refresh listener.
        this.hub = new PackHub(repository, repo -> Minecraft.getInstance().options.updateResourcePacks(repo),
                this::onPacksChanged);
        // Starts from the browse query that ModrinthBrowse already holds.
        adoptQuery(ModrinthBrowse.INSTANCE.query());
    }

    /** Opens on its own; closing leaves no screen behind. */
    public static DorlavioPacksScreen standalone() {
        Minecraft mc = Minecraft.getInstance();
        return new DorlavioPacksScreen(mc.getResourcePackRepository(),
                repo -> {
                    mc.options.updateResourcePacks(repo);
                    // Closing updates the options and then clears the screen.
                    mc.setScreenAndShow(null);
                }, mc.getResourcePackDirectory());
    }

    /** Backing out returns to the screen the menu was opened from. */
    public static DorlavioPacksScreen openedFrom(Screen returnTo) {
        Minecraft mc = Minecraft.getInstance();
        return new DorlavioPacksScreen(mc.getResourcePackRepository(),
                repo -> {
                    mc.options.updateResourcePacks(repo);
                    mc.setScreenAndShow(returnTo);
                }, mc.getResourcePackDirectory());
    }

    /** A standalone screen opened on the Browse tab. */
    public static DorlavioPacksScreen standaloneBrowse() {
        DorlavioPacksScreen screen = standalone();
        // Sets the inherited tab field before the screen is shown, so it opens on Browse.
        screen.tab = Tab.BROWSE;
        return screen;
    }

    /** E2E handle: a point inside an installed row, in LOGICAL px, or null when the index is out of range. */
    public double[] e2eInstalledRowPoint(boolean on, int index) {
        List<PackRow> rows = on ? onRows : offRows;
        if (index < 0 || index >= rows.size()) return null;
        PackRow r = rows.get(index);
        // Picks a point 35% across and halfway down the row, then divides by scale to turn design
        // px into logical px; with x = 100, w = 200 and scale 2, that gives x = (100 + 70) / 2 =
        // 85.
        return new double[] {(r.x + r.w * 0.35f) / scale, (r.y + r.h * 0.5f) / scale};
    }

    /** E2E handle: a point inside a column card at {@code fy} of its height, LOGICAL px. */
    public double[] e2eInstalledCardPoint(boolean on, float fy) {
        float[] c = on ? onCard : offCard;
        // fy runs from 0 at the card top to 1 at its bottom; x is always the card's centre.
        return new double[] {(c[0] + c[2] * 0.5f) / scale, (c[1] + c[3] * fy) / scale};
    }

    /** E2E gate: the live ON-list ids, in stack order, straight off the hub. */
    public List<String> e2eOnIds() {
        List<String> ids = new ArrayList<>();
        // Reads hub.active() fresh, so it reflects moves made since the last layout.
        for (PackSelectionModel.Entry e : hub.active()) ids.add(e.getId());
        return ids;
    }

    // === Header / body layout ===

    @Override
    protected void layoutInstalled() {
        // Both lists are rebuilt from scratch, so row geometry always matches the hub's current
        // order and the current scroll.
        offRows.clear();
        onRows.clear();
        float labelBlock = dp(24.8f); // group title + gap above each card
        float hintReserve = dp(24f);  // the drag hint under the lists
        float colGap = dp(24f);
        // The two columns split the width that is left after the gap: at dp(24) = 24, contentW =
        // 600 gives colW = 288.
        float colW = (contentW - colGap) / 2f;
        float cardTop = headBottom + labelBlock;
        float cardH = bodyBottom - hintReserve - cardTop;
        offCard = new float[] {contentX, cardTop, colW, cardH};
        onCard = new float[] {contentX + colW + colGap, cardTop, colW, cardH};
        float rowH = dp(52f);
        List<PackSelectionModel.Entry> off = hub.inactive();
        List<PackSelectionModel.Entry> on = hub.active();
        // Max scroll is the list height plus 16 (8 padding above and 8 below) minus the card
        // height, floored at 0; for example 10 rows × 52 + 16 = 536 against a card of 400 gives
        // 136.
        offMax = Math.max(0f, off.size() * rowH + dp(16f) - cardH);
        onMax = Math.max(0f, on.size() * rowH + dp(16f) - cardH);
        // Clamping here keeps a list that shrank after a pack change from staying scrolled past
        // its end.
        offScroll = Math.clamp(offScroll, 0f, offMax);
        onScroll = Math.clamp(onScroll, 0f, onMax);
        // The first row sits 8 below the card top and moves up by the scroll offset; rows outside
        // the card are hidden by the paint clip and by rowHit.
        float y = offCard[1] + dp(8f) - offScroll;
        for (PackSelectionModel.Entry e : off) {
            PackRow r = new PackRow(e, false);
            r.x = offCard[0];
            r.y = y;
            r.w = colW;
            r.h = rowH;
            offRows.add(r);
            y += rowH;
        }
        y = onCard[1] + dp(8f) - onScroll;
        for (PackSelectionModel.Entry e : on) {
            PackRow r = new PackRow(e, true);
            r.x = onCard[0];
            r.y = y;
            r.w = colW;
            r.h = rowH;
            onRows.add(r);
            y += rowH;
        }
    }

    /** The hub's single refresh point: every gesture lands in the same layer rebuild. */
    private void onPacksChanged() {
        // Guards against hub callbacks that arrive before the layers exist.
        if (body == null) return; // layers not built yet
        layoutHeader(); // the Apply button appears/disappears with the dirty flag
        layoutBody();
        head.invalidate();
        body.invalidate();
    }

    private void paintApplyBeam(Graphics2D g) {
        if (applyRect == null) return;
        // applyRect is in screen design px, and the beam layer is placed one scale unit outside
        // it, so subtracting the layer origin gives layer-local coordinates.
        float px = applyRect[0] - applyBeam.x();
        float py = applyRect[1] - applyBeam.y();
        // shownNanos is reset in layoutHeadActions whenever the pill first appears.
        double beamT = (System.nanoTime() - shownNanos) / 1e9;
        // A corner radius of half the height makes the beam follow the full pill shape.
        Beam.draw(g, px, py, applyRect[2], applyRect[3], applyRect[3] / 2f, s, beamT,
                applyBeamStrength.value(), Beam.Size.SM);
        Typeface.drawCentered(g, Typeface.medium(dp(13f), 0f), "Apply changes",
                px + applyRect[2] / 2f, py + applyRect[3] / 2f, Ink.PILL_FG, true);
    }

    // === Installed-tab paint ===

    @Override
    protected void paintInstalled(Graphics2D g) {
        // The body layer origin is subtracted everywhere below to turn screen design px into
        // layer-local px.
        float ox = body.x(), oy = body.y();
        float hairline = hairline();
        // The titles sit 24.8 above each card, inside the labelBlock reserved in layoutInstalled.
        groupTitle(g, "Off", offCard[0] - ox, offCard[1] - dp(24.8f) - oy);
        groupTitle(g, "On — top wins", onCard[0] - ox, onCard[1] - dp(24.8f) - oy);
        paintColumn(g, offCard, offRows, offScroll, offMax, "Everything you have is on.", ox, oy, hairline);
        paintColumn(g, onCard, onRows, onScroll, onMax, "Nothing on yet — drag a pack over.", ox, oy, hairline);
        // The ghost is painted last, so it draws over both columns.
        if (dragging && dragId != null) paintDrag(g, ox, oy, hairline);
        Typeface.drawCentered(g, Typeface.regular(dp(12f), 0f),
                dragging ? "Drop it on the other list — or higher up to win."
                        : "Drop a .zip anywhere to add one.",
                contentX + contentW / 2f - ox, bodyBottom - dp(11f) - oy, Ink.TEXT_LOW, true);
    }

    private void paintDrag(Graphics2D g, float ox, float oy, float hairline) {
        List<PackRow> src = dragFromOn ? onRows : offRows;
        for (PackRow r : src) {
            if (r.entry.getId().equals(dragId)) {
                // Dims the source row in place to mark where the dragged pack came from.
                Ink.fillRound(g, r.x - ox + dp(6f), r.y - oy + dp(3f), r.w - dp(12f), r.h - dp(6f), dp(8f),
                        Ink.alpha(Ink.SURFACE_1, 0.72f));
                break;
            }
        }
        // The beam follows the hover: a drop over the ON list runs down that list, a drop of an
        // ON pack over the OFF list runs down OFF. An OFF pack hovering over OFF goes nowhere, so
        // it stays dark.
        boolean moves = dropOverOn || (dropOverOff && dragFromOn);
        // The 0.004 cut-off stops drawing once the beam has faded to nothing.
        if (moves && dropBeamStrength.value() > 0.004f) {
            float[] target = dropOverOn ? onCard : offCard;
            float bx = target[0] - ox, by = target[1] - oy;
            double beamT = (System.nanoTime() - dropBeamShownNanos) / 1e9;
            Beam.draw(g, bx, by, target[2], target[3], dp(20f), s, beamT, dropBeamStrength.value(), Beam.Size.MD);
        }
        if (dropOverOn && dropIndex >= 0) {
            // An insertion line: where the pack lands top-down in the ON list.
            List<PackRow> vis = new ArrayList<>(onRows);
            // The dragged pack is left out so the index counts only the other rows, the same way
            // updateDropTarget counts them.
            if (dragFromOn) vis.removeIf(r -> r.entry.getId().equals(dragId));
            float lineY;
            // An empty list puts the line at the top padding; an in-range index puts it at the top
            // of that row; past the end it goes under the last row. For example, rows at y = 8 and
            // 60 with h = 52 and dropIndex 2 give a line at 112.
            if (vis.isEmpty()) lineY = onCard[1] + dp(8f);
            else if (dropIndex < vis.size()) lineY = vis.get(dropIndex).y;
            else {
                PackRow last = vis.get(vis.size() - 1);
                lineY = last.y + last.h;
            }
            // Clamping keeps the line inside the card when the target slot is scrolled out of
            // view.
            lineY = Math.clamp(lineY, onCard[1] + dp(4f), onCard[1] + onCard[3] - dp(4f));
            g.setColor(Ink.alpha(Ink.TEXT_HI, 0.85f));
            g.fillRect(Math.round(onCard[0] - ox + dp(14f)), Math.round(lineY - oy),
                    Math.round(onCard[2] - dp(28f)), Math.max(1, Math.round(dp(2f))));
        }
        // The ghost pill follows the cursor, vertical grab offset preserved; it can cross the card edge.
        Font ghostFont = Typeface.medium(dp(14f), 0f);
        float iconS = dp(30f);
        float gh = dp(44f);
        // The ghost is sized to fit padding, icon, gap, text and right padding, but never wider
        // than the On card minus 24.
        float gw = Math.min(onCard[2] - dp(24f), dp(10f) + iconS + dp(10f)
                + Typeface.width(g, ghostFont, dragTitle) + dp(16f));
        float gx = (float) dragX - gw / 2f - ox;
        float gy = (float) dragY - dragGrabDY - oy;
        Ink.plate(g, gx, gy, gw, gh, gh / 2f, hairline);
        paintIcon(g, gx + dp(10f), gy + (gh - iconS) / 2f, iconS,
                PackIcons.installed(dragId, this::bodyReady), dragTitle, hairline);
        Shape clip = g.getClip();
        float textX = gx + dp(10f) + iconS + dp(10f);
        // The text clip width is gw minus the icon and its 10 + 10 + 16 of padding, so a long
        // title is cut at the pill's right edge.
        g.clip(new Rectangle2D.Float(textX, gy, gw - iconS - dp(36f), gh));
        Typeface.drawCentered(g, ghostFont, dragTitle, textX, gy + gh / 2f, Ink.TEXT_HI, false);
        g.setClip(clip);
    }

    private void paintColumn(Graphics2D g, float[] card, List<PackRow> rows, float scroll, float maxScroll,
                             String emptyText, float ox, float oy, float hairline) {
        float cx = card[0] - ox, cy = card[1] - oy;
        Ink.card(g, cx, cy, card[2], card[3], dp(20f), hairline);
        // An empty column shows only its message and skips the clip, scrollbar and fade.
        if (rows.isEmpty() && emptyText != null) {
            Typeface.draw(g, Typeface.regular(dp(13f), 0f), emptyText, cx + dp(20f), cy + dp(34f), Ink.TEXT_LOW);
            return;
        }
        // Clips to the rounded card so scrolled rows don't spill past its corners.
        Shape before = ListCard.clip(g, cx, cy, card[2], card[3], dp(20f));
        Font name = Typeface.medium(dp(14f), 0f);
        Font desc = Typeface.regular(dp(12f), 0f);
        boolean first = true;
        for (PackRow r : rows) {
            float rx = r.x - ox, ry = r.y - oy;
            // A separator goes above every row except the first.
            if (!first) ListCard.separator(g, rx + dp(8f), ry, r.w - dp(16f), hairline);
            first = false;
            float hv = r.hover.value();
            ListCard.hoverWash(g, rx, ry, r.w, r.h, hv);
            float rcy = ry + r.h / 2f;
            float iconS = dp(36f);
            String rowTitle = packTitle(r.entry);
            paintIcon(g, rx + dp(12f), rcy - iconS / 2f, iconS,
                    PackIcons.installed(r.entry.getId(), this::bodyReady), rowTitle, hairline);
            // The right-hand space is used up from the right edge inward: the toggle or "Always
            // on" label, then the arrows, then the tag; the title and description get what is
            // left.
            float right = rx + r.w - dp(14f);
            if (r.entry.isRequired()) {
                Font fixed = Typeface.regular(dp(11.5f), 0f);
                float fw = Typeface.width(g, fixed, "Always on");
                Typeface.drawCentered(g, fixed, "Always on", right - fw, rcy, Ink.TEXT_LOW, false);
                right -= fw + dp(8f);
            } else {
                float tw = dp(36f), th = dp(21f);
                right -= tw;
                // The toggle shows the list the row is in: on for On rows, off for Off rows.
                paintToggle(g, right, rcy - th / 2f, r.active ? 1f : 0f, hairline);
                right -= dp(8f);
            }
            // Move controls ride only the On list: disabled at the ends, absent on fixed packs.
            if (r.active && !r.entry.isRequired() && !r.entry.isFixedPosition()) {
                for (int i = 1; i >= 0; i--) {
                    // arrowRect puts up (i = 0) to the left of down (i = 1); the loop order does
                    // not change where they are drawn.
                    float[] ar = arrowRect(r, i);
                    boolean can = (i == 0) ? r.entry.canMoveUp() : r.entry.canMoveDown();
                    float ahv = (i == 0 ? r.upHover : r.downHover).value();
                    paintArrow(g, ar[0] - ox, ar[1] - oy, ar[2], ar[3], i == 0, can, ahv);
                }
                // Reserves the two 26-wide arrows plus an 8 gap, the same offsets arrowRect uses
                // from the row's right edge.
                right -= 2f * dp(26f) + dp(8f);
            }
            if (!r.entry.getCompatibility().isCompatible()) {
                right -= paintTagRightAligned(g, "Old format", right, rcy, hairline);
            }
            float textX = rx + dp(12f) + iconS + dp(12f);
            Shape rowClip = g.getClip();
            g.clip(new Rectangle2D.Float(textX, ry, right - dp(8f) - textX, r.h));
            // The width is floored at 0 for when the controls on the right take all of the row.
            float textW = Math.max(0f, right - dp(8f) - textX);
            Typeface.drawCentered(g, name, Typeface.fit(name, rowTitle, textW), textX, ry + dp(17f), Ink.HEADING, false);
            Typeface.drawCentered(g, desc, Typeface.fit(desc, clean(r.entry.getDescription().getString()), textW),
                    textX, ry + dp(34f), Ink.TEXT_MID, false);
            g.setClip(rowClip);
        }
        g.setClip(before);
        // The scrollbar gets the viewport height and a content height of viewport plus max scroll.
        Chrome.scrollbar(g, cx + card[2] - dp(4f), cy + dp(4f), card[3] - dp(8f),
                card[3] - dp(8f) + maxScroll, scroll, s, 0f);
        Chrome.scrollFade(g, card[0] - ox + hairline, card[1] - oy, card[2] - 2f * hairline, card[3],
                scroll, maxScroll, Ink.SURFACE_1, dp(20f) / 2f, s);
    }

    private void paintArrow(Graphics2D g, float x, float y, float w, float h, boolean up, boolean enabled, float hv) {
        // A disabled arrow has no disc behind it and a faded chevron.
        if (enabled) {
            g.setColor(Ink.lerp(Ink.SURFACE_3, Ink.SURFACE_HOVER, hv));
            g.fill(new Ellipse2D.Float(x, y, w, h));
        }
        g.setColor(enabled ? Ink.lerp(Ink.ICON_FG, Ink.ICON_FG_HOVER, hv) : Ink.fade(Ink.ICON_FG, 0.35f));
        g.setStroke(new BasicStroke(Math.max(1f, dp(1.4f)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The chevron is 2r wide and 1.2r tall, with its point at the top for up and at the bottom
        // for down.
        float cx = x + w / 2f, cy = y + h / 2f, r = dp(3.4f);
        Path2D.Float chevron = new Path2D.Float();
        if (up) {
            chevron.moveTo(cx - r, cy + r * 0.6f);
            chevron.lineTo(cx, cy - r * 0.6f);
            chevron.lineTo(cx + r, cy + r * 0.6f);
        } else {
            chevron.moveTo(cx - r, cy - r * 0.6f);
            chevron.lineTo(cx, cy + r * 0.6f);
            chevron.lineTo(cx + r, cy - r * 0.6f);
        }
        g.draw(chevron);
    }

    private void paintToggle(Graphics2D g, float x, float y, float t, float hairline) {
        Chrome.toggle(g, x, y, s, t, hairline);
    }

    // === Pack info ===

    /** The pack's title, without formatting codes and without a trailing ".zip". */
    private static String packTitle(PackSelectionModel.Entry entry) {
        String title = clean(entry.getTitle().getString());
        // The suffix check ignores case, so "Faithful.ZIP" becomes "Faithful".
        return title.toLowerCase(Locale.ROOT).endsWith(".zip") ? title.substring(0, title.length() - 4) : title;
    }

    private static String clean(String s) {
        // Removes each "§" together with the character after it, and turns newlines into spaces.
        return s.replaceAll("§.", "").replace('\n', ' ').trim();
    }

    // === Hit geometry ===

    private static boolean rowHit(double px, double py, PackRow r, float[] card) {
        // The point must also fall inside the card's height, so rows scrolled out of sight under
        // the clip can't be hit.
        return hit(px, py, r.x, r.y, r.w, r.h) && py >= card[1] && py < card[1] + card[3];
    }

    private float[] arrowRect(PackRow r, int i) {
        float size = dp(26f);
        // Starts from the row's right edge and steps past the 14 edge padding, the 36 toggle and
        // the 8 gap. With x = 0 and w = 300 that is 242, so up spans 190–216 and down spans
        // 216–242.
        float right = r.x + r.w - dp(14f) - dp(36f) - dp(8f);
        return new float[] {right - (2 - i) * size, r.y + (r.h - size) / 2f, size, size};
    }

    private boolean arrowHit(double px, double py, float[] rect) {
        // The hit box is wider than the drawn disc: 2 more on each side and 8 more above and
        // below.
        return hit(px, py, rect[0] - dp(2f), rect[1] - dp(8f), rect[2] + dp(4f), rect[3] + dp(16f));
    }

    // === Installed-tab input ===

    @Override
    protected boolean installedClick(double px, double py) {
        // On rows are checked first. An arrow hit is handled before any drag is armed, and a hit
        // on a row returns true even when nothing gets armed, so the click is used up.
        for (PackRow r : onRows) {
            if (!rowHit(px, py, r, onCard)) continue;
            if (!r.entry.isRequired() && !r.entry.isFixedPosition()) {
                for (int i = 0; i < 2; i++) {
                    float[] ar = arrowRect(r, i);
                    if (arrowHit(px, py, ar)) {
                        // A click on a disabled arrow does nothing but is still used up.
                        if (i == 0 && r.entry.canMoveUp()) r.entry.moveUp();
                        else if (i == 1 && r.entry.canMoveDown()) r.entry.moveDown();
                        return true;
                    }
                }
            }
            // A press arms a drag: an over-threshold move turns it into a drag, a plain release
            // toggles the pack off.
            if (r.entry.canUnselect() || !r.entry.isRequired() && !r.entry.isFixedPosition()) {
                armDrag(r, px, py);
            }
            return true;
        }
        for (PackRow r : offRows) {
            if (rowHit(px, py, r, offCard)) {
                // An Off row that can't be selected still uses up the click.
                if (r.entry.canSelect()) armDrag(r, px, py);
                return true;
            }
        }
        return false;
    }

    private void armDrag(PackRow r, double px, double py) {
        this.dragEntry = r.entry;
        this.dragId = r.entry.getId();
        this.dragTitle = packTitle(r.entry);
        this.dragFromOn = r.active;
        this.dragging = false;
        // Both the start point and the current point start at the press; dragging stays false
        // until the pointer moves past the threshold.
        dragX = dragStartX = px;
        dragY = dragStartY = py;
        this.dragGrabDY = (float) (py - r.y);
        this.dropIndex = -1;
        dropOverOff = dropOverOn = false;
        dropBeamStrength.snap(0f);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (dragEntry != null && tab == Tab.INSTALLED) {
            // Event coordinates are logical, so they are multiplied by scale to match the
            // design-px geometry.
            dragX = event.x() * scale;
            dragY = event.y() * scale;
            // The threshold is dp(5): a move of (3, 4) measures exactly 5, which is not more than
            // 5, so it stays a click.
            if (!dragging && Math.hypot(dragX - dragStartX, dragY - dragStartY) > dp(5f)) dragging = true;
            if (dragging) {
                updateDropTarget();
                // Only the body layer is repainted while dragging.
                body.invalidate();
            }
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // A real drag ends in performDrop; a press without movement switches the pack into the
        // other list, provided the model allows it.
        if (dragEntry != null && tab == Tab.INSTALLED) {
            if (dragging) {
                performDrop();
            } else if (dragFromOn) {
                if (dragEntry.canUnselect()) dragEntry.unselect();
            } else if (dragEntry.canSelect()) {
                dragEntry.select();
            }
            dragEntry = null;
            dragTitle = dragId = null;
            dragging = false;
            dropIndex = -1;
            dropOverOff = dropOverOn = false;
            // The drop beam fades out over 0.5 instead of cutting off.
            dropBeamStrength.to(0f, 0.5f);
            body.invalidate();
            return true;
        }
        return super.mouseReleased(event);
    }

    private void updateDropTarget() {
        // The On card is tested first, and dropOverOff is set only when the point is not over On.
        dropOverOn = hit(dragX, dragY, onCard[0], onCard[1], onCard[2], onCard[3]);
        dropOverOff = !dropOverOn && hit(dragX, dragY, offCard[0], offCard[1], offCard[2], offCard[3]);
        // The beam runs down the list that is taking the drop, and only when the drop moves the
        // pack: an OFF pack held over OFF goes nowhere, so it stays dark.
        boolean moves = dropOverOn || (dropOverOff && dragFromOn);
        if (moves) {
            // Restarts the beam clock only when the beam was off or fading out, so a continuing
            // hover keeps its animation phase.
            if (dropBeamStrength.target() <= 0f) dropBeamShownNanos = System.nanoTime();
            dropBeamStrength.to(1f, 0.6f);
        } else {
            dropBeamStrength.to(0f, 0.5f);
        }
        if (!dropOverOn) {
            dropIndex = -1;
            return;
        }
        // Positional: the slot is decided by how many OTHER rows sit above the cursor.
        int idx = 0;
        for (PackRow r : onRows) {
            if (dragFromOn && r.entry.getId().equals(dragId)) continue;
            // Counts the other rows whose midline is above the cursor. With rows at y = 8, 60 and
            // 112 (h = 52), the midlines are 34, 86 and 138, so a cursor at y = 100 gives slot 2.
            if (dragY > r.y + r.h / 2f) idx++;
        }
        dropIndex = idx;
    }

    private void performDrop() {
        // An Off pack dropped back on Off falls through here and does nothing.
        if (dropOverOff) { // over OFF: leaving ON means turning it off
            if (dragFromOn && dragEntry.canUnselect()) dragEntry.unselect();
            return;
        }
        if (!dropOverOn || dropIndex < 0) return; // dropped outside both lists: no-op
        if (!dragFromOn) {
            if (!dragEntry.canSelect()) return;
            dragEntry.select();
        }
        // Walk it to the target slot one adjacent swap at a time - each step is the same move the
        // arrows make.
        PackSelectionModel.Entry pack = null;
        int cur = 0;
        List<PackSelectionModel.Entry> active = hub.active();
        // The pack is looked up by id in a fresh hub.active(), because select() has just changed
        // that list.
        for (int i = 0; i < active.size(); i++) if (active.get(i).getId().equals(dragId)) {
            pack = active.get(i);
            cur = i;
            break;
        }
        if (pack == null || pack.isRequired() || pack.isFixedPosition()) return;
        // Clamps the target to the last index. Since dropIndex counts only the other rows, its
        // largest value already equals active.size() - 1.
        int target = Math.clamp(dropIndex, 0, active.size() - 1);
        // The walk also stops when the model refuses a move, so the pack can end up short of the
        // slot.
        while (cur > target && pack.canMoveUp()) {
            pack.moveUp();
            cur--;
        }
        while (cur < target && pack.canMoveDown()) {
            pack.moveDown();
            cur++;
        }
    }

    // === Browse seams ===

    @Override
    protected Browse<ModrinthBrowse.Hit> browse() {
        return ModrinthBrowse.INSTANCE;
    }

    @Override
    protected String layerPrefix() {
        return "packs";
    }

    @Override
    protected String headline() {
        return "Resource packs";
    }

    @Override
    protected String subline(boolean installed) {
        return installed
                ? "Click or drag packs between the two lists."
                : "Fresh packs, straight from Modrinth. Add downloads one and turns it on.";
    }

    @Override
    protected String backLabel() {
        return "All packs";
    }

    @Override
    protected String plural() {
        return "packs";
    }

    @Override
    protected String addLabel() {
        return "Add pack";
    }

    @Override
    protected String doneLabel() {
        return "Added";
    }

    @Override
    protected String detailNote() {
        return switch (detail.state) {
            case NONE -> "Not installed — Add downloads it and turns it on right away.";
            case WORKING -> "Downloading from Modrinth — it turns itself on the moment it lands.";
            case DONE -> "Installed and on. Reorder it against your other packs on the Installed tab.";
            case FAILED -> "That download didn't finish — nothing was changed. Try again.";
        };
    }

    @Override
    protected Path contentDir() {
        return packDir;
    }

    @Override
    protected Consumer<String> installedHandler() {
        // Each string the installed handler is given goes straight to the hub's enableFile.
        return hub::enableFile;
    }

    @Override
    protected void onZipDropped() {
        // The hub re-reads the packs before the layout rebuild, so a newly added zip shows up in
        // the lists.
        hub.refresh();
        onPacksChanged();
    }

    @Override
    protected void createExtraLayers() {
        // Created and closed alongside the screen's other layers; closeExtraLayers closes it and
        // sets it to null.
        applyBeam = new SlateLayer("packs/applybeam");
    }

    @Override
    protected void closeExtraLayers() {
        applyBeam.close();
        applyBeam = null;
    }

    @Override
    protected float layoutHeadActions(Graphics2D mg, float y, float barH, float right) {
        // With nothing staged, the pill is dropped, its beam fades out, and no header width is
        // used.
        if (!hub.dirty()) {
            applyRect = null;
            applyBeamStrength.to(0f, 0.5f, Motion.Curve.EASE);
            return right;
        }
        Font applyFont = Typeface.medium(dp(13f), 0f);
        // The pill is as wide as its label plus 20 on each side.
        float w = Typeface.width(mg, applyFont, "Apply changes") + 2f * dp(20f);
        float applyH = dp(40f);
        applyRect = new float[] {right - w, y + (barH - applyH) / 2f, w, applyH};
        // The beam layer fits the button snugly, one scale unit of margin on each side.
        applyBeam.place((int) applyRect[0] - scale, (int) applyRect[1] - scale,
                (int) Math.ceil(applyRect[2]) + 2 * scale, (int) Math.ceil(applyRect[3]) + 2 * scale, scale);
        // Restarts the beam clock only when the pill is newly appearing.
        if (applyBeamStrength.target() <= 0f) shownNanos = System.nanoTime();
        applyBeamStrength.to(1f, 0.6f, Motion.Curve.EASE);
        // Returns the new right edge for the next header action: the pill plus an 8 gap.
        return right - w - dp(8f);
    }

    @Override
    protected void clearHeadActions() {
        applyRect = null;
    }

    @Override
    protected boolean beamTaken() {
        // Reports the header beam as in use whenever changes are waiting to be applied.
        return hub.dirty();
    }

    @Override
    protected void paintHeadActions(Graphics2D g, float ox, float oy, float hairline) {
        if (applyRect == null) return;
        float px = applyRect[0] - ox, py = applyRect[1] - oy;
        float t = applyHover.value();
        // The fill blends from the pill colour toward the hover colour as the hover tween rises.
        Ink.card(g, px, py, applyRect[2], applyRect[3], applyRect[3] / 2f, hairline,
                Ink.lerp(Ink.PILL_BG, Ink.CARD_HOVER, t));
    }

    @Override
    protected void invalidateExtraLayers() {
        // The beam is animated, so its layer is invalidated every frame while the pill shows; the
        // body is too, while a visible drop beam is running.
        if (applyRect != null) applyBeam.invalidate();
        if (dragging && dropBeamStrength.value() > 0.01f) body.invalidate();
    }

    @Override
    protected void paintExtraLayers() {
        if (applyRect != null) applyBeam.paintIfDirty(this::paintApplyBeam);
    }

    @Override
    protected void blitExtraLayers(GuiGraphicsExtractor graphics) {
        if (applyRect != null) applyBeam.blit(graphics, scale);
    }

    @Override
    protected void updateExtraHover(double px, double py) {
        // Hover eases toward 1 only while the pointer is over a visible pill.
        applyHover.ease(applyRect != null && hit(px, py, applyRect[0], applyRect[1], applyRect[2], applyRect[3]) ? 1f : 0f, 0.15f);
    }

    @Override
    protected boolean extraClick(double px, double py) {
        if (applyRect != null && hit(px, py, applyRect[0], applyRect[1], applyRect[2], applyRect[3])) {
            // Applying clears the dirty flag, so the refresh that follows removes the pill.
            hub.apply();
            onPacksChanged();
            return true;
        }
        return false;
    }

    @Override
    protected void updateInstalledHover(double px, double py) {
        for (PackRow r : offRows) r.hover.ease(rowHit(px, py, r, offCard) ? 1f : 0f, 0.15f);
        for (PackRow r : onRows) {
            boolean over = rowHit(px, py, r, onCard);
            r.hover.ease(over ? 1f : 0f, 0.15f);
            // Arrow hover needs the row itself to be hit, so an arrow scrolled outside the card
            // never lights up.
            r.upHover.ease(over && arrowHit(px, py, arrowRect(r, 0)) ? 1f : 0f, 0.15f);
            r.downHover.ease(over && arrowHit(px, py, arrowRect(r, 1)) ? 1f : 0f, 0.15f);
        }
    }

    @Override
    protected boolean installedScroll(double px, double py, float delta) {
        // Each column scrolls on its own; the wheel belongs to whichever card the cursor is IN.
        boolean overOff = hit(px, py, offCard[0], offCard[1], offCard[2], offCard[3]);
        boolean overOn = hit(px, py, onCard[0], onCard[1], onCard[2], onCard[3]);
        // The gap between the cards and the area below them still scroll, picking a column by
        // which side of the gap's midline (onCard[0] - 12) the pointer is on.
        if (!overOff && !overOn && py >= headBottom) {
            boolean leftHalf = px < onCard[0] - dp(12f); // the gutter: nearest card by midline
            overOff = leftHalf;
            overOn = !leftHalf;
        }
        // The delta is subtracted, so a positive wheel delta scrolls toward the top. A column that
        // can't scroll returns false so the event can go elsewhere.
        if (overOff && offMax > 0f) offScroll = Math.clamp(offScroll - delta, 0f, offMax);
        else if (overOn && onMax > 0f) onScroll = Math.clamp(onScroll - delta, 0f, onMax);
        else return false;
        // Row y values include the scroll offset, so the rows must be laid out again.
        layoutInstalled();
        body.invalidate();
        return true;
    }

    @Override
    public void onClose() {
        if (hub.dirty()) hub.apply(); // never throw away a half-made selection on the way out
        // Runs after any apply, so the callback always receives the repository with the latest
        // changes applied.
        closeOutput.accept(repository);
    }
}
