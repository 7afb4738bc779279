/*
 * Lays out and paints a browse window for one content kind. The window has a header with an
 * Installed / Find new segmented control. On the Find new tab it adds a Modrinth search field,
 * sort segments and tag chips, above either a scrolling card grid or a one-hit detail view. init()
 * measures the window, places the layers and runs the layout methods, which store every hit rect
 * in fields; paint, hover, click and scroll code read those same rects in window coordinates. A
 * SlateLayer repaints only after invalidate(), so each state change here is paired with
 * invalidating the layer that shows it. Subclasses supply the Browse source, the copy strings and
 * the whole Installed tab through the abstract methods, and may add layers and head widgets
 * through the empty protected hooks.
 */
package dev.dorlavio.client.ui;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.packs.Browse;
import dev.dorlavio.client.packs.BrowseHit;
import dev.dorlavio.client.packs.ModrinthBrowse;
import dev.dorlavio.client.packs.PackIcons;
import dev.dorlavio.client.ui.slate.Beam;
import dev.dorlavio.client.ui.slate.Chrome;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.LogoMark;
import dev.dorlavio.client.ui.slate.Motion;
import dev.dorlavio.client.ui.slate.SearchField;
import dev.dorlavio.client.ui.slate.SlateLayer;
import dev.dorlavio.client.ui.slate.SlateWindow;
import dev.dorlavio.client.ui.slate.Typeface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import org.lwjgl.glfw.GLFW;

/**
 * The shared shell of the Dorlavio browse/install windows: a slate window with one header,
 * the Installed / Find new segmented control, Modrinth search and a detail view.
 * Subclasses supply the content.
 */
public abstract class BrowseScreen<H extends BrowseHit> extends SlateWindow {
    /* === Window chrome === */

    protected static final float TITLEBAR_H = 52f;
    /**
     * dp(WIN_RADIUS) rounds the window corners, and dp(SHADOW) is the margin the chrome layer is
     * padded by on every side of the window.
     */
    protected static final float WIN_RADIUS = 20f;
    protected static final float SHADOW = 32f;

    /** Trailing quiet period before a typed search fires. */
    private static final long SEARCH_DEBOUNCE_MS = 350;

    /* === Layout metrics === */

    protected static final float CARD_PAD_Y = 14f;
    protected static final float CARD_PAD_X = 16f;
    protected static final float CARD_ICON = 44f;
    protected static final float CARD_GAP = 14f;
    protected static final float CARD_NAME_H = 18f;
    protected static final float CARD_INFO_GAP = 3f;
    protected static final float CARD_DESC_LINE = 17.400002f;
    /**
     * With these values CARD_INFO_H is 18 + 3 + 2 × 17.400002 ≈ 55.8 and CARD_H adds 2 × 14 for
     * about 83.8. layoutBrowse and paintSkeletonGrid scale CARD_H by s, while the card painting
     * passes the info metrics through dp().
     */
    protected static final float CARD_INFO_H = CARD_NAME_H + CARD_INFO_GAP + 2 * CARD_DESC_LINE;
    protected static final float CARD_H = CARD_PAD_Y * 2 + CARD_INFO_H;

    /* === Tabs === */

    protected enum Tab { INSTALLED, BROWSE }

    /**
     * setTab() changes the selected tab and re-runs init(); layout, painting, hover and input all
     * branch on it.
     */
    protected Tab tab = Tab.INSTALLED;

    /**
     * All three are built once by the first init() under layerPrefix() names and re-placed on
     * every later init(); removed() closes and nulls them. chrome holds the window frame and
     * title, head the pinned header, and body the content below headBottom.
     */
    protected SlateLayer chrome, head, body;

    /** Left edge and width of the content column. */
    protected float contentX, contentW;

    /** Top of the head text block. */
    protected float contentTop;

    /** Window y where the body begins. */
    protected float headBottom;

    /** Window bottom edge of the body viewport. */
    protected float bodyBottom;

    /** "Open folder" pill rect, in window coords. */
    protected float[] folderRect = new float[4];

    /**
     * folderHover eases toward 1 while the pointer is over folderRect. folderFlash jumps to 1 on a
     * click and falls to 0 over 0.45. paintHead mixes both into the pill colour.
     */
    protected final Motion.Tween folderHover = new Motion.Tween(0f);
    protected final Motion.Tween folderFlash = new Motion.Tween(0f);

    /* === Shimmer === */

    /** Time anchor for the shimmer animations. */
    protected long shownNanos;

    /**
     * No layers are built here; they wait for the first init(), when the window has been measured.
     */
    protected BrowseScreen(Component title) {
        super(title);
    }

    /**
     * Every query, sort, tag, result list, page load and install goes through this source, and
     * init() rebinds its change listeners each time it runs.
     */
    protected abstract Browse<H> browse();

    /* === Strings (per-kind copy) === */

    protected abstract String layerPrefix();

    /**
     * Drawn as the large heading at the top of the head layer; it is hidden while the detail view
     * is open.
     */
    protected abstract String headline();

    /**
     * Receives true on the Installed tab. paintHead fits and clips it to the space left of the
     * Open folder pill.
     */
    protected abstract String subline(boolean installed);

    protected abstract String backLabel();

    /**
     * Used only in the empty-results message, as in "No … found for" the query.
     */
    protected abstract String plural();

    protected abstract String addLabel();

    protected abstract String doneLabel();

    protected abstract String detailNote();

    /**
     * Target of both Open folder pills and of drag-and-drop copies; onFilesDrop creates it if it
     * does not exist.
     */
    protected abstract Path contentDir();

    /**
     * Passed to browse().bind next to onBrowseChanged on every init().
     */
    protected abstract Consumer<String> installedHandler();

    protected abstract void layoutInstalled();

    protected abstract void paintInstalled(Graphics2D g);

    /**
     * Called with window coordinates. Returning false lets SlateWindow handle the click.
     */
    protected abstract boolean installedClick(double px, double py);

    /**
     * delta is sy × dp(40), so it is positive when the wheel scrolls up.
     */
    protected abstract boolean installedScroll(double px, double py, float delta);

    protected abstract void updateInstalledHover(double px, double py);

    /**
     * Called once after a drop in which at least one zip was copied.
     */
    protected abstract void onZipDropped();

    /** Creates a kind's extra layers alongside the shared ones. */
    protected void createExtraLayers() { }

    /** Width a kind's tag takes on a card's name row. */
    protected float cardTagWidth(Graphics2D g, H hit, Font meta) {
        // Returning 0 reserves no room, so the card title can use the whole row before the
        // download count.
        return 0f;
    }

    /** Paints a kind's tag right-aligned on a card's name row. */
    protected void paintCardTag(Graphics2D g, H hit, float right, float cy, float hairline) { }

    /** Paints a kind's tag on the detail hero; returns the width taken. */
    protected float paintDetailTag(Graphics2D g, float right, float cy, float hairline) {
        // paintDetail subtracts the returned width from the space left for the title and meta
        // line.
        return 0f;
    }

    @Override
    protected void init() {
        // Runs on every screen init and again from setTab, openDetail and closeDetail.
        // measureWindow() must come first, because every rect below is derived from winX, winY,
        // winW and winH.
        measureWindow();
        // The null check keeps later calls from creating duplicate layers. removed() nulls chrome,
        // so a reopened screen builds a fresh set.
        if (chrome == null) {
            String p = layerPrefix();
            chrome = new SlateLayer(p + "/chrome");
            head = new SlateLayer(p + "/head");
            body = new SlateLayer(p + "/body");
            ctrl = new SlateLayer(p + "/ctrl");
            detailBeam = new SlateLayer(p + "/detailbeam");
            createExtraLayers();
        }

        // shadow-padded chrome around the window
        chrome.place((int) (winX - dp(SHADOW)), (int) (winY - dp(SHADOW)),
                (int) (winW + 2 * dp(SHADOW)), (int) (winH + 2 * dp(SHADOW)), scale);

        // The close button is a dp(32) square, inset dp(10) from the right and centred in the
        // title bar height. The ctrl layer covers closeRect plus scale pixels on each side.
        float ctrlW = dp(32), ctrlH = dp(32);
        closeRect = new float[]{winX + winW - dp(10) - ctrlW,
                winY + (dp(TITLEBAR_H) - ctrlH) / 2f, ctrlW, ctrlH};
        ctrl.place((int) closeRect[0] - scale, (int) closeRect[1] - scale,
                (int) ctrlW + 2 * scale, (int) ctrlH + 2 * scale, scale);

        // The content column is inset dp(28) on both sides, and the body ends dp(28) above the
        // window bottom.
        contentX = winX + dp(28);
        contentW = winW - 2 * dp(28);
        contentTop = winY + dp(TITLEBAR_H) + dp(8);
        bodyBottom = winY + winH - dp(28);

        // layoutHeader must run before head and body are placed, because headBottom, the line that
        // splits them, is set only there.
        layoutHeader();
        head.place((int) (winX + dp(8)), (int) contentTop - scale,
                (int) (winW - dp(16)), (int) (headBottom - contentTop) + 2 * scale, scale);
        body.place((int) (winX + dp(8)), (int) headBottom - scale,
                (int) (winW - dp(16)), (int) (bodyBottom - headBottom) + 2 * scale, scale);

        // The beforeLayoutBody hook runs before layoutBody. layoutBody also runs syncDetailBeam,
        // so the beam fade follows each init.
        beforeLayoutBody();
        layoutBody();

        // rebind the listeners for this init
        browse().bind(this::onBrowseChanged, installedHandler());
        // Only an IDLE source starts a search here, so returning to Find new keeps the results
        // already loaded.
        if (tab == Tab.BROWSE && browse().status() == ModrinthBrowse.Status.IDLE) {
            fireSearch();
        }

        // After re-placing, all four core layers are marked dirty, since their size or contents
        // may have changed.
        chrome.invalidate();
        head.invalidate();
        body.invalidate();
        ctrl.invalidate();
    }

    /** Lays out the title block, the tabs and the browse filters. */
    protected void layoutHeader() {
        if (detail != null) {
            layoutDetailHeader();
            return;
        }
        // y skips the headline and subline block (25.3 + 6 + 21.7) plus a 16 gap. paintHead draws
        // the subline at the same 25.3 + 6 offset, so the two must change together.
        float y = contentTop;
        y += dp(25.3f) + dp(6) + dp(21.699999f);
        y += dp(16);

        /* Segmented control */
        tabPills.clear();
        // The 1×1 scratch image only supplies a Graphics2D for measuring text; it is disposed at
        // the end of the method.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D mg = scratch.createGraphics();
        Ink.quality(mg);
        Font pillFont = Typeface.medium(dp(13), 0);
        float pillH = dp(36), pillPad = dp(12), tabPillH = dp(30), tabBarPad = dp(3);
        float tx = contentX + tabBarPad;
        // Each pill is the larger of dp(72) and its label plus 12 per side, and pills are spaced 3
        // apart after a 3 inset. For example, widths 72 and 80 give tx = contentX + 161, and
        // tabBar turns that back into a bar 3 + 72 + 3 + 80 + 3 = 161 wide.
        for (Tab t : Tab.values()) {
            TabPill pill = new TabPill(t, t == Tab.INSTALLED ? "Installed" : "Find new");
            pill.active.snap(t == tab ? 1f : 0f);
            pill.x = tx;
            pill.y = y + tabBarPad;
            pill.w = Math.max(dp(72), Typeface.width(mg, pillFont, pill.label)
                    + 2 * pillPad);
            pill.h = tabPillH;
            tabPills.add(pill);
            tx += pill.w + dp(3);
        }
        tabBar = new float[]{contentX, y,
                tx - dp(3) - contentX + tabBarPad, tabPillH + 2 * tabBarPad};
        // On a plain re-layout the sliding pill jumps straight to the selected tab. During setTab
        // it keeps its old spot, so setTab can animate it to the new one.
        for (TabPill pill : tabPills) {
            if (pill.tab == tab) {
                if (!switchingTab) {
                    pillX.snap(pill.x);
                    pillW.snap(pill.w);
                }
                break;
            }
        }

        /* "Open folder" ghost pill, left of any kind extras at the right edge */
        float ax = layoutHeadActions(mg, y, tabBar[3], contentX + contentW);
        // The pill is right-aligned at ax, the left edge returned by layoutHeadActions (the
        // content's right edge by default), and vertically centred on the tab bar.
        Font ghostFont = Typeface.regular(dp(13), 0);
        float folderW = Typeface.width(mg, ghostFont, "Open folder") + 2 * dp(12);
        folderRect = new float[]{ax - folderW,
                y + (tabBar[3] - pillH) / 2f, folderW, pillH};
        // y advances by the taller of the folder pill and the tab bar.
        y += Math.max(pillH, tabBar[3]);

        if (tab == Tab.BROWSE) {
            y += dp(14);
            Font chipFont = Typeface.regular(dp(13), 0);
            Font segFont = Typeface.medium(dp(13), 0);

            /* Filter row: sort segments, end-aligned with the search bar */
            sortChips.clear();
            // The segment list depends on whether the query is empty, so this row changes width on
            // that edge. fireSearch calls layoutHeader again when the edge is crossed.
            ModrinthBrowse.Sort[] sorts = visibleSorts();
            float segH = dp(30), segPad = dp(12), segGap = dp(3), barPad = dp(3);
            float[] segW = new float[sorts.length];
            // Bar width is two outer pads, one gap between each pair of segments, and each label's
            // width plus 12 per side.
            float barW = 2 * barPad + segGap * (sorts.length - 1);
            for (int i = 0; i < sorts.length; i++) {
                segW[i] = Typeface.width(mg, segFont, sorts[i].label) + 2 * segPad;
                barW += segW[i];
            }
            float searchH = dp(42);

            /* Sort bar, vertically centred on the search field */
            float barH = segH + 2 * barPad;
            // The sort bar is right-aligned to the content column and centred on the 42-high
            // search field.
            sortBar = new float[]{contentX + contentW - barW, y + (searchH - barH) / 2f,
                    barW, barH};
            float sx = sortBar[0] + barPad;
            for (int i = 0; i < sorts.length; i++) {
                SortChip chip = new SortChip(sorts[i]);
                chip.x = sx;
                chip.y = sortBar[1] + barPad;
                chip.w = segW[i];
                chip.h = segH;
                sortChips.add(chip);
                sx += segW[i] + segGap;
            }
            // The search field is at most dp(420) wide and leaves dp(16) before the sort bar.
            searchRect = new float[]{contentX, y,
                    Math.min(dp(420), contentW - barW - dp(16)), searchH};
            y += searchH + dp(10);

            /* Tag chips, wrapping onto new rows */
            tagChips.clear();
            float tagH = dp(32), tagPad = dp(12), tagGap = dp(8), tagRowGap = dp(8);
            float tagX = contentX;
            for (ModrinthBrowse.Tag t : browse().tags()) {
                TagChip chip = new TagChip(t);
                chip.w = Typeface.width(mg, chipFont, t.label()) + 2 * tagPad;
                chip.h = tagH;
                // A chip moves to a new row only when it would cross the right edge and is not
                // already first on its row. A chip wider than the column therefore sits alone and
                // overflows, and the loop never makes an empty row.
                if (tagX + chip.w > contentX + contentW && tagX > contentX) {
                    tagX = contentX;
                    y += tagH + tagRowGap;
                }
                chip.x = tagX;
                chip.y = y;
                tagChips.add(chip);
                tagX += chip.w + tagGap;
            }
            // The last row's height is added even when the source returns no tags.
            y += tagH;
        } else {
            sortChips.clear();
            tagChips.clear();
        }

        mg.dispose();
        // headBottom ends 16 below the last header row; init() places head and body on either side
        // of it.
        headBottom = y + dp(16);
    }

    protected void layoutBody() {
        // Uses the same three-way choice as paintBody, detail first. syncDetailBeam runs
        // afterwards so the beam also fades out when the grid returns.
        if (detail != null) {
            layoutDetail();
        } else if (tab == Tab.INSTALLED) {
            layoutInstalled();
        } else {
            layoutBrowse();
        }
        syncDetailBeam();
    }

    /* === Tab bar === */

    /** A segmented-control tab; {@code w} doubles as the target of the sliding selection pill. */
    protected static final class TabPill {
        final Tab tab;
        final String label;
        /**
         * hover eases toward 1 under the pointer. active is snapped to 1 or 0 on layout and
         * tweened by setTab; paintHead mixes both into the label colour.
         */
        final Motion.Tween hover = new Motion.Tween(0f), active = new Motion.Tween(0f);
        float x, y, w, h;

        TabPill(Tab tab, String label) {
            this.tab = tab;
            this.label = label;
        }
    }

    /**
     * Rebuilt by each layoutHeader and emptied in the detail view, so the tab hover and click
     * loops find nothing there.
     */
    private final List<TabPill> tabPills = new ArrayList<>();

    /** Segmented-control bar rect (window coords) — the track the pill slides on. */
    private float[] tabBar = new float[4];

    /** Sliding selection pill — springs between resting tabs across a switch. */
    private final Motion.Tween pillX = new Motion.Tween(0f);
    /**
     * paintHead draws the selection at pillX/pillW rather than at a pill's own rect, so it can
     * slide between tabs.
     */
    private final Motion.Tween pillW = new Motion.Tween(0f);

    /** Mid-switch: {@link #layoutHeader()} must not snap the pill to its resting spot. */
    private boolean switchingTab;

    /* === Browse tab === */

    /** A laid-out content card. */
    protected final class BrowseCard {
        /**
         * Cards are created by layoutBrowse with scroll already applied to y, so their rects
         * compare directly with pointer coordinates.
         */
        final H hit;
        final Motion.Tween hover = new Motion.Tween(0f);
        float x, y, w, h;

        BrowseCard(H hit) {
            this.hit = hit;
        }
    }

    /** A sort-segment chip. */
    private static final class SortChip {
        final ModrinthBrowse.Sort sort;
        float x, y, w, h;

        SortChip(ModrinthBrowse.Sort sort) {
            this.sort = sort;
        }
    }

    /** A tag chip. */
    private static final class TagChip {
        final ModrinthBrowse.Tag tag;
        float x, y, w, h;

        TagChip(ModrinthBrowse.Tag tag) {
            this.tag = tag;
        }
    }

    /**
     * cards keeps its last grid after switching to Installed. updateHover checks tab == BROWSE so
     * those cards do not light up, and clicks on Installed never reach browseClick.
     */
    private final List<BrowseCard> cards = new ArrayList<>();
    private final List<SortChip> sortChips = new ArrayList<>();
    private final List<TagChip> tagChips = new ArrayList<>();

    /** Filter-row container bar (window coords). */
    private float[] sortBar = new float[4];

    /** The user picked a sort with a live query — a click overrides Relevance mid-typing. */
    private boolean sortPinned;

    /** Previous query was non-empty — Relevance entry/exit only fires on the edge. */
    private boolean hadQuery;

    /** Search field rect (window coords). */
    protected float[] searchRect = new float[4];

    /** The search box text. */
    protected final StringBuilder query = new StringBuilder();

    /** Trailing-edge debounce: millis of the last edit and whether it waits to fire. */
    private long queryEditedAt;
    private boolean queryPending;

    /** Scroll offset of the content grid. */
    protected float browseScroll;
    /**
     * browseMax is the largest scroll offset, 0 when the grid fits the viewport. mouseScrolled
     * scrolls only while it is positive.
     */
    protected float browseMax;

    /** The search input's caret and clear-button state. */
    private final SearchField searchField = new SearchField();

    /** "Show more" pill under the grid — null when there is no next page. */
    private float[] moreRect;

    /**
     * Follows the pointer over moreRect, but only below headBottom, so the head does not pass
     * hover to a pill scrolled under it.
     */
    private final Motion.Tween moreHover = new Motion.Tween(0f);

    /* === Detail view === */

    /** The hit shown in the detail view, or null on the grid. */
    protected H detail;

    private float[] backRect = new float[4];
    private final Motion.Tween backHover = new Motion.Tween(0f);
    private float[] detailCard = new float[4];
    /**
     * Set by layoutDetail. paintDetail uses them to place the description and footer dividers, so
     * the two methods must agree on them.
     */
    private float detailHeroH;
    private float detailBodyH;
    private float[] detailAddRect = new float[4];
    private final Motion.Tween detailAddHover = new Motion.Tween(0f);

    /** Animated beam around the detail view's add button. */
    private SlateLayer detailBeam;
    private final Motion.Tween detailBeamStrength = new Motion.Tween(0f);
    /**
     * Start time of the beam animation, reset each time the beam begins fading in.
     */
    private long detailBeamShownNanos;

    /** The beam was painted last frame — one more repaint clears it. */
    private boolean detailBeamLit;

    private float[] detailFolderRect = new float[4];
    private final Motion.Tween detailFolderHover = new Motion.Tween(0f);
    /**
     * Wrapped once in layoutDetail so that paintDetail only draws the stored lines.
     */
    private List<String> detailLines = new ArrayList<>();
    private List<String> detailNoteLines = new ArrayList<>();

    /** Hook run before {@link #layoutBody()}. */
    protected void beforeLayoutBody() {
    }

    /** The detail view's head holds only the back pill. */
    private void layoutDetailHeader() {
        // Clearing the header lists and zeroing folderRect leaves the tab, sort, tag and folder
        // loops with nothing to paint or click while the detail view is open.
        tabPills.clear();
        sortChips.clear();
        tagChips.clear();
        folderRect = new float[]{0f, 0f, 0f, 0f};
        clearHeadActions();
        float h = dp(36);
        // Back pill width is 24 of leading room for the chevron (drawn 14 in), the label, and 14
        // trailing.
        float w = dp(24) + Typeface.width(Typeface.regular(dp(13), 0), backLabel()) + dp(14);
        backRect = new float[]{contentX, contentTop + dp(4), w, h};
        // In the detail view headBottom sits 14 below the back pill, so the body starts higher
        // than under the full header.
        headBottom = backRect[1] + h + dp(14);
    }

    /** Hero (icon, title, add button), wrapped description, and a footer with the note and folder pill. */
    protected void layoutDetail() {
        float padX = dp(32), iconS = dp(72);
        // The card is at most dp(720) wide. available is the height from the card top down to 26
        // above bodyBottom.
        float cardTop = headBottom + dp(4);
        float cardW = Math.min(dp(720), contentW);
        float available = bodyBottom - dp(26) - cardTop;
        // Hero height is 28 above, the 72 icon and 24 below, 124 in all. The add button is centred
        // on the icon row.
        detailHeroH = dp(28) + iconS + dp(24);

        Font heroPill = Typeface.medium(dp(13), 0);
        // The add button width follows heroLabel, for example "Adding… 42%". This is why
        // browseClick and onBrowseChanged both lay the detail out again when the install state
        // changes.
        float addW = Typeface.width(heroPill, heroLabel(detail)) + 2 * dp(14);
        float addH = dp(32);
        detailAddRect = new float[]{contentX + cardW - padX - addW,
                cardTop + dp(28) + (iconS - addH) / 2f, addW, addH};

        Font noteFont = Typeface.regular(dp(12), 0);
        Font ghost = Typeface.regular(dp(13), 0);
        float folderW = Typeface.width(ghost, "Open folder") + 2 * dp(12);
        float folderH = dp(36);
        // The note wraps to at most 3 lines. Its width is capped at 46 zero digits and at the
        // card's inner width less the folder pill and a 24 gap.
        detailNoteLines = wrap(noteFont, detailNote(),
                Math.min(ch(noteFont, 46), cardW - 2 * padX - folderW - dp(24)), 3);
        // The footer's inner height is the taller of the folder pill and 18 per note line; for
        // example, 3 lines give 54 against a 36 pill.
        float footInner = Math.max(folderH, detailNoteLines.size() * dp(18));
        float footH = dp(18) + footInner + dp(22);

        // the description gets whatever height is left over
        Font aboutFont = Typeface.regular(dp(14), 0);
        float lineH = dp(23.800001f);
        float fixed = detailHeroH + dp(22) + dp(22) + footH;
        // With available at 500, a hero of 124, two 22 paddings and a footer of 18 + 36 + 22 = 76,
        // fixed is 244, so (500 − 244) / 23.8 ≈ 10.75 gives 10 description lines. At least one
        // line is kept even when none fit.
        int maxLines = Math.max(1, (int) ((available - fixed) / lineH));
        detailLines = wrap(aboutFont, detail.description(),
                Math.min(ch(aboutFont, 60), cardW - 2 * padX), maxLines);
        detailBodyH = dp(22) + detailLines.size() * lineH + dp(22);
        float cardH = detailHeroH + detailBodyH + footH;

        detailFolderRect = new float[]{contentX + cardW - padX - folderW,
                cardTop + detailHeroH + detailBodyH + dp(18) + (footInner - folderH) / 2f,
                folderW, folderH};
        // The card is drawn no taller than available, even when its parts add up to more.
        detailCard = new float[]{contentX, cardTop, cardW, Math.min(cardH, available)};
        // The beam layer wraps the add button, rounded up and padded by scale on each side. It is
        // re-placed on each layoutDetail because the button width follows its label.
        detailBeam.place((int) detailAddRect[0] - scale, (int) detailAddRect[1] - scale,
                (int) Math.ceil(detailAddRect[2]) + 2 * scale,
                (int) Math.ceil(detailAddRect[3]) + 2 * scale, scale);
    }

    /** Fades the add-button beam in while the open hit can still be added. */
    private void syncDetailBeam() {
        // The beam is wanted only while the open hit is still NONE and no subclass claims the
        // beam.
        boolean want = detail != null && detail.state() == ModrinthBrowse.InstallState.NONE && !beamTaken();
        // The time anchor is reset only when the target was at or below 0 (beam off or fading
        // out). Repeated layouts while the beam is lit therefore do not restart its animation.
        if (want && detailBeamStrength.target() <= 0f) {
            detailBeamShownNanos = System.nanoTime();
        }
        detailBeamStrength.to(want ? 1f : 0f, want ? 0.6f : 0.5f, Motion.Curve.EASE);
    }

    /** A kind may claim the beam for another widget. */
    protected boolean beamTaken() {
        return false;
    }

    private void paintDetailBeam(Graphics2D g) {
        float strength = detailBeamStrength.value();
        // This uses the same 0.004 threshold as extractRenderState. Below it nothing is drawn and
        // detailBeamLit stays false.
        if (strength <= 0.004f) {
            return;
        }
        detailBeamLit = true;
        // Beam coordinates are made relative to the beam layer's origin, since the layer is its
        // own canvas.
        float x = detailAddRect[0] - detailBeam.x(), y = detailAddRect[1] - detailBeam.y();
        Beam.draw(g, x, y, detailAddRect[2], detailAddRect[3], detailAddRect[3] / 2f, s,
                (System.nanoTime() - detailBeamShownNanos) / 1e9, strength, Beam.Size.SM);
    }

    private void layoutBrowse() {
        cards.clear();
        float gap = dp(12);
        // Card width splits contentW evenly after taking out cols − 1 gaps.
        int cols = gridCols(contentW, gap);
        float cardW = (contentW - (cols - 1) * gap) / cols;
        float cardH = CARD_H * s;
        List<H> hits = browse().results();
        // For example, 7 hits in 2 columns give (7 + 1) / 2 = 4 rows, and gridH = 4 × (cardH +
        // gap) − gap, since the last row has no gap after it. No hits gives 0.
        int rows = (hits.size() + cols - 1) / cols;
        float gridH = rows == 0 ? 0f : rows * (cardH + gap) - gap;
        float moreH = dp(36);
        // The Show more pill is offered only when the source has another page and the grid is not
        // empty.
        boolean more = browse().hasMore() && !hits.isEmpty();
        // Content height adds 4 + pill + 8 when there is a next page, or 8 of bottom room
        // otherwise.
        float contentH = gridH + (more ? dp(4) + moreH + dp(8) : dp(8));
        // browseMax is the overflow past the body viewport. Clamping browseScroll keeps it valid
        // when new results make the grid shorter.
        browseMax = Math.max(0f, contentH - (bodyBottom - headBottom));
        browseScroll = Math.clamp(browseScroll, 0f, browseMax);
        // Subtracting browseScroll here puts every card rect in window coordinates, so hover and
        // click code need no scroll adjustment.
        float top = headBottom + dp(4) - browseScroll;
        int i = 0;
        for (H hit : hits) {
            BrowseCard card = new BrowseCard(hit);
            // Hit i goes to column i % cols and row i / cols, filling rows left to right.
            card.x = contentX + i % cols * (cardW + gap);
            card.y = top + i / cols * (cardH + gap);
            card.w = cardW;
            card.h = cardH;
            cards.add(card);
            i++;
        }
        if (more) {
            float w = Math.max(dp(120),
                    Typeface.width(Typeface.regular(dp(13), 0), moreLabel()) + 2 * dp(16));
            moreRect = new float[]{contentX + (contentW - w) / 2f, top + gridH + dp(4), w, moreH};
        } else {
            moreRect = null;
        }
    }

    /** Columns of at least 340dp that fit the width. */
    protected int gridCols(float width, float gap) {
        // For example, width 1000 with gap 12 against 340 gives (1000 + 12) / (340 + 12) ≈ 2.87,
        // so 2 columns. Adding one gap to the width accounts for n cards needing only n − 1 gaps.
        // The result is never below 1.
        return Math.max(1, (int) ((width + gap) / (dp(340) + gap)));
    }

    /** Width of {@code count} zero digits — a readable measure cap. */
    protected static float ch(Font font, int count) {
        // For example, ch(font, 60) is 60 times the width of "0" in that font.
        return count * Typeface.width(font, "0");
    }

    /** Word-wraps {@code text}, ellipsizing the last line when it runs over {@code maxLines}. */
    protected static List<String> wrap(Font font, String text, float maxWidth, int maxLines) {
        // Null or blank text becomes "No description." Trimming before splitting on whitespace
        // runs avoids an empty first word.
        String src = text != null && !text.isBlank() ? text.trim() : "No description.";
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : src.split("\\s+")) {
            // The first word on a line is always placed, even when wider than maxWidth, so an
            // oversized word becomes its own unbroken line.
            if (line.length() == 0) {
                line.append(word);
            } else if (Typeface.width(font, line + " " + word) <= maxWidth) {
                line.append(' ').append(word);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) {
            out.add(line.toString());
        }
        // On overflow the first maxLines lines are kept and the last gets " …" appended, then
        // passed through Typeface.fit. For example, five lines at maxLines 2 return lines one and
        // two. maxLines must be at least 1 here, since index maxLines − 1 is set.
        if (out.size() > maxLines) {
            List<String> cut = new ArrayList<>(out.subList(0, maxLines));
            cut.set(maxLines - 1, Typeface.fit(font, cut.get(maxLines - 1) + " …", maxWidth));
            return cut;
        }
        return out;
    }

    private String moreLabel() {
        return browse().loadingMore() ? "Loading…" : "Show more";
    }

    /** Install state → detail button label. */
    private String heroLabel(H hit) {
        // Progress appears only when positive; 42 gives "Adding… 42%", and 0 gives plain
        // "Adding…".
        return switch (hit.state()) {
            case NONE -> addLabel();
            case WORKING -> hit.progress() > 0 ? "Adding… " + hit.progress() + "%" : "Adding…";
            case DONE -> doneLabel();
            case FAILED -> "Try again";
        };
    }

    /** Install state → card pill label. */
    private String pillLabel(H hit) {
        // Same mapping as heroLabel with shorter text for the narrow card pill; 42 gives just
        // "42%".
        return switch (hit.state()) {
            case NONE -> "Add";
            case WORKING -> hit.progress() > 0 ? hit.progress() + "%" : "Adding…";
            case DONE -> doneLabel();
            case FAILED -> "Try again";
        };
    }

    /** The card's Add pill, right-aligned and vertically centred. */
    private float[] addPillRect(BrowseCard card) {
        // The pill is at least dp(52) wide and recomputed from the current label on each paint and
        // click, so its hit area always matches what is drawn.
        float pw = Math.max(dp(52),
                Typeface.width(Typeface.regular(dp(13), 0), pillLabel(card.hit)) + 2 * dp(12));
        float ph = dp(32);
        return new float[]{card.x + card.w - dp(16) - pw, card.y + (card.h - ph) / 2f, pw, ph};
    }

    /** 1234 → "1.2k", 1000000 → "1M". */
    protected static String compact(long n) {
        // For example, 2_500_000 gives 2.5 → "2.5M", and 12_000 gives "12.0" → "12k". Values under
        // 1000 print as plain digits. Locale.ROOT keeps the decimal point a dot whatever the
        // default locale.
        if (n >= 1_000_000L) {
            return trimZero(String.format(Locale.ROOT, "%.1f", n / 1e6)) + "M";
        }
        if (n >= 1_000L) {
            return trimZero(String.format(Locale.ROOT, "%.1f", n / 1000.0)) + "k";
        }
        return Long.toString(n);
    }

    /**
     * Only a trailing ".0" is removed, so "1.5" is kept as it is.
     */
    private static String trimZero(String s) {
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** Re-lays the browse grid when the results change. */
    protected void onBrowseChanged() {
        // Does nothing until the layers exist and does nothing outside Find new. On Find new,
        // layoutBody re-lays either the grid or, with a hit open, the detail view, so install
        // progress also resizes the add button.
        if (body != null && tab == Tab.BROWSE) {
            layoutBody();
            body.invalidate();
            head.invalidate();
        }
    }

    private void queryEdited() {
        // Each edit moves the deadline. tick() fires the search only after SEARCH_DEBOUNCE_MS pass
        // with no further edit.
        queryEditedAt = System.currentTimeMillis();
        queryPending = true;
        head.invalidate(); // the clear "x" appears/disappears with the text
    }

    /** Sort segments shown per query state — Best match only exists while searching. */
    private ModrinthBrowse.Sort[] visibleSorts() {
        // An empty query shows only POPULAR and NEWEST. A non-empty query shows every Sort value,
        // MATCH included.
        return query.isEmpty() ? new ModrinthBrowse.Sort[]{ModrinthBrowse.Sort.POPULAR,
                ModrinthBrowse.Sort.NEWEST} : ModrinthBrowse.Sort.values();
    }

    /** Fires the current query. */
    protected void fireSearch() {
        fireSearch(false);
    }

    /** {@code clearTag} drops the active tag filter. */
    protected void fireSearch(boolean clearTag) {
        // Clearing the pending flag first stops tick() from firing the same query again.
        queryPending = false;
        boolean has = !query.isEmpty();
        var sort = browse().sort();
        // Worked cases: the first character typed with no pin switches to MATCH. A later keystroke
        // keeps whatever sort is set. Emptying the query turns MATCH back into POPULAR and drops
        // the pin.
        if (has && !hadQuery && !sortPinned) {
            sort = ModrinthBrowse.Sort.MATCH; // first keystroke pulls Relevance
        }
        if (!has) {
            if (sort == ModrinthBrowse.Sort.MATCH) {
                sort = ModrinthBrowse.Sort.POPULAR; // clearing the query steps Relevance back
            }
            sortPinned = false;
        }
        // flipped marks the empty/non-empty edge. The sort segment list changes there, so the
        // header is laid out again.
        boolean flipped = has != hadQuery;
        hadQuery = has;
        // With clearTag the search goes out with a null tag; otherwise the current tag is kept.
        browse().search(query.toString(), sort, clearTag ? null : browse().tag());
        if (head != null) {
            if ((flipped || clearTag) && tab == Tab.BROWSE && detail == null) {
                layoutHeader(); // chip list swaps with the query state
            }
            head.invalidate();
        }
    }

    /**
     * Setting hadQuery to match the adopted text means the next fireSearch sees no edge: a
     * non-empty adopted query is not switched to MATCH and does not force a header re-layout. No
     * search is started here.
     */
    protected void adoptQuery(String q) {
        query.setLength(0);
        query.append(q);
        hadQuery = !query.isEmpty();
    }

    /* === Paint === */

    protected void paintChrome(Graphics2D g) {
        // The window is drawn offset from the chrome layer's origin by the shadow margin; the logo
        // and title are centred in the title bar height.
        float ox = chrome.x(), oy = chrome.y();
        float wx = winX - ox, wy = winY - oy;
        float hairline = hairline();
        Chrome.window(g, wx, wy, winW, winH, dp(WIN_RADIUS), dp(SHADOW), dp(2), hairline);

        float markSize = dp(17);
        LogoMark.draw(g, wx + dp(20), wy + dp(TITLEBAR_H) / 2f - markSize / 2f, markSize, Ink.HEADING);
        Typeface.drawCentered(g, Typeface.semibold(dp(13), 0.28f), "DORLAVIO",
                wx + dp(20) + markSize + dp(9), wy + dp(TITLEBAR_H) / 2f, Ink.HEADING, false);
    }

    protected void paintHead(Graphics2D g) {
        float ox = head.x(), oy = head.y();
        // Window coordinates become head-layer coordinates by subtracting the layer origin; every
        // paint method converts the same way.
        float x = contentX - ox, y = contentTop - oy;
        if (detail != null) {
            paintBackPill(g, ox, oy);
            return;
        }

        Font h2 = Typeface.medium(dp(22), 0);
        Typeface.draw(g, h2, headline(), x, y + g.getFontMetrics(h2).getAscent(), Ink.HEADING);

        Font sub = Typeface.regular(dp(14), 0);
        // clipped so a long line can't bleed over the "Open folder" pill
        java.awt.Shape beforeSub = g.getClip();
        // The clip runs from the content's left edge to 16 short of the folder pill and is 60
        // tall. It is restored right after the subline.
        g.clip(new Rectangle2D.Float(x, y,
                folderRect[0] - dp(16) - contentX, dp(60)));
        Typeface.draw(g, sub, Typeface.fit(sub, subline(tab == Tab.INSTALLED),
                        folderRect[0] - dp(16) - contentX), x,
                y + (dp(25.3f) + dp(6)) + g.getFontMetrics(sub).getAscent(),
                Ink.fade(Ink.SUBTITLE, 0.5f));
        g.setClip(beforeSub);

        /* Segmented control */
        Font pillFont = Typeface.medium(dp(13), 0);
        float hairline = hairline();
        float barX = tabBar[0] - ox, barY = tabBar[1] - oy;
        Ink.fillRound(g, barX, barY, tabBar[2], tabBar[3], tabBar[3] / 2f, Ink.TABS_BAR);

        if (!tabPills.isEmpty()) {
            // All tab pills share one y and height, so the first pill supplies them. x and width
            // come from the animated pillX/pillW.
            float pillPy = tabPills.get(0).y - oy, pillPh = tabPills.get(0).h;
            float pillPx = pillX.value() - ox;
            Ink.fillPill(g, pillPx, pillPy, pillW.value(), pillPh, Ink.TABS_PILL);
            Ink.topHighlight(g, pillPx, pillPy, pillW.value(), pillPh, pillPh / 2f,
                    hairline, Ink.PILL_TOP);
        }

        for (TabPill pill : tabPills) {
            float px = pill.x - ox, py = pill.y - oy;
            float a = pill.active.value(), hv = pill.hover.value();
            // The label colour mixes rest to hover first, then toward the active colour, so the
            // active tab's text colour wins as it becomes selected.
            Color t = Ink.lerp(Ink.lerp(Ink.TABS_TEXT, Ink.TABS_TEXT_HOVER, hv),
                    Ink.TABS_TEXT_ACTIVE, a);
            Typeface.drawCentered(g, pillFont, pill.label, px + pill.w / 2f,
                    py + pill.h / 2f, t, true);
        }

        /* "Open folder" ghost pill */
        float fx = folderRect[0] - ox, fy = folderRect[1] - oy;
        float ft = folderHover.value(), flash = folderFlash.value();
        Ink.fillRound(g, fx, fy, folderRect[2], folderRect[3], dp(8),
                Ink.lerp(Ink.lerp(Ink.BTN, Ink.BTN_HOVER, ft), Ink.BTN_PRESS, flash));
        Typeface.drawCentered(g, Typeface.regular(dp(13), 0), "Open folder",
                fx + folderRect[2] / 2f, fy + folderRect[3] / 2f,
                Ink.lerp(Ink.BTN_TEXT, Ink.BTN_TEXT_HOVER, Math.max(ft, flash)), true);

        paintHeadActions(g, ox, oy, hairline);

        if (tab == Tab.BROWSE) {
            paintSearch(g, ox, oy, hairline);
        }
    }

    /** Back pill with a chevron, leading out of the detail view. */
    private void paintBackPill(Graphics2D g, float ox, float oy) {
        // The chevron is an open three-point path pointing left, centred 14 in from the pill's
        // left edge; the label starts at 24.
        float x = backRect[0] - ox, y = backRect[1] - oy;
        float t = backHover.value();
        Ink.fillRound(g, x, y, backRect[2], backRect[3], dp(8), Ink.lerp(Ink.BTN, Ink.BTN_HOVER, t));
        Color ink = Ink.lerp(Ink.BTN_TEXT, Ink.BTN_TEXT_HOVER, t);
        float cy = y + backRect[3] / 2f;
        g.setColor(ink);
        g.setStroke(new BasicStroke(Math.max(1f, dp(1.4f)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        float cx = x + dp(14), r = dp(3.4f);
        Path2D.Float chevron = new Path2D.Float();
        chevron.moveTo(cx + r * 0.6f, cy - r);
        chevron.lineTo(cx - r * 0.6f, cy);
        chevron.lineTo(cx + r * 0.6f, cy + r);
        g.draw(chevron);
        Typeface.drawCentered(g, Typeface.regular(dp(13), 0), backLabel(), x + dp(24), cy, ink, false);
    }

    /** The clear "x" shows while the box has text on the browse grid. */
    private boolean searchClearLive() { return !query.isEmpty() && tab == Tab.BROWSE && detail == null; }

    private void paintSearch(Graphics2D g, float ox, float oy, float hairline) {
        // The field draws its clear "x" only while searchClearLive() holds, the same test
        // browseClick uses before clearing.
        searchField.paint(g, ox, oy, searchRect, query.toString(),
                "Search Modrinth…", searchClearLive(), s, hairline);

        Font chipFont = Typeface.regular(dp(13), 0);
        Font segFont = Typeface.medium(dp(13), 0);

        /* Sort segments — pill container, the selected one filled */
        Ink.fillRound(g, sortBar[0] - ox, sortBar[1] - oy,
                sortBar[2], sortBar[3], sortBar[3] / 2f, Ink.BTN);
        for (SortChip chip : sortChips) {
            // A segment is drawn as selected by identity comparison with the source's current
            // sort.
            boolean active = chip.sort == browse().sort();
            float cx = chip.x - ox, cy = chip.y - oy;
            if (active) {
                Ink.fillPill(g, cx, cy, chip.w, chip.h, Ink.BTN_ACTIVE);
                Ink.strokePill(g, cx, cy, chip.w, chip.h, hairline, Ink.CHIP_LINE);
                Ink.topHighlight(g, cx, cy, chip.w, chip.h, chip.h / 2f, hairline,
                        Ink.fade(Ink.PILL_TOP, 0.37f));
            }
            Typeface.drawCentered(g, segFont, chip.sort.label,
                    cx + chip.w / 2f, cy + chip.h / 2f,
                    active ? Ink.TEXT_HI : Ink.BTN_TEXT, true);
        }

        /* Tag chips — ghost at rest, bordered when selected */
        for (TagChip chip : tagChips) {
            boolean active = chip.tag == browse().tag();
            paintGhostChip(g, chip.x - ox, chip.y - oy, chip.w, chip.h, active, hairline);
            Typeface.drawCentered(g, chipFont, chip.tag.label(),
                    chip.x - ox + chip.w / 2f, chip.y - oy + chip.h / 2f,
                    active ? Ink.TEXT_HI : Ink.BTN_TEXT, true);
        }

        // "Searching…" shows beside the field only while loading with results already on screen;
        // an empty grid shows the skeleton instead.
        if (browse().status() == ModrinthBrowse.Status.LOADING && !browse().results().isEmpty()) {
            Font shimmerFont = Typeface.regular(dp(12), 0);
            Typeface.shimmer(g, shimmerFont, "Searching…",
                    searchRect[0] - ox + searchRect[2] + dp(14),
                    searchRect[1] - oy + searchRect[3] / 2f,
                    (System.nanoTime() - shownNanos) / 1e9);
        }
    }

    /** Ghost chip: a plain fill, with a border and highlight when selected. */
    protected void paintGhostChip(Graphics2D g, float x, float y, float w, float h,
                                  boolean active, float hairline) {
        // The rest fill is shared with the other ghost pills; selection adds a border and a faded
        // top highlight.
        Ink.fillRound(g, x, y, w, h, dp(8), active ? Ink.BTN_ACTIVE : Ink.BTN);
        if (active) {
            Ink.strokeRound(g, x, y, w, h, dp(8), hairline, Ink.CHIP_LINE);
            Ink.topHighlight(g, x, y, w, h, dp(8), hairline, Ink.fade(Ink.PILL_TOP, 0.37f));
        }
    }

    protected void paintBody(Graphics2D g) {
        // Uses the same three-way choice as layoutBody, so painting always matches the rects laid
        // out last.
        if (detail != null) {
            paintDetail(g);
        } else if (tab == Tab.INSTALLED) {
            paintInstalled(g);
        } else {
            paintBrowse(g);
        }
    }

    private void paintDetail(Graphics2D g) {
        float ox = body.x(), oy = body.y();
        float hairline = hairline();
        float x = detailCard[0] - ox, y = detailCard[1] - oy, w = detailCard[2];
        float padX = dp(32), iconS = dp(72);
        Ink.card(g, x, y, w, detailCard[3], dp(20), hairline);

        /* Hero: icon, title, meta line and the add button */
        paintIcon(g, x + padX, y + dp(28), iconS, dp(16),
                PackIcons.remote(detail.iconUrl(), this::bodyReady), detail.title(), hairline);
        // Title and meta start 20 right of the icon and stop 20 short of the add button, minus any
        // width the tag takes.
        float textX = x + padX + iconS + dp(20);
        float textLimit = detailAddRect[0] - ox - dp(20);
        Font h2 = Typeface.medium(dp(24), -0.01f);
        Font metaFont = Typeface.regular(dp(12.5f), 0);
        // The title is centred 12 above the icon's middle, and the meta line sits 29 below the
        // title.
        float nameCy = y + dp(28) + iconS / 2f - dp(12);
        float metaCy = nameCy + dp(15) + dp(6) + dp(8);
        textLimit -= paintDetailTag(g, textLimit, metaCy, hairline);
        float textW = Math.max(0f, textLimit - textX);
        Typeface.drawCentered(g, h2, Typeface.fit(h2, detail.title(), textW), textX, nameCy, Ink.HEADING, false);
        // An empty author drops the "by … · " prefix, leaving for example "1.2k downloads on
        // Modrinth".
        String by = detail.author().isEmpty() ? "" : "by " + detail.author() + " · ";
        String meta = by + compact(detail.downloads()) + " downloads on Modrinth";
        Typeface.drawCentered(g, metaFont, Typeface.fit(metaFont, meta, textW), textX, metaCy, Ink.TEXT_MID, false);
        paintDetailAdd(g, detailAddRect[0] - ox, detailAddRect[1] - oy, detailAddRect[2], detailAddRect[3], hairline);

        /* Description */
        float bodyTop = y + detailHeroH;
        // The divider at the hero's bottom edge is one hairline tall, filled in the border colour.
        g.setColor(Ink.BORDER);
        g.fillRect(Math.round(x), Math.round(bodyTop), Math.round(w), Math.round(hairline));
        Font aboutFont = Typeface.regular(dp(14), 0);
        float lineH = dp(23.800001f);
        // The first description line is centred half a line height below the 22 padding, matching
        // detailBodyH in layoutDetail.
        float ly = bodyTop + dp(22) + lineH / 2f;
        for (String line : detailLines) {
            Typeface.drawCentered(g, aboutFont, line, x + padX, ly, Ink.SUBTITLE, false);
            ly += lineH;
        }

        /* Footer: note and "Open folder" */
        float footTop = bodyTop + detailBodyH;
        g.setColor(Ink.BORDER);
        g.fillRect(Math.round(x), Math.round(footTop), Math.round(w), Math.round(hairline));
        Font noteFont = Typeface.regular(dp(12), 0);
        float ny = footTop + dp(18) + dp(18) / 2f;
        for (String line : detailNoteLines) {
            Typeface.drawCentered(g, noteFont, line, x + padX, ny, Ink.TEXT_MID, false);
            ny += dp(18);
        }
        // The footer folder pill only eases on hover; it has no click flash, unlike the head's
        // pill.
        float ft = detailFolderHover.value();
        float fx = detailFolderRect[0] - ox, fy = detailFolderRect[1] - oy;
        Ink.fillRound(g, fx, fy, detailFolderRect[2], detailFolderRect[3], dp(8),
                Ink.lerp(Ink.BTN, Ink.BTN_HOVER, ft));
        Typeface.drawCentered(g, Typeface.regular(dp(13), 0), "Open folder",
                fx + detailFolderRect[2] / 2f, fy + detailFolderRect[3] / 2f,
                Ink.lerp(Ink.BTN_TEXT, Ink.BTN_TEXT_HOVER, ft), true);
    }

    private void paintDetailAdd(Graphics2D g, float x, float y, float w, float h, float hairline) {
        String label = heroLabel(detail);
        Font font = Typeface.medium(dp(13), 0);
        float t = detailAddHover.value();
        // NONE and WORKING are filled and follow hover, DONE is filled without hover, and FAILED
        // is only outlined in the danger colour.
        switch (detail.state()) {
            case NONE, WORKING -> {
                Ink.card(g, x, y, w, h, h / 2f, hairline, Ink.lerp(Ink.PILL_BG, Ink.CARD_HOVER, t));
                Typeface.drawCentered(g, font, label, x + w / 2f, y + h / 2f, Ink.PILL_FG, true);
            }
            case DONE -> {
                Ink.card(g, x, y, w, h, h / 2f, hairline, Ink.PILL_BG);
                Typeface.drawCentered(g, font, label, x + w / 2f, y + h / 2f, Ink.BTN_TEXT, true);
            }
            case FAILED -> {
                Ink.strokePill(g, x, y, w, h, hairline, Ink.DANGER);
                Typeface.drawCentered(g, font, label, x + w / 2f, y + h / 2f, Ink.DANGER, true);
            }
        }
    }

    private void paintBrowse(Graphics2D g) {
        float ox = body.x(), oy = body.y();
        float hairline = hairline();
        Browse<H> browse = browse();

        // With no cards, a loading source shows only the skeleton; otherwise a message card
        // appears for error or ready states.
        if (cards.isEmpty()) {
            // loading never shows copy — at most a first-load skeleton grid
            if (browse.status() == ModrinthBrowse.Status.LOADING) {
                paintSkeletonGrid(g, ox, oy);
                return;
            }
            String zeroTitle, zeroHint;
            // Any status other than ERROR or READY reaches the default branch and leaves the area
            // blank.
            switch (browse.status()) {
                case ERROR -> {
                    zeroTitle = "Modrinth is unreachable";
                    zeroHint = "Check your connection, then search again.";
                }
                case READY -> {
                    zeroTitle = "No " + plural() + " found for “" + browse.query() + "”";
                    zeroHint = "Try another search or a different filter.";
                }
                default -> {
                    zeroTitle = "";
                    zeroHint = "";
                }
            }
            if (!zeroTitle.isEmpty()) {
                float zx = contentX - ox, zy = headBottom + dp(4) - oy, zh = dp(96);
                Ink.card(g, zx, zy, contentW, zh, dp(20), hairline);
                Typeface.draw(g, Typeface.medium(dp(14), 0), zeroTitle, zx + dp(20), zy + dp(38), Ink.HEADING);
                Typeface.draw(g, Typeface.regular(dp(12), 0), zeroHint, zx + dp(20), zy + dp(60), Ink.TEXT_MID);
            }
            return;
        }

        // The grid is clipped to the viewport between headBottom and bodyBottom, widened by dp(4)
        // on each side. The clip is restored before the scroll fade.
        Shape before = g.getClip();
        g.clip(new Rectangle2D.Float(contentX - ox - dp(4), headBottom - oy,
                contentW + dp(8), bodyBottom - headBottom));

        Font title = Typeface.medium(dp(14), 0);
        Font meta = Typeface.regular(dp(12), 0);
        Font dlFont = Typeface.regular(dp(11), 0);
        Font pillFont = Typeface.regular(dp(13), 0);

        for (BrowseCard card : cards) {
            float x = card.x - ox, y = card.y - oy;
            float hv = card.hover.value();
            Ink.card(g, x, y, card.w, card.h, dp(20), hairline,
                    Ink.lerp(Ink.CARD, Ink.CARD_HOVER, hv));

            // the whole card opens detail; Add is handled separately
            float iconS = dp(CARD_ICON);
            paintIcon(g, x + dp(CARD_PAD_X), y + (card.h - iconS) / 2f, iconS, dp(10),
                    PackIcons.remote(card.hit.iconUrl(), this::bodyReady), card.hit.title(), hairline);

            // The card's Add pill uses the same rect as browseClick, via addPillRect.
            var state = card.hit.state();
            String label = pillLabel(card.hit);
            float[] pill = addPillRect(card);
            float pw = pill[2], ph = pill[3];
            float px = pill[0] - ox, py = pill[1] - oy;
            switch (state) {
                case NONE, WORKING -> {
                    Ink.fillRound(g, px, py, pw, ph, dp(8), Ink.lerp(Ink.BTN, Ink.BTN_HOVER, hv));
                    Typeface.drawCentered(g, pillFont, label, px + pw / 2f, py + ph / 2f,
                            Ink.lerp(Ink.BTN_TEXT, Ink.BTN_TEXT_HOVER, hv), true);
                }
                case DONE -> {
                    Ink.fillRound(g, px, py, pw, ph, dp(8), Ink.BTN_DISABLED);
                    Typeface.drawCentered(g, pillFont, label, px + pw / 2f, py + ph / 2f,
                            Ink.BTN_TEXT_DISABLED, true);
                }
                case FAILED -> {
                    Ink.strokePill(g, px, py, pw, ph, hairline, Ink.DANGER);
                    Typeface.drawCentered(g, pillFont, label, px + pw / 2f, py + ph / 2f,
                            Ink.DANGER, true);
                }
            }

            // the info column is capped short of the Add pill and clipped to its own
            // rect, so even a pathological wider font can't reach the pill
            float textX = x + dp(CARD_PAD_X) + iconS + dp(14);
            // The text column ends 14 left of the Add pill and never goes negative.
            float textW = Math.max(0, (px - dp(14)) - textX);
            // The name row and the two description lines are centred as one block within the card
            // height.
            float infoTop = y + (card.h - dp(CARD_INFO_H)) / 2f;

            java.awt.Shape cardClip = g.getClip();
            g.clip(new Rectangle2D.Float(textX, y, textW, card.h));

            // name row: title, then the download count; a kind may add a tag at the right edge
            String dl = compact(card.hit.downloads()) + " downloads";
            float dlW = Typeface.width(g, dlFont, dl);
            float lineCy = infoTop + dp(CARD_NAME_H) / 2f;
            float tagW = cardTagWidth(g, card.hit, meta);
            // The name is fitted to leave room for the download count, a 10 gap and any tag. The
            // count is then drawn right after the fitted name's actual width, so a short name
            // pulls the count left.
            String name = Typeface.fit(title, card.hit.title(),
                    Math.max(0, textW - dlW - dp(10) - tagW));
            Typeface.drawCentered(g, title, name, textX, lineCy, Ink.HEADING, false);
            Typeface.drawCentered(g, dlFont, dl,
                    textX + Typeface.width(g, title, name) + dp(10), lineCy,
                    Ink.TEXT_LOW, false);
            paintCardTag(g, card.hit, textX + textW, lineCy, hairline);

            // two-line description — the layout height is fixed, so ragged data stays legible
            float dy = infoTop + dp(CARD_NAME_H + CARD_INFO_GAP) + dp(CARD_DESC_LINE) / 2f;
            // The description is re-wrapped to two lines on every paint, within the clipped text
            // column.
            for (String line : wrap(meta, card.hit.description(), textW, 2)) {
                Typeface.drawCentered(g, meta, line, textX, dy, Ink.TEXT_MID, false);
                dy += dp(CARD_DESC_LINE);
            }
            g.setClip(cardClip);
        }
        // The Show more pill is painted inside the grid clip, so it scrolls out under the head
        // like the cards.
        paintMore(g, ox, oy);

        g.setClip(before);
        // The fade is drawn after the clip is restored, from the current scroll and its maximum.
        Chrome.scrollFade(g, contentX - ox, headBottom - oy, contentW, bodyBottom - headBottom,
                browseScroll, browseMax, Ink.BG, 0f, s);
    }

    /** "Show more" pill; dims while loading. */
    private void paintMore(Graphics2D g, float ox, float oy) {
        if (moreRect == null) {
            return;
        }
        boolean loading = browse().loadingMore();
        float x = moreRect[0] - ox, y = moreRect[1] - oy;
        // While a page is loading, hover is ignored and the disabled colours are used.
        float t = loading ? 0f : moreHover.value();
        Ink.fillRound(g, x, y, moreRect[2], moreRect[3], dp(8),
                loading ? Ink.BTN_DISABLED : Ink.lerp(Ink.BTN, Ink.BTN_HOVER, t));
        Typeface.drawCentered(g, Typeface.regular(dp(13), 0), moreLabel(),
                x + moreRect[2] / 2f, y + moreRect[3] / 2f,
                loading ? Ink.BTN_TEXT_DISABLED : Ink.lerp(Ink.BTN_TEXT, Ink.BTN_TEXT_HOVER, t), true);
    }

    /** Two rows of placeholder cards with a sweeping shine. */
    private void paintSkeletonGrid(Graphics2D g, float ox, float oy) {
        float gap = dp(12);
        int cols = gridCols(contentW, gap);
        float cardW = (contentW - (cols - 1) * gap) / cols;
        float cardH = CARD_H * s;
        // t / 1.6 % 1 repeats every 1.6 seconds and is then eased. The sweep moves from one card
        // width left of the card (phase 0) to one card width right (phase 1).
        double t = (System.nanoTime() - shownNanos) / 1e9;
        float phase = Motion.Curve.EASE_OUT.apply((float) (t / 1.6 % 1.0));
        // The loop paints cols × 2 placeholders, that is, two full rows, whatever the viewport
        // height.
        for (int i = 0; i < cols * 2; i++) {
            float x = contentX + i % cols * (cardW + gap) - ox;
            float y = headBottom + dp(4) + i / cols * (cardH + gap) - oy;
            float iconS = dp(CARD_ICON);
            Ink.fillRound(g, x + dp(CARD_PAD_X), y + (cardH - iconS) / 2f, iconS, iconS, dp(10), Ink.SURFACE_TINT);
            float textX = x + dp(CARD_PAD_X) + iconS + dp(14);
            float infoTop = y + (cardH - dp(CARD_INFO_H)) / 2f;
            // The name and description bars are 42% and 55% of the card width, at 3 and 25 below
            // the info top.
            Ink.fillPill(g, textX, infoTop + dp(3), cardW * 0.42f, dp(11), Ink.SURFACE_TINT);
            Ink.fillPill(g, textX, infoTop + dp(25), cardW * 0.55f, dp(9), Ink.SURFACE_TINT);

            Shape before = g.getClip();
            g.clip(new RoundRectangle2D.Float(x, y, cardW, cardH, dp(6) * 2, dp(6) * 2));
            float sweepX = x + (2 * phase - 1) * cardW;
            g.setPaint(new LinearGradientPaint(sweepX, 0f, sweepX + cardW, 0f,
                    new float[]{0f, 0.5f, 1f},
                    new Color[]{new Color(255, 255, 255, 0), new Color(255, 255, 255, 11),
                            new Color(255, 255, 255, 0)},
                    MultipleGradientPaint.CycleMethod.NO_CYCLE));
            g.fillRect(Math.round(x), Math.round(y), Math.round(cardW), Math.round(cardH));
            g.setClip(before);
        }
    }

    protected void paintIcon(Graphics2D g, float x, float y, float size, BufferedImage image, String title,
                             float hairline) {
        paintIcon(g, x, y, size, dp(9), image, title, hairline);
    }

    /** Rounded icon tile; falls back to the title's initial while the image is missing. */
    protected void paintIcon(Graphics2D g, float x, float y, float size, float radius, BufferedImage image,
                             String title, float hairline) {
        // The tile background is always filled. The ring is stroked last, over either the image or
        // the letter.
        Ink.fillRound(g, x, y, size, size, radius, Ink.CHIP_BG);
        if (image != null) {
            Shape before = g.getClip();
            g.clip(new RoundRectangle2D.Float(x, y, size, size, radius * 2, radius * 2));
            // The previous interpolation hint is saved and restored only when non-null, since
            // getRenderingHint can return null when no hint was set.
            Object oldHint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            // keep small pixel-art icons crisp when upscaled
            if (image.getWidth() < size) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            }
            g.drawImage(image, Math.round(x), Math.round(y), Math.round(size), Math.round(size), null);
            if (oldHint != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldHint);
            }
            g.setClip(before);
        } else {
            // An empty title shows "?"; otherwise the first character is shown upper-cased in the
            // root locale.
            String letter = title.isEmpty() ? "?" : title.substring(0, 1).toUpperCase(Locale.ROOT);
            Typeface.drawCentered(g, Typeface.medium(size * 0.42f, 0), letter, x + size / 2f, y + size / 2f,
                    Ink.TEXT_MID, true);
        }
        Ink.strokeRound(g, x, y, size, size, radius, hairline, Ink.ICON_TILE_RING);
    }

    /** Paints a chip ending at {@code right}; returns the width taken including the gap. */
    protected float paintTagRightAligned(Graphics2D g, String text, float right, float cy, float hairline) {
        Font font = Typeface.regular(dp(12), 0);
        // The chip is the text plus 8 per side and 24 tall. The returned width includes an 8 gap,
        // so callers can subtract it from their remaining space.
        float w = Typeface.width(g, font, text) + 2 * dp(8);
        float h = dp(24);
        Ink.chip(g, right - w, cy - h / 2f, w, h, hairline);
        Typeface.drawCentered(g, font, text, right - w / 2f, cy, Ink.TAG_TEXT, true);
        return w + dp(8);
    }

    /** An icon finished loading — repaint the body. */
    protected void bodyReady() {
        if (body != null) {
            body.invalidate();
        }
    }

    /** Repaints only dirty layers, then blits them all. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Mouse positions are scaled into window coordinates the same way the input events are.
        double px = mouseX * scale, py = mouseY * scale;
        updateHover(px, py);
        // repaint the layers that animate
        if (Motion.tick()) {
            head.invalidate();
            body.invalidate();
            ctrl.invalidate();
        }
        // The shimmer and skeleton read System.nanoTime directly, so both layers repaint every
        // frame while the Find new source is loading.
        if (tab == Tab.BROWSE && browse().status() == ModrinthBrowse.Status.LOADING) {
            head.invalidate();
            body.invalidate();
        }
        // The beam layer repaints while visible and once more after fading, so its last painted
        // frame is cleared.
        if (detailBeamStrength.value() > 0.004f) {
            detailBeam.invalidate();
        } else if (detailBeamLit) {
            detailBeamLit = false;
            detailBeam.invalidate();
        }
        invalidateExtraLayers();
        // Layers paint and then blit in stacking order: chrome, head, extras, body, the beam
        // (detail view only), and ctrl on top.
        chrome.paintIfDirty(this::paintChrome);
        head.paintIfDirty(this::paintHead);
        paintExtraLayers();
        body.paintIfDirty(this::paintBody);
        detailBeam.paintIfDirty(this::paintDetailBeam);
        ctrl.paintIfDirty(g -> paintCtrl(g));
        chrome.blit(graphics, scale);
        head.blit(graphics, scale);
        blitExtraLayers(graphics);
        body.blit(graphics, scale);
        if (detail != null) {
            detailBeam.blit(graphics, scale);
        }
        ctrl.blit(graphics, scale);
    }

    /** The window veil is transparent — the game world blurs behind the UI. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blurBeforeThisStratum();
        extractTransparentBackground(graphics);
    }

    /** Hover state from window coords. */
    private void updateHover(double px, double py) {
        for (TabPill pill : tabPills) {
            // Tab pills use to() with 0.20, while the other widgets below use ease() with 0.15.
            pill.hover.to(hit(px, py, pill.x, pill.y, pill.w, pill.h) ? 1f : 0f, 0.20f);
        }
        updateInstalledHover(px, py);
        // Cards keep easing toward 0 on Installed or in the detail view, so any leftover highlight
        // fades out.
        for (BrowseCard card : cards) {
            // the cards sit below the pinned head — no hover through it
            card.hover.ease(tab == Tab.BROWSE && detail == null && py >= headBottom
                    && hit(px, py, card.x, card.y, card.w, card.h) ? 1f : 0f, 0.15f);
        }
        if (detail != null) {
            backHover.ease(hit(px, py, backRect[0], backRect[1], backRect[2], backRect[3]) ? 1f : 0f, 0.15f);
            detailAddHover.ease(hit(px, py, detailAddRect[0], detailAddRect[1], detailAddRect[2],
                    detailAddRect[3]) ? 1f : 0f, 0.15f);
            detailFolderHover.ease(hit(px, py, detailFolderRect[0], detailFolderRect[1], detailFolderRect[2],
                    detailFolderRect[3]) ? 1f : 0f, 0.15f);
        } else if (tab == Tab.BROWSE) {
            // Clear-"x" hover is reported to the field only on the grid, where the "x" can appear.
            searchField.hoverClear(searchClearLive(),
                    SearchField.overClear(px, py, searchRect, s));
            moreHover.ease(moreRect != null && py >= headBottom
                    && hit(px, py, moreRect[0], moreRect[1], moreRect[2], moreRect[3]) ? 1f : 0f, 0.15f);
        }
        // Folder and close hover update in every view. In the detail view folderRect is zeroed by
        // layoutDetailHeader.
        folderHover.ease(hit(px, py, folderRect[0], folderRect[1], folderRect[2], folderRect[3]) ? 1f : 0f, 0.15f);
        updateExtraHover(px, py);
        closeHover.ease(hit(px, py, closeRect[0], closeRect[1], closeRect[2], closeRect[3]) ? 1f : 0f, 0.15f);
    }

    /* === Input === */

    /** Extra head widgets a kind lays out right of Open folder; returns their left edge. */
    protected float layoutHeadActions(Graphics2D mg, float y, float barH, float rightEdge) {
        // Returning rightEdge unchanged puts Open folder flush with the content's right edge.
        return rightEdge;
    }

    /** Drops the extra head widgets while the detail view is open. */
    protected void clearHeadActions() { }

    protected void paintHeadActions(Graphics2D g, float ox, float oy, float hairline) { }

    /** Marks extra layers dirty before painting. */
    protected void invalidateExtraLayers() { }

    /** Paints extra layers between the head and the body. */
    protected void paintExtraLayers() { }

    /** Blits extra layers above the head and below the body. */
    protected void blitExtraLayers(GuiGraphicsExtractor graphics) { }

    protected void updateExtraHover(double px, double py) { }

    /** {@code px}/{@code py} are window coords. */
    protected boolean extraClick(double px, double py) {
        return false;
    }

    /** Switch tabs: the selection pill slides to the new tab. */
    protected void setTab(Tab next) {
        // Choosing the current tab does nothing, so the pill does not restart its slide.
        if (tab == next) {
            return;
        }
        tab = next;
        // switchingTab is true only for this init(), so layoutHeader skips snapping. The pill then
        // tweens over 0.20 to the new tab's rect.
        switchingTab = true;
        init(); // re-places and re-lays every layer
        switchingTab = false;
        for (TabPill pill : tabPills) {
            pill.active.to(pill.tab == tab ? 1f : 0f, 0.20f);
            if (pill.tab == tab) {
                pillX.to(pill.x, 0.20f);
                pillW.to(pill.w, 0.20f);
            }
        }
    }

    /** Event coords are scaled to window coords. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Tests run in a fixed order and the first match wins: close, tabs, the head folder pill,
        // subclass extras, then the current tab's content.
        double px = event.x() * scale;
        double py = event.y() * scale;

        if (hit(px, py, closeRect[0], closeRect[1], closeRect[2], closeRect[3])) {
            onClose();
            return true;
        }
        for (TabPill pill : tabPills) {
            if (hit(px, py, pill.x, pill.y, pill.w, pill.h)) {
                setTab(pill.tab);
                return true;
            }
        }
        if (hit(px, py, folderRect[0], folderRect[1], folderRect[2], folderRect[3])) {
            // The flash starts at full and decays over 0.45, giving a press cue that paintHead
            // mixes over hover.
            folderFlash.snap(1f);
            folderFlash.to(0f, 0.45f);
            head.invalidate();
            Util.getPlatform().openPath(contentDir());
            return true;
        }
        if (extraClick(px, py)) {
            return true;
        }

        if (tab == Tab.INSTALLED) {
            // A click the Installed tab does not handle falls through to SlateWindow.
            return installedClick(px, py) || super.mouseClicked(event, doubleClick);
        }
        return browseClick(px, py) || super.mouseClicked(event, doubleClick);
    }

    /** Clear "x" before the field — it lives inside the field's rect. */
    private boolean browseClick(double px, double py) {
        // In the detail view every click is consumed, including clicks outside its three buttons.
        if (detail != null) {
            if (hit(px, py, backRect[0], backRect[1], backRect[2], backRect[3])) {
                closeDetail();
            } else if (hit(px, py, detailFolderRect[0], detailFolderRect[1], detailFolderRect[2],
                    detailFolderRect[3])) {
                Util.getPlatform().openPath(contentDir());
            } else if (hit(px, py, detailAddRect[0], detailAddRect[1], detailAddRect[2], detailAddRect[3])
                    && (detail.state() == ModrinthBrowse.InstallState.NONE
                    || detail.state() == ModrinthBrowse.InstallState.FAILED)) {
                // The install runs only from NONE or FAILED. The detail is then laid out again so
                // the add button fits its new label.
                browse().install(detail);
                layoutDetail();
                body.invalidate();
            }
            return true;
        }
        // The clear "x" is tested before anything else in the header because it lies inside
        // searchRect. Clearing also drops the tag filter.
        if (searchClearLive() && SearchField.overClear(px, py, searchRect, s)) {
            query.setLength(0);
            fireSearch(true);
            return true;
        }
        for (SortChip chip : sortChips) {
            if (hit(px, py, chip.x, chip.y, chip.w, chip.h)) {
                // This calls search directly rather than fireSearch, so a pending debounced edit
                // still fires later, with the pinned sort.
                sortPinned = true;
                browse().search(query.toString(), chip.sort, browse().tag());
                head.invalidate();
                return true;
            }
        }
        for (TagChip chip : tagChips) {
            if (hit(px, py, chip.x, chip.y, chip.w, chip.h)) {
                // Clicking the selected tag deselects it; any other tag replaces the current one.
                var next = chip.tag == browse().tag() ? null : chip.tag;
                browse().search(query.toString(), browse().sort(), next);
                head.invalidate();
                return true;
            }
        }
        // A click elsewhere in the header is consumed only inside the search field; otherwise it
        // returns false.
        if (py < headBottom) {
            return hit(px, py, searchRect[0], searchRect[1], searchRect[2], searchRect[3]);
        }
        if (moreRect != null && hit(px, py, moreRect[0], moreRect[1], moreRect[2], moreRect[3])) {
            // The grid is laid out again at once so the pill can switch to its loading label.
            browse().loadMore();
            layoutBrowse();
            body.invalidate();
            return true;
        }
        for (BrowseCard card : cards) {
            if (!hit(px, py, card.x, card.y, card.w, card.h)) {
                continue;
            }
            // A click on a card's pill in WORKING or DONE is consumed without acting; anywhere
            // else on the card opens the detail view.
            float[] pill = addPillRect(card);
            if (hit(px, py, pill[0], pill[1], pill[2], pill[3])) {
                var state = card.hit.state();
                if (state == ModrinthBrowse.InstallState.NONE || state == ModrinthBrowse.InstallState.FAILED) {
                    browse().install(card.hit);
                }
            } else {
                openDetail(card.hit);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        double px = mx * scale, py = my * scale;
        // For example, sy = 1 gives dp(40). Subtracting it scrolls toward the top, and the clamp
        // holds browseScroll within 0..browseMax.
        float delta = (float) sy * dp(40);
        if (tab == Tab.INSTALLED) {
            return installedScroll(px, py, delta) || super.mouseScrolled(mx, my, sx, sy);
        }
        // the pinned head scrolls nothing — only the grid below it
        if (detail == null && browseMax > 0 && py >= headBottom) {
            // The grid is laid out again because the card rects carry the scroll offset.
            browseScroll = Math.clamp(browseScroll - delta, 0f, browseMax);
            layoutBrowse();
            body.invalidate();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (detail != null) {
            // Escape in the detail view returns to the grid instead of reaching SlateWindow.
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                closeDetail();
                return true;
            }
            return super.keyPressed(event);
        }
        if (tab == Tab.BROWSE) {
            if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
                // Backspace is consumed on the grid even when the query is empty. Ctrl+Backspace
                // clears the whole query, and both paths go through the debounce.
                if (!query.isEmpty()) {
                    if (event.hasControlDown()) {
                        query.setLength(0);
                    } else {
                        query.setLength(query.length() - 1);
                    }
                    queryEdited();
                }
                return true;
            }
            // Enter fires immediately, and fireSearch clears any pending debounced search.
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                fireSearch();
                return true;
            }
            // Pasted characters below space and DEL are dropped. The paste counts as one edit for
            // the debounce.
            if (event.isPaste()) {
                for (char c : minecraft.keyboardHandler.getClipboard().toCharArray()) {
                    if (c >= ' ' && c != 127) { // drop control chars + DEL
                        query.append(c);
                    }
                }
                queryEdited();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // On the grid every typed character is consumed; only allowed chat characters are
        // appended.
        if (tab == Tab.BROWSE && detail == null) {
            if (event.isAllowedChatCharacter()) {
                query.append(event.codepointAsString());
                queryEdited();
            }
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void tick() {
        super.tick();
        // The field ticks in every view, but a caret change repaints the head only on the grid.
        boolean caretFlipped = searchField.tick();
        if (tab == Tab.BROWSE && detail == null) {
            if (caretFlipped) {
                head.invalidate();
            }
            // For example, edits at 0, 200 and 400 ms leave one search, fired on the first tick at
            // or after 750 ms.
            if (queryPending && System.currentTimeMillis() - queryEditedAt >= SEARCH_DEBOUNCE_MS) {
                fireSearch();
            }
        }
    }

    /** Drag-and-drop: copy every dropped zip into the content dir. */
    public void onFilesDrop(List<Path> paths) {
        boolean copied = false;
        Path dir = contentDir();
        for (Path file : paths) {
            // Only names ending in .zip, case-insensitively, are copied, under the same name and
            // replacing an existing file. A failure is logged and the loop moves on to the next
            // file.
            String name = file.getFileName().toString();
            if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                continue;
            }
            try {
                Files.createDirectories(dir);
                Files.copy(file, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                copied = true;
            } catch (Exception e) {
                DorlavioClient.LOGGER.warn("Dorlavio {}: could not copy {}: {}", layerPrefix(), name, e.toString());
            }
        }
        if (copied) {
            onZipDropped();
        }
    }

    private void openDetail(H hit) {
        // The back and add hover tweens snap to 0 so the new view does not start highlighted.
        // init() then lays out the header and body for the new view.
        detail = hit;
        backHover.snap(0f);
        detailAddHover.snap(0f);
        init();
    }

    private void closeDetail() {
        detail = null;
        backHover.snap(0f);
        detailAddHover.snap(0f);
        init();
    }

    @Override
    public void removed() {
        super.removed();
        // Listeners are unbound and motion reset first. Then each layer is closed and nulled, so
        // the next init() builds a fresh set.
        browse().unbind();
        Motion.reset();
        if (chrome != null) {
            chrome.close();
            head.close();
            body.close();
            ctrl.close();
            detailBeam.close();
            closeExtraLayers();
            detailBeam = null;
            ctrl = null;
            body = null;
            head = null;
            chrome = null;
        }
    }

    /** Closes a kind's extra layers when the screen is removed. */
    protected void closeExtraLayers() { }
}
