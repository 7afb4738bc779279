package dev.dorlavio.client.ui;

import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.api.cosmetics.Reactive;
import dev.dorlavio.client.api.cosmetics.Sided;
import dev.dorlavio.client.cosmetics.CosmeticBundle;
import dev.dorlavio.client.cosmetics.CosmeticsCatalog;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.FitShare;
import dev.dorlavio.client.cosmetics.Loadout;
import dev.dorlavio.client.cosmetics.OutfitPresets;
import dev.dorlavio.client.cosmetics.data.CosmeticOption;
import dev.dorlavio.client.cosmetics.data.DataCosmetic;
import dev.dorlavio.client.cosmetics.packs.PackData;
import dev.dorlavio.client.emotes.Emote;
import dev.dorlavio.client.emotes.EmoteCatalog;
import dev.dorlavio.client.emotes.EmoteEngine;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.features.ProfileShare;
import dev.dorlavio.client.features.WorldLocks;
import dev.dorlavio.client.store.Entitlements;
import dev.dorlavio.client.store.StoreCatalog;
import dev.dorlavio.client.ui.slate.Beam;
import dev.dorlavio.client.ui.slate.Chrome;
import dev.dorlavio.client.ui.slate.EntityBlit;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.ListCard;
import dev.dorlavio.client.ui.slate.LogoMark;
import dev.dorlavio.client.ui.slate.Motion;
import dev.dorlavio.client.ui.slate.SearchField;
import dev.dorlavio.client.ui.slate.Sidebar;
import dev.dorlavio.client.ui.slate.SlateLayer;
import dev.dorlavio.client.ui.slate.SlateWindow;
import dev.dorlavio.client.ui.slate.Typeface;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The DORLAVIO menu: a layered window. A sidebar lists the feature categories
 * (driving the right-hand toggles), the cosmetic slots (driving the
 * right-hand wardrobe) and the emote categories; the top strip shows the
 * player and a close control.
 */
public final class DorlavioScreen extends SlateWindow {
    /** What the right-hand area is showing. */
    private enum Section { COSMETICS, EMOTES, MODS }

    /** A sidebar entry that hands off to a sibling {@link SlateWindow} instead of swapping the card in place. */
    private enum Link { PACKS, VIDEO }

    /**
     * Where the menu stood, so a sibling window can reopen it at the same
     * place. Plain values, no widget references.
     */
    record Spot(Section section, CosmeticSlot slot,
                dev.dorlavio.client.features.Module.Category category,
                Emote.Category emoteCat, String query) {}

    private static final float TITLEBAR_H = 52f;

    private Section section = Section.MODS;
    private final Map<CosmeticSlot, List<Cosmetic>> bySlot = new EnumMap<>(CosmeticSlot.class);
    private final List<CosmeticSlot> slotOrder = new ArrayList<>();
    private CosmeticSlot activeSlot = CosmeticSlot.HEAD;
    private static final float WIN_RADIUS = 20f;
    private static final float SHADOW = 32f;

    /** Drag-to-rotate horizontal yaw and idle auto-spin for the preview body. */
    private float dragYaw = 200f;
    private boolean draggingPreview;
    private int idleTicks;
    /** Constant turntable on every row avatar. */
    private float rowSpin;
    private static final float ROW_SPIN_RATE = 1.8f;

    // Fits row.
    private static final String FITS_LABEL = "Fits";
    private static final String SAVE_LABEL = "Save";
    private static final String COPY_FIT_LABEL = "Copy fit";
    private static final String PASTE_FIT_LABEL = "Paste";
    /** The four fit slots, then Save, then the share pair. */
    private final float[][] fitRects = new float[4][4];
    private float[] saveRect = new float[4];
    private float[] copyFitRect = new float[4];
    private float[] pasteFitRect = new float[4];
    private float fitsRowH;
    /** Armed by Save: the next fit slot clicked stores the current loadout. */
    private boolean fitSaveArmed;

    private static final String SETS_LABEL = "Sets";
    private final float[][] bundleRects = new float[CosmeticBundle.values().length][4];
    private float bundleRowH;

    /** The last one-click action's feedback, and when it stops showing. */
    private String status;
    private long statusUntil;

    // Cosmetic list scroll: the card clips and scrolls like the modules list does.
    private float cosmeticCardY;
    private float cosmeticCardH;
    private float cosmeticScroll;
    private float cosmeticMaxScroll;

    private dev.dorlavio.client.features.Module.Category activeCategory = dev.dorlavio.client.features.Module.Category.HUD;

    /**
     * Set by a widget's settings: open straight onto this module, expanded,
     * and go back to the HUD editor on Esc.
     */
    private String focusModuleId;
    private boolean returnsToEditor;
    private Spot editorSpot;

    /** Modules whose option panel is pinned open. */
    private final Map<String, Boolean> expandedIds = new HashMap<>();
    /** Eased per-row expansion 0–1, so a panel eases open/shut instead of popping. */
    private final Map<String, Motion.Tween> expandTweens = new HashMap<>();
    /** Eased option knobs, keyed {@code moduleId:optionKey} (or {@code cos:cosmeticId:optionKey}). */
    private final Map<String, Motion.Tween> optionKnobs = new HashMap<>();
    /** The slider being dragged — past bounds still tracks, like a real scrubber. */
    private dev.dorlavio.client.features.Module sliderModule;
    private ModuleOption sliderOption;
    private float[] sliderTrack;
    /** The cosmetic option slider being dragged. */
    private CosOpt cosSlider;

    /**
     * One entry in the MODS tab's "Elsewhere" strip: a cosmetic slot (name
     * matched) or an emote category (an emote matched). Clicking jumps to
     * that tab.
     */
    private static final class JumpChip {
        final CosmeticSlot slot;
        final Emote.Category emoteCat;
        final String label;
        float x, y, w, h;

        JumpChip(CosmeticSlot slot, Emote.Category emoteCat, String label) {
            this.slot = slot;
            this.emoteCat = emoteCat;
            this.label = label;
        }
    }

    /** Where the current search also matches outside the MODS tab. */
    private final List<JumpChip> jumpChips = new ArrayList<>();
    private float jumpStripH;
    /** The real hit count; the strip itself shows at most {@link #JUMP_MAX} chips. */
    private int jumpHitCount;
    private String jumpMoreText;
    private float jumpMoreX, jumpMoreY;
    private static final String JUMP_LABEL = "Elsewhere";
    private static final int JUMP_MAX = 10;

    /** The profile share row at the top of the modules list. */
    private static final String PROFILE_LABEL = "Profile";
    private static final String COPY_PROFILE_LABEL = "Copy profile";
    private static final String PASTE_PROFILE_LABEL = "Paste";
    private float[] copyProfileRect = new float[4];
    private float[] pasteProfileRect = new float[4];
    private float profileRowH;

    /** The open emote category and its rows (cosmetic-list shape: scroll + clip + 3D preview). */
    private Emote.Category activeEmoteCat = Emote.Category.DANCE;
    private final List<EmoteRow> emoteRows = new ArrayList<>();
    private float emoteScroll, emoteMaxScroll;
    private float emoteCardY, emoteCardH;
    /** The emote the stage is demoing — rows hover it, click plays it. */
    private Emote stageEmote;
    /** Preview owner ids for emote rows, counted down from here. */
    private static final int EMOTE_ROW_BASE = -1_000_200;
    /** The stage's own body. */
    private static final int STAGE_SENTINEL = -1_000_300;

    // Each region paints onto its own layer, and the layers are composited each frame.
    private SlateLayer chrome;   // window card + title text + face frame
    private SlateLayer side;     // sidebar items
    private SlateLayer list;     // the right-hand list
    private SlateLayer beam;     // the "Edit HUD layout" beam
    private SlateLayer search;   // the menu's search bar
    private SlateLayer ghost;    // an in-flight HUD-widget drag preview

    private long beamShownNanos;         // when the beam was last lit; drives its fade-in
    private final Motion.Tween editBeamStrength = new Motion.Tween(0f); // 0 = gone, 1 = full
    private boolean beamLit;             // set while the beam paints; cleared once it has faded out

    private final List<SideItem> sideItems = new ArrayList<>();
    private final List<SideLabel> sideLabels = new ArrayList<>();
    private final List<CosmeticRow> cosmeticRows = new ArrayList<>();
    private final List<ModuleRow> moduleRows = new ArrayList<>();
    private final Motion.Tween editHover = new Motion.Tween(0f);

    private float[] editRect = new float[4];
    /** The preview's entity viewport (x0, y0, x1, y1) and the card drawn behind it (x, y, w, h), GUI px. */
    private float[] previewPx = new float[4];
    private float[] previewCard = new float[4];

    /** Right-hand area geometry (GUI px) — the wardrobe/emote list region. */
    private float rightX, rightY, rightW;
    /** Height of the list's header above the scrollable card. */
    private float listHeadH;

    private float sideX, sideY, sideW;
    private int faceGX, faceGY;    // top-left in GUI units
    private int faceGS;            // size in GUI units (0 = no player → hide)
    private float facePx;          // cached faceGS * scale
    private float modsX, modsY, modsW, modsH;
    private float modsScroll, modsMaxScroll;
    /** Top of the scrolling module rows; rows above it are clipped away. */
    private float modsClipTop;

    private static final String LOCKED_NOTE = "Locked";
    private static final String COMING_NOTE = "Coming";
    private static final String LOADING_NOTE = "Loading";
    private static final float BUY_CHIP_W = 80f;

    /**
     * The menu's search query: one box, every tab. An empty query shows the
     * real tab — see {@link #searching}.
     */
    private final StringBuilder query = new StringBuilder();
    private float[] searchRect = new float[4];
    private float searchH;
    private final SearchField searchField = new SearchField();
    /** While searching, the sidebar dims. */
    private final Motion.Tween sideDim = new Motion.Tween(1f);

    /** How far a press may move (dp) before it becomes a drag. */
    private static final float DRAG_THRESHOLD_DP = 6f;

    /** The module row that's held, and the press point — below the threshold it is still a click. */
    private ModuleRow pressRow;
    private float pressX, pressY;

    /**
     * A HUD module being dragged from the MODS tab onto the world, painted
     * into its own layer.
     */
    private dev.dorlavio.client.features.HudModule ghostModule;
    private float ghostX, ghostY, ghostW, ghostH, ghostS;
    private String ghostHintText;
    private float ghostHintW;
    private dev.dorlavio.client.features.HudAnchor dropAnchor;
    private boolean dropValid;

    /** A sidebar row — a cosmetic slot, a feature category, an emote category, or a link. */
    private static final class SideItem {
        final CosmeticSlot slot;       // non-null ⇒ cosmetic slot row
        final dev.dorlavio.client.features.Module.Category category; // non-null ⇒ feature category row
        final Emote.Category emoteCat; // non-null ⇒ emote category row
        final Link link;               // non-null ⇒ hands off to a sibling window entirely
        final String label;
        final Motion.Tween hover = new Motion.Tween(0f);
        final Motion.Tween active = new Motion.Tween(0f);
        float x, y, w, h;

        SideItem(CosmeticSlot slot, dev.dorlavio.client.features.Module.Category category, Emote.Category emoteCat, String label) {
            this(slot, category, emoteCat, null, label);
        }

        SideItem(Link link, String label) {
            this(null, null, null, link, label);
        }

        private SideItem(CosmeticSlot slot, dev.dorlavio.client.features.Module.Category category, Emote.Category emoteCat, Link link, String label) {
            this.slot = slot;
            this.category = category;
            this.emoteCat = emoteCat;
            this.link = link;
            this.label = label;
        }
    }

    /** A non-interactive sidebar group label, pinned to its y. */
    private static final class SideLabel {
        final String text;
        final float y;

        SideLabel(String text, float y) {
            this.text = text;
            this.y = y;
        }
    }

    /** A cosmetic row in the open slot — its equipped state is read live from the wardrobe. */
    private static final class CosmeticRow {
        final Cosmetic cosmetic;
        final Motion.Tween hover = new Motion.Tween(0f);
        final Motion.Tween knob = new Motion.Tween(0f);
        float x, y, w, h;
        float baseH;
        int sentinelId;
        final List<CosOpt> opts = new ArrayList<>();

        CosmeticRow(Cosmetic cosmetic) {
            this.cosmetic = cosmetic;
        }
    }

    /**
     * One laid-out option line under a cosmetic row, rebuilt by every relayout.
     *
     * <p>{@code channel} is -1 for ordinary options; 0–2 marks the red, green
     * or blue channel of a {@link CosmeticOption.Type#COLOR} option.
     */
    private static final class CosOpt {
        final String cosmeticId;
        final CosmeticOption option;
        final int channel;
        final String label;
        float y, h;
        float[] toggle, track, trackHit;

        CosOpt(String cosmeticId, CosmeticOption option, int channel, String label) {
            this.cosmeticId = cosmeticId;
            this.option = option;
            this.channel = channel;
            this.label = label;
        }

        String key() { return option.name(); }
    }

    /** One emote row — the {@link CosmeticRow} shape (eased hover, a preview sentinel, placed rects). */
    private static final class EmoteRow {
        final Emote emote;
        final Motion.Tween hover = new Motion.Tween(0f);
        float x, y, w, h;
        int sentinelId;

        EmoteRow(Emote emote) {
            this.emote = emote;
        }
    }

    /** A module option's choice chip. */
    private static final class Chip {
        final ModuleOption option;
        final String choiceValue;   // the stored value this chip selects
        final String label;
        boolean matched;        // matched the search — ringed
        float x, y, w, h;

        Chip(ModuleOption option, String choiceValue, String label) {
            this.option = option;
            this.choiceValue = choiceValue;
            this.label = label;
        }
    }

    /** One laid-out option line. Rebuilt with every relayout — never hold one across layouts. */
    private static final class OptionLine {
        final ModuleOption option;
        final List<Chip> chips = new ArrayList<>();
        float y, h;
        float[] toggle, track, trackHit;
        boolean matched;        // the search hit this line's label — ringed

        OptionLine(ModuleOption option) {
            this.option = option;
        }
    }

    /** One module row — its enabled state is read live from {@code Module#enabled()}. */
    private static final class ModuleRow {
        final dev.dorlavio.client.features.Module module;
        final Motion.Tween hover = new Motion.Tween(0f);
        final Motion.Tween knob = new Motion.Tween(0f);
        final List<OptionLine> lines = new ArrayList<>();
        float x, y, w, h;
        float baseH;
        float panelH;       // full option-panel height at expand = 1
        float expand;       // eased copy of the tween, read by hit-tests between frames
        float[] chevron;    // live rect (or null)

        ModuleRow(dev.dorlavio.client.features.Module module) {
            this.module = module;
        }
    }

    private static boolean listed(Cosmetic cosmetic) {
        return !CosmeticsCatalog.isHidden(cosmetic.id())
                || Boolean.getBoolean("dorlavio.dev.cosmetics");
    }

    /** Open on the Mods section. */
    public static DorlavioScreen mods() {
        DorlavioScreen s = new DorlavioScreen();
        s.section = Section.MODS;
        return s;
    }

    /** Open straight onto a cosmetic slot. */
    public static DorlavioScreen cosmetics(CosmeticSlot slot) {
        DorlavioScreen s = new DorlavioScreen();
        s.section = Section.COSMETICS;
        s.activeSlot = slot;
        s.leaveEmptyWardrobe();
        return s;
    }

    /** Open on a widget's settings, expanded, and return to the HUD editor at {@code origin} on Esc. */
    static DorlavioScreen widgetSettings(dev.dorlavio.client.features.Module module, Spot origin) {
        DorlavioScreen s = new DorlavioScreen();
        s.section = Section.MODS;
        s.activeCategory = module.category();
        s.expandedIds.put(module.id(), Boolean.TRUE);
        s.focusModuleId = module.id();
        s.returnsToEditor = true;
        s.editorSpot = origin;
        return s;
    }

    /** Open on the Emotes section. */
    public static DorlavioScreen emotes() {
        DorlavioScreen s = new DorlavioScreen();
        s.section = Section.EMOTES;
        return s;
    }

    public DorlavioScreen() {
        super(Component.literal("Dorlavio"));
        if (CosmeticsManager.ENABLED) {
            for (Cosmetic c : CosmeticsCatalog.all()) {
                if (!listed(c)) continue;
                bySlot.computeIfAbsent(c.slot(), k -> new ArrayList<>()).add(c);
            }
        }
        bySlot.keySet().stream().sorted().forEach(slotOrder::add);
        if (!bySlot.containsKey(activeSlot) && !slotOrder.isEmpty()) {
            activeSlot = slotOrder.get(0);
        }
    }

    private void leaveEmptyWardrobe() {
        // With no cosmetics to show, land on Mods instead of a blank wardrobe.
        if (section == Section.COSMETICS && slotOrder.isEmpty()) {
            section = Section.MODS;
        }
    }

    /** Where this menu stands — see {@link Spot}. */
    Spot spot() {
        return new Spot(section, activeSlot, activeCategory, activeEmoteCat, query.toString());
    }

    /** Reopen the menu at {@code spot} (a fresh menu when null). */
    static DorlavioScreen at(Spot spot) {
        DorlavioScreen s = new DorlavioScreen();
        if (spot == null) return s;
        s.section = spot.section();
        s.leaveEmptyWardrobe();
        if (spot.slot() != null && s.bySlot.containsKey(spot.slot())) {
            s.activeSlot = spot.slot();
        }
        s.activeCategory = spot.category();
        s.activeEmoteCat = spot.emoteCat();
        s.query.append(spot.query());
        s.sideDim.snap(s.searching() ? 0.4f : 1f);
        return s;
    }

    @Override
    protected void init() {
        measureWindow();

        // Run the player animation while open.
        CosmeticsManager.setPreviewTicking(true);
        if (chrome == null) {
            chrome = new SlateLayer("chrome");
            side = new SlateLayer("side");
            list = new SlateLayer("list");
            ctrl = new SlateLayer("ctrl");
            beam = new SlateLayer("beam");
            search = new SlateLayer("search");
            ghost = new SlateLayer("ghost");
        }
        chrome.place((int) (winX - dp(SHADOW)), (int) (winY - dp(SHADOW)),
                (int) (winW + 2 * dp(SHADOW)), (int) (winH + 2 * dp(SHADOW)), scale);

        // Close "x" button — top-right of the title bar.
        float csz = dp(32f);
        closeRect = new float[]{winX + winW - dp(10) - csz, winY + (dp(TITLEBAR_H) - csz) / 2f, csz, csz};
        ctrl.place((int) closeRect[0] - scale, (int) closeRect[1] - scale,
                (int) csz + 2 * scale, (int) csz + 2 * scale, scale);
        layoutFace();

        float bodyY = winY + dp(TITLEBAR_H);
        float controlY = bodyY + dp(8);
        float controlH = winY + winH - dp(28) - controlY;

        // Sidebar.
        sideX = winX + dp(28);
        sideY = controlY;
        sideW = dp(168);
        side.place((int) sideX - scale, (int) sideY - scale, (int) sideW + 2 * scale, (int) controlH + 2 * scale, scale);
        layoutSidebar(controlH);

        // "Edit HUD layout" button at the sidebar foot; its beam paints on its own layer.
        float editH = dp(40);
        editRect = new float[]{sideX, sideY + controlH - editH, sideW, editH};
        beam.place((int) editRect[0] - scale, (int) editRect[1] - scale,
                (int) Math.ceil(editRect[2]) + 2 * scale, (int) Math.ceil(editRect[3]) + 2 * scale, scale);
        // Search bar + content.
        float cx = sideX + sideW + dp(24);
        float cy = bodyY + dp(8);
        float cw = winX + winW - dp(28) - cx;
        float ch = winY + winH - dp(28) - cy;
        searchH = dp(42);
        // Capped, not filled: a field spanning a wide window reads as a misaligned bar.
        float sw = Math.min(dp(420), cw);
        searchRect = new float[]{cx, cy, sw, searchH};
        search.place((int) searchRect[0] - scale, (int) searchRect[1] - scale,
                (int) Math.ceil(searchRect[2]) + 2 * scale, (int) Math.ceil(searchRect[3]) + 2 * scale, scale);
        float listY = cy + searchH + dp(14);
        float listH = ch - searchH - dp(14);
        if (!cosmeticsView() && !emotesView()) {
            modsX = cx; modsY = listY; modsW = cw; modsH = listH;
            list.place((int) cx - scale, (int) listY - scale, (int) cw + 2 * scale, (int) listH + 2 * scale, scale);
            layoutModules();
        } else {
            // A 3D preview card on the left, the row list on the right. The
            // preview widens with the window, from 38% up to 48%.
            float actGap = dp(24);
            // The split ramps from 0 at 470 dp of content width to 1 at 760 dp, then holds. For
            // example, cw / s = 615 gives 0.5, so the preview takes 43% of the width after the
            // gap.
            float actSplit = Math.max(0f, Math.min(1f, (cw / s - 470f) / 290f));
            // The preview's share of the content width, after the gap between the two cards, runs
            // from 0.38 to 0.48.
            float preview = (cw - actGap) * (0.38f + 0.10f * actSplit);

            previewPx = new float[]{
                    cx + dp(16),
                    listY + dp(40),
                    cx + preview - dp(16),
                    listY + listH - dp(40)
            };
            previewCard = new float[]{cx, listY, preview, listH};
            rightX = cx + preview + actGap;
            rightY = listY;
            rightW = cw - preview - actGap;
            list.place((int) rightX - scale, (int) listY - scale, (int) rightW + 2 * scale, (int) listH + 2 * scale, scale);
            if (cosmeticsView()) {
                layoutCosmetics();
            } else {
                layoutEmotes();
            }
        }
        chrome.invalidate();
        side.invalidate();
        ctrl.invalidate();
        list.invalidate();
        search.invalidate();
    }

    /** A non-empty query turns every tab into search results. */
    private boolean searching() {
        return !query.isEmpty();
    }

    private boolean cosmeticsView() {
        return !searching() && section == Section.COSMETICS;
    }

    private boolean emotesView() {
        return !searching() && section == Section.EMOTES;
    }

    private void layoutFace() {
        faceGS = 0;
        String who = minecraft != null && minecraft.player != null
                ? minecraft.player.getName().getString() : "";
        if (who.isEmpty()) return; // no player — skip face

        BufferedImage m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D mg = m.createGraphics();
        Ink.quality(mg);
        float nameW = Typeface.width(mg, Typeface.regular(dp(12), 0f), who);
        mg.dispose();

        faceGS = Math.max(4, Math.round(dp(20f) / scale)); // keep at least 4 GUI units
        facePx = faceGS * scale;
        float fx = closeRect[0] - dp(14f) - nameW - dp(10f) - facePx;
        float fy = winY + (dp(TITLEBAR_H) - facePx) / 2f;
        faceGX = Math.round(fx / scale);
        faceGY = Math.round(fy / scale);
    }

    private void layoutSidebar(float height) {
        sideItems.clear();
        sideLabels.clear();
        float labelBlock = dp(24.8f);
        float itemH = dp(34f);
        float gap = dp(2f);
        float groupGap = dp(22f);

        // Every sidebar row is counted, including the links, so the natural height matches what
        // the loop below lays out.
        int items = dev.dorlavio.client.features.Module.Category.values().length + slotOrder.size() + Emote.Category.values().length + Link.values().length;
        // The Cosmetics group is dropped when no slot has a listed cosmetic, which leaves three
        // group labels instead of four.
        int groups = slotOrder.isEmpty() ? 3 : 4; // Mods, (Cosmetics,) Emotes, Game

        float natural = groups * labelBlock + items * (itemH + gap) + (groups - 1) * groupGap;
        // Room above the Edit button (40dp) and its 16dp gap; shrink to no less than 72% to fit.
        float room = height - dp(4f) - dp(40) - dp(16);
        // The scale factor applies only when the content overflows and there is positive room. It
        // never drops below 0.72, so a very short window can still overflow rather than shrink the
        // rows to nothing. For example, natural 600 dp and room 480 dp give k = 0.8.
        float k = (natural > room && room > 0f) ? Math.max(0.72f, room / natural) : 1f;
        labelBlock *= k;
        itemH *= k;
        gap *= k;
        groupGap *= k;

        float y = sideY + dp(4f);

        sideLabels.add(new SideLabel("Mods", y));
        y += labelBlock;
        for (dev.dorlavio.client.features.Module.Category c : dev.dorlavio.client.features.Module.Category.values()) {
            SideItem si = new SideItem(null, c, null, categoryLabel(c));
            si.active.snap(isActive(si) ? 1f : 0f);
            si.x = sideX; si.y = y; si.w = sideW; si.h = itemH;
            sideItems.add(si);
            y += itemH + gap;
        }
        if (!slotOrder.isEmpty()) {
            y += groupGap;
            sideLabels.add(new SideLabel("Cosmetics", y));
            y += labelBlock;
            for (CosmeticSlot slot : slotOrder) {
                SideItem si = new SideItem(slot, null, null, title(slot.key));
                si.active.snap(isActive(si) ? 1f : 0f);
                si.x = sideX; si.y = y; si.w = sideW; si.h = itemH;
                sideItems.add(si);
                y += itemH + gap;
            }
        }
        y += groupGap;
        sideLabels.add(new SideLabel("Emotes", y));
        y += labelBlock;
        for (Emote.Category ec : Emote.Category.values()) {
            SideItem si = new SideItem(null, null, ec, emoteCategoryLabel(ec));
            si.active.snap(isActive(si) ? 1f : 0f);
            si.x = sideX; si.y = y; si.w = sideW; si.h = itemH;
            sideItems.add(si);
            y += itemH + gap;
        }
        // Links that hand off to sibling windows.
        y += groupGap;
        sideLabels.add(new SideLabel("Game", y));
        y += labelBlock;
        for (Link link : Link.values()) {
            SideItem si = new SideItem(link, linkLabel(link));
            si.active.snap(0f); // a link never holds the active treatment — see isActive
            si.x = sideX; si.y = y; si.w = sideW; si.h = itemH;
            sideItems.add(si);
            y += itemH + gap;
        }
    }

    private static String linkLabel(Link link) {
        return switch (link) {
            case PACKS -> "Resource packs";
            case VIDEO -> "Video & shaders";
        };
    }

    /**
     * Whether the row is the open section's row. A sibling-window link is
     * never active — there's no open tab to hold it for.
     */
    private boolean isActive(SideItem si) {
        if (si.link != null) return false;
        if (si.slot != null) return section == Section.COSMETICS && si.slot == activeSlot;
        if (si.emoteCat != null) return section == Section.EMOTES && si.emoteCat == activeEmoteCat;
        return section == Section.MODS && si.category == activeCategory;
    }

    private static String emoteCategoryLabel(Emote.Category category) {
        return switch (category) {
            case DANCE -> "Dances";
            case GESTURE -> "Gestures";
        };
    }

    private static String categoryLabel(dev.dorlavio.client.features.Module.Category category) {
        return switch (category) {
            case HUD -> "HUD widgets";
            case GAMEPLAY -> "Gameplay";
        };
    }

    /**
     * Height of the list header (title + gap + subtitle) plus {@code extra}
     * padding — where each layout's content starts.
     */
    private float headBlock(float extra) {
        return dp(25.3f) + dp(6f) + dp(21.7f) + extra;
    }

    private void layoutCosmetics() {
        // The Fits and Sets rows sit above the wardrobe card.
        layoutFits();
        layoutBundles();
        listHeadH = headBlock(dp(10)) + fitsRowH + bundleRowH;
        cosmeticCardY = rightY + listHeadH;
        float rowH = dp(56f);
        cosmeticRows.clear();
        int preview = 0;
        // The card is capped at the preview card's height; taller content scrolls.
        float listInset = dp(8f);
        float total = 0f;
        for (Cosmetic c : bySlot.getOrDefault(activeSlot, java.util.List.of())) {
            CosmeticRow row = new CosmeticRow(c);
            row.x = rightX; row.w = rightW;
            row.baseH = rowH;
            row.h = rowH + measureCosmeticOptions(row);
            row.knob.snap(isEquipped(c) ? 1f : 0f); // live equipped state on first frame
            // Row preview owner ids count down from -1,000,000, one per row, so each avatar gets
            // its own loadout. This keeps them apart from the emote ids (from -1,000,200) and the
            // stage id (-1,000,300) as long as a slot has fewer than 200 rows.
            row.sentinelId = -1_000_000 - (preview++);
            // Drive this row's avatar with its own cosmetic only.
            CosmeticsManager.setPreview(row.sentinelId, new Loadout(java.util.Map.of(c.slot(), c.id())));
            cosmeticRows.add(row);
            total += row.h;
        }
        float pad = listInset * 2;
        float wantedH = pad + Math.max(total, rowH);
        // The card never grows taller than the preview card minus the header, and anything past
        // that scrolls. An empty slot still reserves one row's height plus padding.
        cosmeticCardH = Math.min(previewCard[3] - listHeadH, wantedH);
        cosmeticMaxScroll = Math.max(0f, wantedH - cosmeticCardH);
        // The scroll is re-clamped because a relayout can shrink the content, for example when an
        // equipped cosmetic's options disappear.
        cosmeticScroll = Math.clamp(cosmeticScroll, 0f, cosmeticMaxScroll);
        float cy = cosmeticCardY + listInset - cosmeticScroll;
        for (CosmeticRow row : cosmeticRows) {
            row.y = cy;
            placeCosmeticOptions(row);
            cy += row.h;
        }
    }

    /**
     * Measure (and register knobs for) a {@link DataCosmetic}'s options.
     * Options show beneath equipped cosmetics only. Returns the extra row
     * height they need.
     */
    private float measureCosmeticOptions(CosmeticRow row) {
        row.opts.clear();
        // Options appear only under equipped data cosmetics, so equipping or unequipping a
        // cosmetic changes the row height on the next relayout.
        if (!(row.cosmetic instanceof DataCosmetic data) || !isEquipped(row.cosmetic)) {
            return 0f;
        }
        java.util.Map<String, CosmeticOption> options = data.descriptor().options();
        if (options.isEmpty()) {
            return 0f;
        }
        float lineH = dp(30f);
        float rightEdge = row.x + row.w - dp(20f);
        // The track is 42% of the row width, held between 60 and 150 dp. For example, a 300 dp row
        // gives a 126 dp track.
        float trackW = Math.min(dp(150f), Math.max(dp(60f), row.w * 0.42f));
        float valW = dp(38f);
        for (CosmeticOption o : options.values()) {
            if (o.type() == CosmeticOption.Type.COLOR) {
                // A colour is three channel sliders.
                String[] channels = {"red", "green", "blue"};
                // Each colour option takes three lines, one per channel, with channel indices 0, 1
                // and 2 for red, green and blue.
                for (int c = 0; c < 3; c++) {
                    CosOpt line = new CosOpt(row.cosmetic.id(), o, c,
                            o.label() + " \u00b7 " + channels[c]);
                    line.h = lineH;
                    line.track = new float[]{rightEdge - valW - trackW, 0f, trackW, dp(4f)};
                    // The hit rect pads the 4 dp track by 8 dp on each side and makes it 24 dp
                    // tall, so the thin track is easy to grab.
                    line.trackHit = new float[]{line.track[0] - dp(8f), 0f, trackW + dp(16f), dp(24f)};
                    row.opts.add(line);
                }
                continue;
            }
            CosOpt line = new CosOpt(row.cosmetic.id(), o, -1, o.label());
            line.h = lineH;
            if (o.type() == CosmeticOption.Type.BOOL) {
                line.toggle = new float[]{rightEdge - dp(36f), 0f, dp(36f), dp(21f)};
                boolean on = cosOptValue(line) != 0;
                // The knob tween is keyed by a "cos:" prefix so it cannot collide with module
                // option keys in the same map. It is created at the live value and only retargets
                // when that value changes, so repeated relayouts don't restart the animation.
                Motion.Tween knob = optionKnobs.computeIfAbsent(
                        "cos:" + line.cosmeticId + ":" + line.key(), k -> new Motion.Tween(on ? 1f : 0f));
                if (knob.target() != (on ? 1f : 0f)) {
                    knob.to(on ? 1f : 0f, 0.20f);
                }
            } else {
                line.track = new float[]{rightEdge - valW - trackW, 0f, trackW, dp(4f)};
                line.trackHit = new float[]{line.track[0] - dp(8f), 0f, trackW + dp(16f), dp(24f)};
            }
            row.opts.add(line);
        }
        // The height is 2 dp of top gap, one line per option, and 8 dp of bottom gap. The
        // placeCosmeticOptions pass starts lines at the same 2 dp offset.
        return dp(2f) + row.opts.size() * lineH + dp(8f);
    }

    private void placeCosmeticOptions(CosmeticRow row) {
        // The 2 dp here has to match the top gap counted in measureCosmeticOptions.
        float y = row.y + row.baseH + dp(2f);
        for (CosOpt line : row.opts) {
            line.y = y;
            float cy = y + line.h / 2f;
            if (line.toggle != null) line.toggle[1] = cy - line.toggle[3] / 2f;
            if (line.track != null) {
                line.track[1] = cy - line.track[3] / 2f;
                line.trackHit[1] = cy - line.trackHit[3] / 2f;
            }
            y += line.h;
        }
    }

    /** Live value as the control sees it; a colour channel reads as 0–1. */
    private static double cosOptValue(CosOpt line) {
        String raw = CosmeticsManager.ownOption(line.cosmeticId, line.key());
        // A negative channel marks an ordinary option, read straight through the option's parser.
        if (line.channel < 0) return line.option.parse(raw);
        // A missing stored value falls back to the option's default colour, as does a value that
        // fails to parse.
        int rgb = raw == null ? line.option.defaultRgb() : CosmeticOption.parseRgb(raw, line.option.defaultRgb());
        // Red sits at bit 16, green at bit 8 and blue at bit 0. For example, 0x3380FF gives 0x80 /
        // 255 ≈ 0.502 for channel 1.
        return (rgb >> (16 - 8 * line.channel) & 0xFF) / 255.0;
    }

    /**
     * Write one click/drag's value; a colour channel is packed into the
     * stored RGB. Does nothing when the stored value wouldn't change.
     */
    private void cosOptSet(CosOpt line, double value) {
        String next;
        if (line.channel < 0) {
            next = line.option.store(value);
        } else {
            String raw = CosmeticsManager.ownOption(line.cosmeticId, line.key());
            int rgb = raw == null ? line.option.defaultRgb() : CosmeticOption.parseRgb(raw, line.option.defaultRgb());
            int shift = 16 - 8 * line.channel;
            // The channel is rounded to the nearest step and clamped to 0–255. The other two
            // channels keep their stored bits.
            int chan = Math.clamp((int) Math.round(value * 255.0), 0, 255);
            next = line.option.store((rgb & ~(0xFF << shift)) | (chan << shift));
        }
        // Writing is skipped when the stored string wouldn't change, so a drag that stays within
        // one step doesn't refresh the cosmetic on every mouse move.
        if (next.equals(CosmeticsManager.ownOption(line.cosmeticId, line.key()))) {
            return;
        }
        CosmeticsManager.setOwnOption(line.cosmeticId, line.key(), next);
        // The live cosmetic is refreshed only when a player exists to apply the change to.
        if (CosmeticsCatalog.byId(line.cosmeticId) instanceof DataCosmetic data
                && minecraft != null && minecraft.player != null) {
            data.refreshOptions(minecraft.player.getId());
        }
        list.invalidate(); // the slider's knob + readout
    }

    private void layoutFits() {
        float h = dp(24f);
        float gap = dp(4f);
        float padX = dp(8f);
        java.awt.Font f = Typeface.regular(dp(12f), 0f);
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D mg = scratch.createGraphics();
        Ink.quality(mg);

        float labelW = Typeface.width(mg, f, FITS_LABEL) + dp(10f);
        float saveW = Typeface.width(mg, f, SAVE_LABEL) + 2 * padX;
        float copyW = Typeface.width(mg, f, COPY_FIT_LABEL) + 2 * padX;
        float pasteW = Typeface.width(mg, f, PASTE_FIT_LABEL) + 2 * padX;
        mg.dispose();

        float y = rightY + headBlock(dp(10));
        float slotW = dp(30f);
        float x = rightX + labelW;
        for (int i = 0; i < 4; i++) {
            fitRects[i] = new float[]{x, y, slotW, h};
            x += slotW + gap;
        }
        x += dp(8f);
        saveRect = new float[]{x, y, saveW, h};

        // The share pair sits right-aligned on the same line when it fits,
        // otherwise on a second line at the left.
        float pairW = copyW + gap + pasteW;
        // The pair stays on the Save line only when a 16 dp gap after Save still leaves room
        // before the right edge.
        boolean oneLine = x + saveW + dp(16f) + pairW <= rightX + rightW;
        float sx = oneLine ? rightX + rightW - pairW : rightX;
        float sy = oneLine ? y : y + h + dp(6f);
        copyFitRect = new float[]{sx, sy, copyW, h};
        pasteFitRect = new float[]{sx + copyW + gap, sy, pasteW, h};
        // The height is one 24 dp line or two lines plus 6 dp, followed by a 14 dp gap before the
        // Sets row.
        fitsRowH = (oneLine ? h : 2 * h + dp(6f)) + dp(14f);
    }

    /**
     * Lay out one chip per {@link CosmeticBundle}, wrapping across lines when
     * they don't fit, and set {@link #bundleRowH}.
     */
    private void layoutBundles() {
        float h = dp(24f);
        float gap = dp(4f);
        float padX = dp(8f);
        java.awt.Font f = Typeface.regular(dp(12f), 0f);
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D mg = scratch.createGraphics();
        Ink.quality(mg);

        float labelW = Typeface.width(mg, f, SETS_LABEL) + dp(10f);
        float x = rightX + labelW;
        float y = rightY + headBlock(dp(10)) + fitsRowH;
        float lastY = y;
        CosmeticBundle[] bundles = CosmeticBundle.values();
        for (int i = 0; i < bundles.length; i++) {
            float w = Typeface.width(mg, f, bundles[i].title()) + 2 * padX;
            // A chip wraps only when it overflows and is not already first on its line. This way
            // one chip wider than the column sits alone on its line instead of wrapping forever.
            if (x + w > rightX + rightW && x > rightX + labelW) {
                x = rightX + labelW;
                y += h + gap;
            }
            bundleRects[i] = new float[]{x, y, w, h};
            lastY = y;
            x += w + gap;
        }
        mg.dispose();
        // The row height runs from the first line to the bottom of the last line, plus a 14 dp
        // gap. With zero bundles it is still one line plus the gap.
        bundleRowH = (lastY - (rightY + headBlock(dp(10)) + fitsRowH)) + h + dp(14f);
    }

    private void layoutEmotes() {
        listHeadH = headBlock(dp(14));
        emoteCardY = rightY + listHeadH;
        float rowH = dp(56f);
        emoteRows.clear();
        int sid = 0;
        for (Emote emote : EmoteCatalog.all()) {
            if (emote.category() != activeEmoteCat) continue;
            EmoteRow row = new EmoteRow(emote);
            row.w = rightW;
            row.h = rowH;
            // Emote row ids count down from -1,000,200, apart from the cosmetic row and stage ids.
            row.sentinelId = EMOTE_ROW_BASE - sid++;
            // The row's own avatar demos its emote as an in-panel preview.
            EmoteEngine.setPreview(row.sentinelId, emote);
            // Emote row avatars wear the player's own loadout, unlike wardrobe rows, which wear
            // one piece each.
            CosmeticsManager.setPreview(row.sentinelId, CosmeticsManager.ownLoadout());
            emoteRows.add(row);
        }
        float contentH = emoteRows.size() * rowH;
        float emotePad = dp(8f);
        float wantedEmoteH = emotePad * 2 + Math.max(contentH, rowH);
        emoteCardH = Math.min(previewCard[3] - listHeadH, wantedEmoteH);
        emoteMaxScroll = Math.max(0f, wantedEmoteH - emoteCardH);
        emoteScroll = Math.clamp(emoteScroll, 0f, emoteMaxScroll);
        float ry = emoteCardY + emotePad - emoteScroll;
        for (EmoteRow row : emoteRows) {
            row.x = rightX;
            row.y = ry;
            ry += rowH;
        }
        // The stage falls back to the first emote of the open category, or to none when the
        // category is empty. A stage emote from another category is replaced.
        if (stageEmote == null || stageEmote.category() != activeEmoteCat) {
            stageEmote = emoteRows.isEmpty() ? null : emoteRows.get(0).emote;
        }
        registerStage();
    }

    /** Aim the stage body at the hovered (or first) emote. */
    private void registerStage() {
        // With no stage emote, no stage preview is registered.
        if (stageEmote != null) {
            EmoteEngine.setPreview(STAGE_SENTINEL, stageEmote);
            CosmeticsManager.setPreview(STAGE_SENTINEL, CosmeticsManager.ownLoadout());
        }
    }

    private void layoutModules() {
        moduleRows.clear();
        layoutProfile();
        BufferedImage m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D mg = m.createGraphics();
        Ink.quality(mg);
        // An empty needle stands for "not searching" in every helper below.
        String q = searching() ? needle() : "";
        layoutJumpStrip(mg, q);
        // The rows start below the header and the profile row (or, while
        // searching, the jump strip).
        float headBlock = headBlock(dp(10)) + jumpStripH + profileRowH;
        float baseH = dp(46f);
        modsClipTop = modsY + headBlock;

        float total = 0f;
        for (dev.dorlavio.client.features.Module ft : shownModules()) {
            ModuleRow row = new ModuleRow(ft);
            row.x = modsX; row.w = modsW;
            row.baseH = baseH;
            row.knob.snap(ft.enabled() ? 1f : 0f);
            boolean open = rowOpen(ft, q); // search expands matched rows — pins stay open too
            // Tweens persist across relayouts by module id, so a panel keeps easing from where it
            // was. A new one starts already at its target, so it doesn't animate on first show.
            Motion.Tween open_ = expandTweens.computeIfAbsent(ft.id(), k -> new Motion.Tween(open ? 1f : 0f));
            open_.to(open ? 1f : 0f, 0.20f);
            // Row heights use the current eased value, so the list re-packs each frame while a
            // panel animates. The tick calls layoutModules for that.
            row.expand = open_.value();
            measurePanel(row, mg, q);
            row.h = row.baseH + row.expand * row.panelH;
            total += row.h;
            moduleRows.add(row);
        }
        float listInset = dp(8f);
        float tallest = total + listInset + dp(12f); // + the card's inner padding
        // The visible height excludes the header block, so the scroll range covers only the rows
        // area.
        modsMaxScroll = Math.max(0f, tallest - (modsH - headBlock));
        // A focused module scrolls to its row's top once, then the focus is cleared so later
        // relayouts keep the user's scroll. If the module isn't shown, the scroll is left as it
        // was.
        if (focusModuleId != null) {
            float target = 0f;
            for (ModuleRow r : moduleRows) {
                if (r.module.id().equals(focusModuleId)) {
                    modsScroll = target;
                    break;
                }
                target += r.h;
            }
            focusModuleId = null;
        }
        // A focus target past the end is clamped to the maximum scroll.
        modsScroll = Math.clamp(modsScroll, 0f, modsMaxScroll);
        float ry = modsClipTop + listInset - modsScroll;
        for (ModuleRow row : moduleRows) {
            row.y = ry;
            placePanel(row);
            ry += row.h;
        }
        mg.dispose();
    }

    /**
     * Is this module's panel open? Pinned panels always are; while searching,
     * so is any panel with a matching option.
     */
    private boolean rowOpen(dev.dorlavio.client.features.Module module, String q) {
        boolean pinned = expandedIds.getOrDefault(module.id(), Boolean.FALSE);
        // Outside a search only pins count, so an option hit never opens a panel.
        return searching() ? (pinned || optionHit(module, q)) : pinned;
    }

    /**
     * Lay out the MODS tab's "Elsewhere" strip from a live search: cosmetics
     * and emotes whose names match, capped at {@link #JUMP_MAX} chips.
     */
    private void layoutJumpStrip(java.awt.Graphics2D mg, String q) {
        jumpChips.clear();
        jumpMoreText = null;
        jumpStripH = 0f;
        jumpHitCount = 0;
        if (q.isEmpty()) {
            return;
        }
        java.util.List<JumpChip> hits = new java.util.ArrayList<>();
        for (Cosmetic c : CosmeticsCatalog.all()) {
            // Cosmetics are matched on their prettified id, the same text the chip and wardrobe
            // row show. Hidden cosmetics are left out unless listed.
            if (listed(c) && contains(prettify(c.id()), q)) {
                hits.add(new JumpChip(c.slot(), null, prettify(c.id())));
            }
        }
        for (Emote e : EmoteCatalog.all()) {
            if (contains(e.name(), q)) {
                // An emote chip carries only its category, so jumping lands on the tab, not the
                // row.
                hits.add(new JumpChip(null, e.category(), e.name()));
            }
        }

        // The full count is kept before the cap, for the "+N more" note and the subline.
        jumpHitCount = hits.size();
        if (hits.isEmpty()) {
            return;
        }

        int more = Math.max(0, hits.size() - JUMP_MAX);
        // Only the first JUMP_MAX hits get chips, cosmetics first, in catalogue order. For
        // example, 13 hits give 10 chips and "+3 more".
        if (more > 0) hits = hits.subList(0, JUMP_MAX);

        float h = dp(24f);
        float gap = dp(4f);
        float padX = dp(8f);
        java.awt.Font f = Typeface.regular(dp(12f), 0f);
        float labelW = Typeface.width(mg, f, JUMP_LABEL) + dp(10f);
        float y = modsY + headBlock(dp(10));
        float x = modsX + labelW;
        float lastY = y;
        for (JumpChip chip : hits) {
            chip.w = Typeface.width(mg, f, chip.label) + 2 * padX;
            chip.h = h;
            // This uses the same wrap rule as the bundle chips: a chip that is first on its line
            // never wraps.
            if (x + chip.w > modsX + modsW && x > modsX + labelW) {
                x = modsX + labelW;
                y += h + gap;
            }
            chip.x = x;
            chip.y = y;
            lastY = y;
            x += chip.w + gap;
            jumpChips.add(chip);
        }
        if (more > 0) {
            jumpMoreText = "+" + more + " more";
            float w = Typeface.width(mg, f, jumpMoreText);
            // The "+N more" note wraps to a new line only if it overflows. It has no padding,
            // being plain text.
            if (x + w > modsX + modsW) {
                x = modsX + labelW;
                y += h + gap;
            }
            jumpMoreX = x;
            jumpMoreY = y;
            lastY = y;
        }
        // The strip height runs from the first line to the bottom of the last line, plus 14 dp.
        jumpStripH = (lastY - (modsY + headBlock(dp(10)))) + h + dp(14f);
    }

    /** Open the sidebar tab a jump chip points at. */
    private void jumpTo(JumpChip chip) {
        for (SideItem item : sideItems) {
            // A cosmetic chip matches its slot row. An emote chip matches its category row, and
            // the null check keeps non-emote rows from matching a null category.
            boolean hit = chip.slot != null
                    ? item.slot == chip.slot
                    : item.emoteCat != null && item.emoteCat == chip.emoteCat;
            if (hit) {
                selectSideItem(item);
                return;
            }
        }
    }

    private boolean expandAnimating() {
        for (Motion.Tween t : expandTweens.values()) {
            // 0.001 counts as settled, so a tween that is almost done no longer forces relayouts.
            if (Math.abs(t.value() - t.target()) > 0.001f) {
                return true;
            }
        }
        return false;
    }

    // ---- Module search ----
    private static boolean optionHit(dev.dorlavio.client.features.Module module, String q) {
        if (q.isEmpty()) {
            return false;
        }
        for (ModuleOption option : module.optionList()) {
            // A module's name and description don't count here, only option labels and choices.
            // This decides whether a search opens the panel, not whether the row shows.
            if (contains(option.label, q)) {
                return true;
            }
            for (String choice : option.choices) {
                if (contains(choice, q)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The profile share row at the top of the modules list. While searching
     * it collapses, leaving only a small gap.
     */
    private void layoutProfile() {
        float h = dp(24f);
        float gap = dp(4f);
        float padX = dp(8f);
        if (searching()) {
            copyProfileRect = new float[]{0, 0, 0, 0};
            pasteProfileRect = new float[]{0, 0, 0, 0};
            // While searching, the row takes no space beyond an 8 dp gap, and its rects are zeroed
            // so nothing can be hit at stale positions.
            profileRowH = dp(8f);
            return;
        }
        java.awt.Font f = Typeface.regular(dp(12f), 0f);
        BufferedImage m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D mg = m.createGraphics();
        Ink.quality(mg);
        float labelW = Typeface.width(mg, f, PROFILE_LABEL) + dp(10f);
        float copyW = Typeface.width(mg, f, COPY_PROFILE_LABEL) + 2 * padX;
        float pasteW = Typeface.width(mg, f, PASTE_PROFILE_LABEL) + 2 * padX;
        mg.dispose();

        float y = modsY + headBlock(dp(10));
        float x = modsX + labelW;
        copyProfileRect = new float[]{x, y, copyW, h};
        pasteProfileRect = new float[]{x + copyW + gap, y, pasteW, h};
        profileRowH = h + dp(18f);
    }

    private java.util.List<dev.dorlavio.client.features.Module> shownModules() {
        java.util.List<dev.dorlavio.client.features.Module> out = new java.util.ArrayList<>();
        if (!searching()) {
            for (dev.dorlavio.client.features.Module ft : FeaturesManager.all()) {
                if (ft.category() == activeCategory) {
                    out.add(ft);
                }
            }
            return out;
        }

        // While searching, matches are grouped by category, in category order.
        String q = needle();
        for (dev.dorlavio.client.features.Module.Category category : dev.dorlavio.client.features.Module.Category.values()) {
            for (dev.dorlavio.client.features.Module ft : FeaturesManager.all()) {
                // The outer loop runs over categories, so results come out grouped in category
                // order, whatever order FeaturesManager.all() returns.
                if (ft.category() == category && matches(ft, q)) {
                    out.add(ft);
                }
            }
        }
        return out;
    }

    private String needle() {
        return query.toString().trim().toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean matches(dev.dorlavio.client.features.Module module, String q) {
        if (q.isEmpty()) {
            return true;
        }
        if (contains(module.name(), q) || contains(module.description(), q)) return true;
        for (ModuleOption option : module.optionList()) {
            if (contains(option.label, q)) return true;
            for (String choice : option.choices) {
                if (contains(choice, q)) return true;
            }
        }
        return false;
    }

    private static boolean contains(String haystack, String needle) {
        // Null text never matches. The needle is expected to be lower-case already, as needle()
        // returns it.
        return haystack != null && haystack.toLowerCase(java.util.Locale.ROOT).contains(needle);
    }

    private void measurePanel(ModuleRow row, java.awt.Graphics2D mg, String q) {
        row.lines.clear();
        row.chevron = null;
        row.panelH = 0f;
        java.util.List<ModuleOption> options = row.module.optionList();
        if (options.isEmpty()) {
            return; // optionless module — no chevron
        }

        float h = dp(24f);
        float gap = dp(4f);
        float padX = dp(8f);
        float lineH = dp(34f);
        java.awt.Font f = Typeface.regular(dp(12f), 0f);
        // The control column ends 20dp from the card edge, same as the master toggle.
        float rightEdge = row.x + row.w - dp(20f);
        dev.dorlavio.client.features.FeaturesConfig config = dev.dorlavio.client.features.FeaturesConfig.get();
        for (ModuleOption option : options) {
            OptionLine line = new OptionLine(option);
            line.h = lineH;
            // A label match marks the whole line; value matches are decided per chip.
            line.matched = q.isEmpty() ? false : contains(option.label, q);
            switch (option.kind) {
                case BOOL -> {
                    line.toggle = new float[]{rightEdge - dp(36f), 0f, dp(36f), dp(21f)};
                    boolean on = Boolean.parseBoolean(config.option(row.module, option.key));
                    // Module knob keys are "moduleId:optionKey", and the same key is used by
                    // paintPanel and optionsClick.
                    Motion.Tween knob = optionKnobs.computeIfAbsent(row.module.id() + ":" + option.key,
                            k -> new Motion.Tween(on ? 1f : 0f));
                    if (knob.target() != (on ? 1f : 0f)) {
                        knob.to(on ? 1f : 0f, 0.20f);
                    }
                }
                case CHOICE -> {
                    float x = rightEdge;
                    // Chips are laid out right to left so the last choice sits flush with the
                    // control column's right edge. Each one is inserted at index 0, so the list
                    // ends up in choice order.
                    for (int i = option.choices.size() - 1; i >= 0; i--) { // laid right-to-left from the column's edge
                        String value = option.choices.get(i);
                        Chip chip = new Chip(option, value, title(value));
                        chip.matched = line.matched || (!q.isEmpty() && contains(value, q));
                        chip.w = Typeface.width(mg, f, chip.label) + 2 * padX;
                        chip.h = h;
                        x -= chip.w;
                        chip.x = x;
                        x -= gap;
                        line.chips.add(0, chip); // built reversed, stored left-to-right
                    }
                }
                case SLIDER -> {
                    // Room for the widest value label, so the track doesn't move as the value changes.
                    float labelW = Math.max(Typeface.width(mg, f, option.display(option.min)),
                            Typeface.width(mg, f, option.display(option.max))) + dp(10f);
                    float trackW = dp(150f);
                    float trackX = rightEdge - labelW - trackW;
                    line.track = new float[]{trackX, 0f, trackW, dp(4f)};
                    line.trackHit = new float[]{trackX - dp(8f), 0f, trackW + dp(16f), dp(24f)};
                }
                default -> {
                }
            }
            row.lines.add(line);
        }
        // The panel height at full expansion is 2 dp, then 34 dp per option line, then 10 dp.
        row.panelH = dp(2f) + row.lines.size() * lineH + dp(10f);
    }

    private void placePanel(ModuleRow row) {
        // Optionless rows get no chevron, which modsClick relies on by checking for null.
        if (row.lines.isEmpty()) return;
        float size = dp(24f);
        // The chevron sits 14 dp left of the 36 dp master toggle, which itself ends 20 dp from the
        // card edge.
        row.chevron = new float[]{
                row.x + row.w - dp(20f) - dp(36f) - dp(14f) - size,
                row.y + (row.baseH - size) / 2f,
                size, size
        };
        float y = row.y + row.baseH + dp(2f);
        for (OptionLine line : row.lines) {
            line.y = y;
            float cy = y + line.h / 2f;
            if (line.toggle != null) line.toggle[1] = cy - line.toggle[3] / 2f;
            for (Chip chip : line.chips) chip.y = cy - chip.h / 2f;
            if (line.track != null) {
                line.track[1] = cy - line.track[3] / 2f;
                line.trackHit[1] = cy - line.trackHit[3] / 2f;
            }
            y += line.h;
        }
    }

    private static String title(String key) {
        // This expects a non-empty key, since charAt(0) throws on an empty string.
        return Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }

    // ---- Painting (layer-local, from global GUI px minus the layer origin). ----

    private void paintChrome(java.awt.Graphics2D g) {
        float ox = chrome.x(), oy = chrome.y();
        float bx = winX - ox, by = winY - oy;
        float hl = hairline();
        Chrome.window(g, bx, by, winW, winH, dp(WIN_RADIUS), dp(SHADOW), dp(2f), hl);

        // Clip the title-bar content to the rounded card.
        java.awt.Shape prevClip = g.getClip();
        // The arc size is twice the radius, because RoundRectangle2D takes arc diameters.
        g.clip(new RoundRectangle2D.Float(bx, by, winW, winH, dp(WIN_RADIUS) * 2, dp(WIN_RADIUS) * 2));

        // Title bar: logomark + "DORLAVIO".
        float markSz = dp(17f);
        LogoMark.draw(g, bx + dp(20f), by + dp(TITLEBAR_H) / 2f - markSz / 2f, markSz, Ink.HEADING);
        Typeface.drawCentered(g, Typeface.semibold(dp(13f), 0.28f), "DORLAVIO",
                bx + dp(20f) + markSz + dp(9f), by + dp(TITLEBAR_H) / 2f, Ink.HEADING, false);

        // Account name.
        String who = minecraft != null && minecraft.player != null
                ? minecraft.player.getName().getString() : "";
        if (!who.isEmpty()) {
            java.awt.Font f = Typeface.regular(dp(12), 0f);
            float w = Typeface.width(g, f, who);
            // The name is drawn right-aligned 14 dp left of the close button, matching
            // layoutFace's maths so the face lands just left of it.
            Typeface.drawCentered(g, f, who, closeRect[0] - ox - dp(14f) - w,
                    by + dp(TITLEBAR_H) / 2f, Ink.BTN_TEXT, false);
            // Backing square and frame for the face, which is blitted separately.
            if (faceGS > 0) {
                // The face square is placed from its whole GUI-unit position times scale, so it
                // lines up with the skin blit, which draws in GUI units.
                float fx = faceGX * scale - ox;
                float fy = faceGY * scale - oy;
                g.setColor(Ink.SURFACE_2);
                g.fillRect(Math.round(fx), Math.round(fy), Math.round(facePx), Math.round(facePx));
                g.setColor(Ink.ICON_TILE_RING);
                g.setStroke(new BasicStroke(hl));
                g.drawRect(Math.round(fx) - 1, Math.round(fy) - 1, Math.round(facePx) + 1, Math.round(facePx) + 1);
            }
        }
        if (cosmeticsView() || emotesView()) {
            // Preview card behind the avatar + rotation hint.
            float[] pc = previewCard;
            Ink.card(g, pc[0] - ox, pc[1] - oy, pc[2], pc[3], dp(20f), hl);
            groupTitle(g, emotesView() ? "Stage" : "Preview", pc[0] - ox + dp(20f), pc[1] - oy + dp(12f));
            Typeface.drawCentered(g, Typeface.regular(dp(12f), 0f), "drag to rotate",
                    pc[0] - ox + pc[2] / 2f, pc[1] - oy + pc[3] - dp(20f), Ink.TEXT_LOW, true);
        }

        g.setClip(prevClip);
    }

    private void paintSide(java.awt.Graphics2D g) {
        float ox = side.x(), oy = side.y();
        float hl = hairline();
        // While searching, the sidebar dims.
        float op = sideDim.value();
        for (SideLabel l : sideLabels) {
            Sidebar.groupLabel(g, l.text, sideX + dp(14f) - ox, l.y - oy, op, s);
        }
        for (SideItem item : sideItems) {
            Sidebar.item(g, item.x - ox, item.y - oy, item.w, item.h, item.label,
                    item.active.value(), item.hover.value(), op, s, hl);
        }
        // "Edit HUD layout" button; a neutral surface that lightens on hover.
        float ex = editRect[0] - ox, ey = editRect[1] - oy;
        Ink.card(g, ex, ey, editRect[2], editRect[3], editRect[3] / 2f, hl,
                Ink.lerp(Ink.PILL_BG, Ink.CARD_HOVER, editHover.value()));
        Typeface.drawCentered(g, Typeface.medium(dp(13f), 0f), "Edit HUD layout",
                ex + editRect[2] / 2f, ey + editRect[3] / 2f, Ink.PILL_FG, true);
    }

    private void paintBeam(java.awt.Graphics2D g) {
        float strength = editBeamStrength.value();
        // Below this strength the beam counts as gone and paints nothing. beamLit then stays
        // false, so the tick stops repainting.
        if (strength <= 0.004f) return; // fully faded
        beamLit = true;
        float bx = editRect[0] - beam.x(), by = editRect[1] - beam.y();
        // Seconds since the beam was lit, which drives its animation clock.
        double t = (System.nanoTime() - beamShownNanos) / 1_000_000_000.0;
        Beam.draw(g, bx, by, editRect[2], editRect[3], editRect[3] / 2f, s, t, strength, Beam.Size.SM);
    }

    /** Light the Edit button's beam; a fresh light restarts its clock. */
    private void armEditBeam() {
        // The clock restarts only when the beam was fully off. Re-arming a lit beam keeps its
        // animation going.
        if (editBeamStrength.target() <= 0f) beamShownNanos = System.nanoTime();
        editBeamStrength.to(1f, 0.6f, dev.dorlavio.client.ui.slate.Motion.Curve.EASE);
    }

    private void disarmEditBeam() {
        editBeamStrength.to(0f, 0.5f, dev.dorlavio.client.ui.slate.Motion.Curve.EASE);
    }

    private void paintSearch(java.awt.Graphics2D g) {
        searchField.paint(g, search.x(), search.y(), searchRect, query.toString(),
                searchRect[2] >= dp(360) ? "Search modules and options…" : "Search…", searching(), s, hairline());
    }

    private void paintList(java.awt.Graphics2D g) {
        if (cosmeticsView()) {
            paintCosmeticsList(g);
        } else if (emotesView()) {
            paintEmotesList(g);
        } else {
            paintModulesList(g);
        }
    }

    /** The emote list: rows with a preview tile, name, status note and a Wheel or Buy chip. */
    private void paintEmotesList(java.awt.Graphics2D g) {
        float ox = list.x(), oy = list.y();
        float x = rightX - ox, y = rightY - oy;
        float w = rightW;
        float hl = hairline();

        java.awt.Font f = Typeface.medium(dp(22f), 0f);
        FontMetrics fmX = g.getFontMetrics(f);
        Typeface.draw(g, f, emoteCategoryLabel(activeEmoteCat), x, y + fmX.getAscent(), Ink.HEADING);
        java.awt.Font fs = Typeface.regular(dp(14f), 0f);
        Typeface.draw(g, fs, Typeface.fit(fs, "Click one to play it — hold B in game for the wheel.", w), x,
                y + dp(25.3f) + dp(6f) + g.getFontMetrics(fs).getAscent(), Ink.fade(Ink.SUBTITLE, 0.5f));

        float cardTop = emoteCardY - oy;
        Ink.card(g, x, cardTop, w, emoteCardH, dp(20f), hl);

        if (emoteRows.isEmpty()) {
            Typeface.draw(g, fs, "No emotes yet.", x + dp(20f), cardTop + dp(30f), Ink.TEXT_LOW);
        }

        java.awt.Shape prevClip = ListCard.clip(g, x, cardTop, w, emoteCardH, dp(16f));
        java.awt.Font f4 = Typeface.medium(dp(14f), 0f);
        java.awt.Font f3 = Typeface.regular(dp(12f), 0f);
        // Wheel membership goes into a set once per paint instead of a list lookup per row.
        java.util.HashSet<Emote> onWheel = new java.util.HashSet<>(EmoteEngine.wheel());
        boolean first = true;
        for (EmoteRow row : emoteRows) {
            float rx = row.x - ox, ry = row.y - oy;
            if (!first) ListCard.separator(g, rx, ry, row.w, hl);
            first = false;
            float hv = row.hover.value();
            ListCard.hoverWash(g, rx, ry, row.w, row.h, hv);

            // preview tile — the cosmetic row's icon-tile shape
            float vp = row.h - dp(10f);
            float vyc = ry + row.h / 2f;
            float vx = rx + dp(14f);
            Ink.fillRound(g, vx, vyc - vp / 2f, vp, vp, dp(10), Ink.CHIP_BG);
            Ink.strokeRound(g, vx, vyc - vp / 2f, vp, vp, dp(10), hl, Ink.ICON_TILE_RING);
            float textX = vx + vp + dp(12f);

            boolean avail = EmoteCatalog.available(row.emote.id());
            boolean owned = Entitlements.unlocked(row.emote.id());
            // Text stops short of the row's chip (or the card edge when there is none).
            float labelRight = !avail
                    ? rx + row.w - dp(20f)
                    : (owned ? wheelChipRect(row)[0] : buyChipRect(row)[0]) - ox - dp(10f);
            String badge = null;
            if (!avail) {
                String when = EmoteCatalog.release(row.emote.id());
                badge = when == null ? COMING_NOTE : "Coming with " + when;
            } else if (!owned) {
                badge = LOCKED_NOTE;
            }

            String shownName = Typeface.fit(f4, row.emote.name(), Math.max(0f, labelRight - textX));
            Typeface.drawCentered(g, f4, shownName, textX, vyc, Ink.HEADING, false);
            // The note follows the name, and is left out when it wouldn't fit.
            if (badge != null) {
                float px2 = textX + Typeface.width(g, f4, shownName) + dp(8f);
                // The note is drawn only when it fits whole before the chip. It is never
                // truncated.
                if (px2 + Typeface.width(g, f3, badge) <= labelRight) {
                    Typeface.drawCentered(g, f3, badge, px2, vyc, Ink.TEXT_LOW, false);
                }
            }
            // Unavailable emotes get neither a Buy chip nor a Wheel chip.
            if (!avail) {
                continue;
            }

            if (!owned) {
                // Locked rows get a Buy chip and no Wheel chip.
                float[] b = buyChipRect(row);
                paintBuyChip(g, b[0] - ox, b[1] - oy, b[2], b[3],
                        StoreCatalog.priceLabel(row.emote.id()), f3, hl);
                continue;
            }

            // The wheel-membership chip.
            boolean on = onWheel.contains(row.emote);
            float[] ch = wheelChipRect(row);
            paintChoiceChip(g, ch[0] - ox, ch[1] - oy, ch[2], ch[3], on, hl);
            Typeface.drawCentered(g, f3, "Wheel",
                    ch[0] - ox + ch[2] / 2f, ch[1] - oy + ch[3] / 2f,
                    on ? Ink.ON_INK : Ink.TAG_TEXT, true);
        }
        g.setClip(prevClip);
        Chrome.scrollFade(g, x, cardTop, w, emoteCardH, emoteScroll, emoteMaxScroll, Ink.SURFACE_1, 0f, s);
        Chrome.scrollbar(g, x + w - dp(4f), cardTop + dp(4f), emoteCardH - dp(8f),
                emoteCardH - dp(8f) + emoteMaxScroll, emoteScroll, s, 0f);
        if (status != null) {
            // Placed as on the cosmetics list.
            paintStatusToast(g, x, Math.min(cardTop + emoteCardH + dp(10), y + previewCard[3] - dp(30)), w, hl);
        }
    }

    /** The row's Wheel chip rect (GUI px) — one source for paint and hit-test. */
    private float[] wheelChipRect(EmoteRow row) {
        float cw = dp(56f);
        float ch = dp(24f);
        return new float[]{row.x + row.w - dp(20f) - cw, row.y + (row.h - ch) / 2f, cw, ch};
    }

    /** The emote row's Buy chip rect — one source for paint and hit-test. */
    private float[] buyChipRect(EmoteRow row) {
        float cw = dp(BUY_CHIP_W);
        float ch = dp(24f);
        return new float[]{row.x + row.w - dp(20f) - cw, row.y + (row.h - ch) / 2f, cw, ch};
    }

    /** The wardrobe row's Buy chip, left of the toggle and any side/react chips. */
    private float[] buyChipRect(CosmeticRow row) {
        // The Buy chip moves left past whichever controls the row has. The React chip is checked
        // last because it is always the leftmost of them.
        float rightEdge = row.x + row.w - dp(20f) - dp(36f); // the toggle's left edge
        if (row.cosmetic instanceof Sided) {
            rightEdge = sideChipRect(row, 0)[0];
        }
        if (row.cosmetic instanceof Reactive) {
            rightEdge = reactChipRect(row)[0];
        }
        float cw = dp(BUY_CHIP_W);
        float ch = dp(24f);
        return new float[]{rightEdge - dp(10f) - cw, row.y + (row.baseH - ch) / 2f, cw, ch};
    }

    private void paintBuyChip(java.awt.Graphics2D g, float x, float y, float w, float h,
                              String price, java.awt.Font f, float hl) {
        paintChoiceChip(g, x, y, w, h, false, hl);
        Typeface.drawCentered(g, f, price == null ? "Buy" : "Buy " + price,
                x + w / 2f, y + h / 2f, Ink.TAG_TEXT, true);
    }

    private void paintCosmeticsList(java.awt.Graphics2D g) {
        float ox = list.x(), oy = list.y();
        float x = rightX - ox, y = rightY - oy;
        float w = rightW;
        float hl = hairline();

        java.awt.Font f = Typeface.medium(dp(22f), 0f);
        FontMetrics fmX = g.getFontMetrics(f);
        Typeface.draw(g, f, title(activeSlot.key), x, y + fmX.getAscent(), Ink.HEADING);
        java.awt.Font fs = Typeface.regular(dp(14f), 0f);
        Typeface.draw(g, fs, Typeface.fit(fs, "Pick one — it equips instantly.", w), x,
                y + dp(25.3f) + dp(6f) + g.getFontMetrics(fs).getAscent(), Ink.fade(Ink.SUBTITLE, 0.5f));

        paintFits(g, ox, oy, hl);
        paintBundles(g, ox, oy, hl);

        float cardY = cosmeticCardY - oy;
        float cardH = cosmeticCardH;
        Ink.card(g, x, cardY, w, cardH, dp(20f), hl);
        if (cosmeticRows.isEmpty()) {
            Typeface.draw(g, fs, "No cosmetics yet.", x + dp(20f), cardY + dp(30f), Ink.TEXT_LOW);
        }
        java.awt.Font f4 = Typeface.medium(dp(14f), 0f);
        java.awt.Font f3 = Typeface.regular(dp(12f), 0f);
        // The card clips its own rows; wheel input scrolls them explicitly.
        Shape prevClip = ListCard.clip(g, x, cardY, w, cardH, dp(20f));
        boolean first = true;
        for (CosmeticRow row : cosmeticRows) {
            float rx = row.x - ox, ry = row.y - oy;
            if (!first) ListCard.separator(g, rx, ry, row.w, hl);
            first = false;
            float hv = row.hover.value();
            ListCard.hoverWash(g, rx, ry, row.w, row.baseH, hv);

            // preview tile (the 3D avatar is blitted over it)
            float vp = row.baseH - dp(10f);
            float vyc = ry + row.baseH / 2f;
            float vx = rx + dp(14f);
            Ink.fillRound(g, vx, vyc - vp / 2f, vp, vp, dp(10), Ink.CHIP_BG);
            Ink.strokeRound(g, vx, vyc - vp / 2f, vp, vp, dp(10), hl, Ink.ICON_TILE_RING);
            float textX = vx + vp + dp(12f);

            Typeface.drawCentered(g, f4, prettify(row.cosmetic.id()), textX, vyc, Ink.HEADING, false);
            CosmeticBundle bundle = CosmeticBundle.of(row.cosmetic);
            // Hidden cosmetics never read as locked, even when not unlocked.
            boolean locked = !Entitlements.unlocked(row.cosmetic.id())
                    && !CosmeticsCatalog.isHidden(row.cosmetic.id());
            boolean loading = CosmeticsCatalog.isStub(row.cosmetic);
            float nameX = textX + Typeface.width(g, f4, prettify(row.cosmetic.id())) + dp(8f);
            // A stub that isn't out yet reads "Coming" and gets no other controls.
            if (loading && !StoreCatalog.available(row.cosmetic.id())) {
                String when = StoreCatalog.release(row.cosmetic.id());
                Typeface.drawCentered(g, f3, when == null ? COMING_NOTE : "Coming with " + when,
                        nameX, vyc, Ink.TEXT_LOW, false);
                continue;
            }
            String tag = locked ? LOCKED_NOTE : loading ? LOADING_NOTE : null;
            // The sub line combines the bundle title and the tag, either of which may be absent.
            String sub = bundle == null ? tag
                    : tag == null ? bundle.title() : bundle.title() + "  ·  " + tag;
            if (sub != null) {
                Typeface.drawCentered(g, f3, sub, nameX, vyc, Ink.TEXT_LOW, false);
            }
            // Buy is painted for any locked row. The click test also requires the store to have
            // the item.
            if (locked) {
                float[] b = buyChipRect(row);
                paintBuyChip(g, b[0] - ox, b[1] - oy, b[2], b[3],
                        StoreCatalog.priceLabel(row.cosmetic.id()), f3, hl);
            }
            if (!loading) {
                // Stubs wear no toggle: nothing equips yet.
                float tx = rx + row.w - dp(20f) - dp(36f);
                paintToggle(g, tx, vyc - dp(21f) / 2f, row.knob.value(), hl);
            }
            // Sided cosmetics get a Left|Right choice pair.
            if (row.cosmetic instanceof Sided sided) {
                String here = currentSide(sided);
                for (int side = 0; side < 2; side++) {
                    float[] b = sideChipRect(row, side);
                    // With no stored side, the cosmetic's default side decides which chip is lit.
                    // Any value other than "left" lights R.
                    boolean on = (side == 0) == "left".equals(here);
                    paintChoiceChip(g, b[0] - ox, b[1] - oy, b[2], b[3], on, hl);
                    Typeface.drawCentered(g, f3, side == 0 ? "L" : "R",
                            b[0] - ox + b[2] / 2f, b[1] - oy + b[3] / 2f,
                            on ? Ink.ON_INK : Ink.TAG_TEXT, true);
                }
            }
            // Reactive cosmetics get a React on/off chip.
            if (row.cosmetic instanceof Reactive reactive) {
                boolean on = reactiveOn(reactive);
                float[] b = reactChipRect(row);
                paintChoiceChip(g, b[0] - ox, b[1] - oy, b[2], b[3], on, hl);
                Typeface.drawCentered(g, f3, "React",
                        b[0] - ox + b[2] / 2f, b[1] - oy + b[3] / 2f,
                        on ? Ink.ON_INK : Ink.TAG_TEXT, true);
            }
            if (!row.opts.isEmpty()) {
                paintCosmeticOptions(g, row, ox, oy, hl, f3);
            }
        }
        Chrome.scrollFade(g, x, cardY, w, cardH, cosmeticScroll, cosmeticMaxScroll, Ink.SURFACE_1, 0f, s);
        Chrome.scrollbar(g, x + w - dp(4f), cardY + dp(4f), cardH - dp(8f),
                cardH - dp(8f) + cosmeticMaxScroll, cosmeticScroll, s, 0f);
        g.setClip(prevClip);
        if (status != null) {
            // The toast sits below the card, but never lower than 30 dp above the preview card's
            // bottom.
            paintStatusToast(g, x, Math.min(cardY + cardH + dp(10), y + previewCard[3] - dp(30)), w, hl);
        }
    }

    /** The option lines under an equipped data cosmetic: toggles and sliders with value readouts. */
    private void paintCosmeticOptions(java.awt.Graphics2D g, CosmeticRow row,
                                      float ox, float oy, float hl, java.awt.Font f3) {
        float x = row.x - ox;
        g.setColor(Ink.BORDER);
        g.fillRect(Math.round(x + dp(16f)), Math.round(row.y + row.baseH - oy),
                Math.round(row.w - dp(32f)), Math.round(hl));
        for (CosOpt line : row.opts) {
            float cy = line.y + line.h / 2f - oy;
            Typeface.drawCentered(g, f3, line.label, x + dp(16f), cy, Ink.TEXT_MID, false);
            double value = cosOptValue(line);
            if (line.toggle != null) {
                Motion.Tween knob = optionKnobs.get("cos:" + line.cosmeticId + ":" + line.key());
                paintToggle(g, line.toggle[0] - ox, line.toggle[1] - oy,
                        knob != null ? knob.value() : (value != 0 ? 1f : 0f), hl);
                continue;
            }
            float frac = line.channel >= 0 ? (float) value
                    : line.option.max() > line.option.min()
                    ? (float) ((value - line.option.min()) / (line.option.max() - line.option.min())) : 0f;
            frac = Math.clamp(frac, 0f, 1f);
            float tx = line.track[0] - ox, ty = line.track[1] - oy, tw = line.track[2], th = line.track[3];
            Ink.fillRound(g, tx, ty, tw, th, th / 2f, Ink.SURFACE_3);
            if (frac > 0.001f) {
                Ink.fillRound(g, tx, ty, Math.max(th, tw * frac), th, th / 2f, Ink.ON_FILL);
            }
            float kd = dp(12f);
            float kx = tx + tw * frac - kd / 2f, ky = ty + th / 2f - kd / 2f;
            g.setColor(Ink.alpha(java.awt.Color.BLACK, 0.35f));
            g.fill(new java.awt.geom.Ellipse2D.Float(kx - hl, ky - hl, kd + 2 * hl, kd + 2 * hl));
            g.setColor(Ink.ON_FILL);
            g.fill(new java.awt.geom.Ellipse2D.Float(kx, ky, kd, kd));
            // A colour channel reads out as 0–255, so 0.502 shows as 128.
            String read = line.channel >= 0 ? Integer.toString(Math.round((float) value * 255))
                    : line.option.display(value);
            Typeface.drawCentered(g, f3, read,
                    row.x + row.w - dp(20f) - ox - Typeface.width(g, f3, read), cy, Ink.TAG_TEXT, false);
        }
    }

    /** The transient status pill. */
    private void paintStatusToast(java.awt.Graphics2D g, float x, float y, float maxW, float hl) {
        java.awt.Font f = Typeface.regular(dp(12f), 0f);
        float h = dp(30f);
        // The toast is its text width plus 18 dp on each side, capped at the column width.
        float w = Math.min(maxW, Typeface.width(g, f, status) + 2 * dp(18f));
        float r = h / 2f;
        Ink.fillRound(g, x, y, w, h, r, Ink.CARD_HOVER);
        Ink.strokeRound(g, x, y, w, h, r, hl, Ink.CARD_BORDER);
        Ink.topHighlight(g, x, y, w, h, r, hl, Ink.fade(Ink.PILL_TOP, 0.37f));
        Typeface.drawCentered(g, f, status, x + w / 2f, y + h / 2f, Ink.SUBTITLE, true);
    }

    /** Label + the four fit slot chips + Save/Copy/Paste. */
    private void paintFits(java.awt.Graphics2D g, float ox, float oy, float hl) {
        java.awt.Font f = Typeface.regular(dp(12f), 0f);
        float cyRow = fitRects[0][1] - oy + fitRects[0][3] / 2f;
        Typeface.drawCentered(g, f, FITS_LABEL, rightX - ox, cyRow, Ink.TEXT_MID, false);
        for (int i = 0; i < 4; i++) {
            float[] r = fitRects[i];
            boolean filled = !OutfitPresets.isEmpty(i);
            // Empty slots get a dashed outline until Save fills them.
            if (filled) {
                paintChoiceChip(g, r[0] - ox, r[1] - oy, r[2], r[3], false, hl);
            } else {
                dashedChip(g, r[0] - ox, r[1] - oy, r[2], r[3], hl);
            }
            Typeface.drawCentered(g, f, Integer.toString(i + 1), r[0] - ox + r[2] / 2f,
                    r[1] - oy + r[3] / 2f, filled ? Ink.TAG_TEXT : Ink.TEXT_LOW, true);
        }
        paintChip(g, f, SAVE_LABEL, saveRect, fitSaveArmed, ox, oy, hl);
        paintChip(g, f, COPY_FIT_LABEL, copyFitRect, false, ox, oy, hl);
        paintChip(g, f, PASTE_FIT_LABEL, pasteFitRect, false, ox, oy, hl);
    }

    /** Label + one chip per bundle — lit when all its pieces are worn. */
    private void paintBundles(java.awt.Graphics2D g, float ox, float oy, float hl) {
        CosmeticBundle[] bundles = CosmeticBundle.values();
        if (bundles.length == 0) {
            return;
        }
        java.awt.Font f = Typeface.regular(dp(12f), 0f);
        // The label is centred on the first chip's line, even when the chips wrap.
        float cyRow = bundleRects[0][1] - oy + bundleRects[0][3] / 2f;
        Typeface.drawCentered(g, f, SETS_LABEL, rightX - ox, cyRow, Ink.TEXT_MID, false);
        Loadout worn = CosmeticsManager.ownLoadout();
        for (int i = 0; i < bundles.length; i++) {
            float[] r = bundleRects[i];
            // A set is lit only when every one of its slots is worn.
            boolean lit = bundles[i].wornIn(worn) == bundles[i].slotCount();
            paintChip(g, f, bundles[i].title(), r, lit, ox, oy, hl);
        }
    }

    /** The "Elsewhere" chips, plus the "+N more" note. */
    private void paintJumpStrip(java.awt.Graphics2D g, float ox, float oy, float hl) {
        java.awt.Font f = Typeface.regular(dp(12f), 0f);
        // This is called only when jumpChips is non-empty, as paintModulesList checks, so get(0)
        // is always present.
        float cyRow = jumpChips.get(0).y - oy + jumpChips.get(0).h / 2f;
        Typeface.drawCentered(g, f, JUMP_LABEL, modsX - ox, cyRow, Ink.TEXT_MID, false);
        for (JumpChip chip : jumpChips) {
            paintChoiceChip(g, chip.x - ox, chip.y - oy, chip.w, chip.h, false, hl);
            Typeface.drawCentered(g, f, chip.label, chip.x - ox + chip.w / 2f, chip.y - oy + chip.h / 2f, Ink.TAG_TEXT, true);
        }
        if (jumpMoreText != null) {
            Typeface.drawCentered(g, f, jumpMoreText, jumpMoreX - ox, jumpMoreY - oy + jumpChips.get(0).h / 2f, Ink.TEXT_LOW, false);
        }
    }

    /** Label + Copy/Paste profile chips — the {@link #paintFits} sibling. */
    private void paintProfile(java.awt.Graphics2D g, float ox, float oy, float hl) {
        java.awt.Font f = Typeface.regular(dp(12f), 0f);
        float cyRow = copyProfileRect[1] - oy + copyProfileRect[3] / 2f;
        Typeface.drawCentered(g, f, PROFILE_LABEL, modsX - ox, cyRow, Ink.TEXT_MID, false);
        paintChip(g, f, COPY_PROFILE_LABEL, copyProfileRect, false, ox, oy, hl);
        paintChip(g, f, PASTE_PROFILE_LABEL, pasteProfileRect, false, ox, oy, hl);
    }

    private void paintChip(java.awt.Graphics2D g, java.awt.Font f, String label, float[] r, boolean on,
                           float ox, float oy, float hl) {
        paintChoiceChip(g, r[0] - ox, r[1] - oy, r[2], r[3], on, hl);
        Typeface.drawCentered(g, f, label, r[0] - ox + r[2] / 2f, r[1] - oy + r[3] / 2f,
                on ? Ink.ON_INK : Ink.TAG_TEXT, true);
    }

    /** A dashed pill outline, for an empty fit slot. */
    private void dashedChip(java.awt.Graphics2D g, float x, float y, float w, float h, float hl) {
        java.awt.Stroke prev = g.getStroke();
        float dash = dp(3f);
        g.setColor(Ink.BORDER_STRONG);
        g.setStroke(new java.awt.BasicStroke(hl, java.awt.BasicStroke.CAP_BUTT,
                java.awt.BasicStroke.JOIN_ROUND, 10f, new float[]{dash, dash}, 0f));
        float inset = hl / 2f; // keep the whole stroke inside the chip's rect
        g.draw(new java.awt.geom.RoundRectangle2D.Float(x + inset, y + inset,
                w - hl, h - hl, h - hl, h - hl));
        g.setStroke(prev);
    }

    private void paintChoiceChip(java.awt.Graphics2D g, float x, float y, float w, float h, boolean on, float hl) {
        Chrome.choiceChip(g, x, y, w, h, on, hl);
    }

    private void paintModulesList(java.awt.Graphics2D g) {
        float ox = list.x(), oy = list.y();
        float x = modsX - ox, y = modsY - oy;
        float hl = hairline();

        java.awt.Font f = Typeface.medium(dp(22f), 0f);
        FontMetrics fmX = g.getFontMetrics(f);
        Typeface.draw(g, f, searching() ? "Results" : categoryLabel(activeCategory), x, y + fmX.getAscent(), Ink.HEADING);
        java.awt.Font fs = Typeface.regular(dp(14f), 0f);
        // Clipped to the column: a long match count would outrun it.
        Shape before = g.getClip();
        g.clip(new java.awt.geom.Rectangle2D.Float(x, y, modsW, dp(60f)));
        Typeface.draw(g, fs, Typeface.fit(fs, modsSubline(), modsW), x, y + dp(25.3f) + dp(6f) + g.getFontMetrics(fs).getAscent(),
                Ink.fade(Ink.SUBTITLE, 0.5f));
        g.setClip(before);

        // The profile row is replaced by the jump strip while searching.
        if (!searching()) {
            paintProfile(g, ox, oy, hl);
        } else if (!jumpChips.isEmpty()) {
            paintJumpStrip(g, ox, oy, hl);
        }

        // Clip the scrolling rows to the area below the header.
        Shape moduleClip = g.getClip();
        // The clip leaves 4 dp on each side for the card's edge and runs from the header's bottom
        // to the list's bottom.
        g.clip(new java.awt.geom.Rectangle2D.Float(x - dp(4f), modsClipTop - oy, modsW + dp(8f), modsH - (modsClipTop - modsY)));

        float[] cardPx = paintModuleGroup(g, ox, oy, searching() ? null : activeCategory);
        Shape cardClip = g.getClip();
        if (cardPx != null) {
            // ListCard.clip narrows the current clip, which is why the saved shapes are restored
            // below.
            ListCard.clip(g, cardPx[0], cardPx[1], cardPx[2], cardPx[3], dp(20f));
        }
        java.awt.Font f4 = Typeface.medium(dp(14f), 0f);
        java.awt.Font f3 = Typeface.regular(dp(12f), 0f);
        boolean first = true;
        for (ModuleRow row : moduleRows) {
            float rx = row.x - ox, ry = row.y - oy;
            if (!first) ListCard.separator(g, rx, ry, row.w, hl);
            first = false;
            float hv = row.hover.value();
            ListCard.hoverWash(g, rx, ry, row.w, row.baseH, hv);

            float cyRow = ry + row.baseH / 2f;
            float textRight = (row.chevron != null
                    ? row.chevron[0] - dp(10f)
                    : row.x + row.w - dp(20f) - dp(36f) - dp(14f)) - ox;
            // A server- or world-locked module reads as disabled; text is
            // clipped short of the chevron/toggle.
            boolean serverLocked = dev.dorlavio.client.features.Module.serverLocked(row.module.id());
            Shape rowClip = g.getClip();
            // Text is clipped to stop before the chevron or toggle, on top of fitting it to width.
            g.clip(new java.awt.geom.Rectangle2D.Float(rx, ry, textRight - rx, row.baseH));
            float textW = Math.max(0f, textRight - rx - dp(16f));
            Typeface.drawCentered(g, f4, Typeface.fit(f4, row.module.name(), textW), rx + dp(16f), ry + dp(16f),
                    serverLocked ? Ink.TEXT_LOW : Ink.HEADING, false);
            Typeface.drawCentered(g, f3, Typeface.fit(f3, serverLocked
                    ? (WorldLocks.blocked(row.module.id()) ? "Disabled for this world." : "Disabled by this server.")
                    : row.module.description(), textW), rx + dp(16f), ry + dp(32f),
                    serverLocked ? Ink.TEXT_LOW : Ink.TEXT_MID, false);
            g.setClip(rowClip);
            // Master toggle, right-aligned.
            paintToggle(g, rx + row.w - dp(20f) - dp(36f), cyRow - dp(21f) / 2f, row.knob.value(), hl);
            if (row.chevron != null) {
                paintChevron(g, row, ox, oy, hv);
            }
            // The panel is skipped when it is all but shut, at 0.3% of its height.
            if (row.expand > 0.003f && !row.lines.isEmpty()) {
                paintPanel(g, row, ox, oy, hl, f3);
            }
        }

        // cardClip is the clip from before ListCard.clip, so these two restores unwind the clips
        // in reverse order.
        g.setClip(cardClip);
        g.setClip(moduleClip);
        float scrollViewH = modsH - (modsClipTop - modsY);
        Chrome.scrollbar(g, x + modsW - dp(4f), modsClipTop - oy, scrollViewH, scrollViewH + modsMaxScroll, modsScroll, s, 0f);
        // Fade bands at the scroll area's edges where there's more to scroll.
        Chrome.scrollFade(g, x, modsClipTop - oy, modsW, scrollViewH, modsScroll, modsMaxScroll, Ink.BG, 0f, s);

        if (status != null) {
            paintStatusToast(g, x, modsY + modsH - oy - dp(30f), modsW, hl);
        }
    }

    /** A chevron left of the toggle, rotating to point down when open. */
    private void paintChevron(java.awt.Graphics2D g, ModuleRow row, float ox, float oy, float hv) {
        float[] c = row.chevron;
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
        try {
            g2.translate(c[0] - ox + c[2] / 2f, c[1] - oy + c[3] / 2f);
            g2.rotate(Math.toRadians(90.0 * row.expand)); // closed ›, open ⌄
            g2.setColor(Ink.lerp(Ink.TEXT_LOW, Ink.TEXT_HI, Math.max(hv, row.expand)));
            g2.setStroke(new java.awt.BasicStroke(Math.max(1f, dp(1.5f)),
                    java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
            float k = dp(3.4f);
            g2.draw(new java.awt.geom.Line2D.Float(-k * 0.5f, -k, k * 0.5f, 0f));
            g2.draw(new java.awt.geom.Line2D.Float(k * 0.5f, 0f, -k * 0.5f, k));
        } finally {
            g2.dispose();
        }
    }

    /** The open option panel: an inset hairline divider, then one line per option. */
    private void paintPanel(java.awt.Graphics2D g, ModuleRow row, float ox, float oy, float hl, java.awt.Font f3) {
        float rx = row.x - ox;
        Shape prevClip = g.getClip();
        // Clip to the row's current (eased) height.
        g.clip(new java.awt.geom.Rectangle2D.Float(rx, row.y - oy, row.w, row.h));
        g.setColor(Ink.BORDER);
        g.fillRect(Math.round(rx + dp(16f)), Math.round(row.y + row.baseH - oy),
                Math.round(row.w - dp(32f)), Math.round(hl));

        dev.dorlavio.client.features.FeaturesConfig config = dev.dorlavio.client.features.FeaturesConfig.get();
        for (OptionLine line : row.lines) {
            float cy = line.y + line.h / 2f - oy;
            Typeface.drawCentered(g, f3, line.option.label, rx + dp(16f), cy, Ink.TEXT_MID, false);
            switch (line.option.kind) {
                case BOOL -> {
                    Motion.Tween knob = optionKnobs.get(row.module.id() + ":" + line.option.key);
                    float t = knob != null ? knob.value()
                            : (Boolean.parseBoolean(config.option(row.module, line.option.key)) ? 1f : 0f);
                    paintToggle(g, line.toggle[0] - ox, line.toggle[1] - oy, t, hl);
                    if (line.matched) {
                        Ink.strokeRound(g, line.toggle[0] - ox, line.toggle[1] - oy, line.toggle[2], line.toggle[3],
                                line.toggle[3] / 2f, hl, Ink.INPUT_FOCUS);
                    }
                }
                case CHOICE -> {
                    for (Chip chip : line.chips) {
                        boolean active = chipActive(row.module, chip);
                        float cx = chip.x - ox, cy2 = chip.y - oy;
                        paintChoiceChip(g, cx, cy2, chip.w, chip.h, active, hl);
                        // A search hit is ringed; the fill means "chosen".
                        if (chip.matched) {
                            Ink.strokeRound(g, cx, cy2, chip.w, chip.h, chip.h / 2f, hl, Ink.INPUT_FOCUS);
                        }
                        Typeface.drawCentered(g, f3, chip.label, cx + chip.w / 2f, cy2 + chip.h / 2f,
                                active ? Ink.ON_INK : Ink.TAG_TEXT, true);
                    }
                }
                case SLIDER -> paintSlider(g, row, line, ox, oy, hl, f3, config);
                default -> {
                }
            }
        }
        g.setClip(prevClip);
    }

    /** A slider: muted track, fill to the live value, knob, value readout at the right edge. */
    private void paintSlider(java.awt.Graphics2D g, ModuleRow row, OptionLine line, float ox, float oy,
                             float hl, java.awt.Font f3, dev.dorlavio.client.features.FeaturesConfig config) {
        ModuleOption option = line.option;
        float value = option.parse(config.option(row.module, option.key));
        float frac = option.max > option.min
                ? (option.snap(value) - option.min) / (option.max - option.min) : 0f;

        float tx = line.track[0] - ox, ty = line.track[1] - oy, tw = line.track[2], th = line.track[3];
        float cyv = line.y + line.h / 2f - oy;

        Ink.fillRound(g, tx, ty, tw, th, th / 2f, Ink.SURFACE_3);
        if (frac > 0.001f) {
            Ink.fillRound(g, tx, ty, Math.max(th, tw * frac), th, th / 2f, Ink.ON_FILL);
        }
        float kd = dp(12f);
        float kcx = tx + tw * frac, kcy = ty + th / 2f;
        float kx = kcx - kd / 2f, ky = kcy - kd / 2f;
        g.setColor(Ink.alpha(java.awt.Color.BLACK, 0.35f));
        g.fill(new java.awt.geom.Ellipse2D.Float(kx - hl, ky - hl, kd + 2 * hl, kd + 2 * hl));
        g.setColor(Ink.ON_FILL);
        g.fill(new java.awt.geom.Ellipse2D.Float(kx, ky, kd, kd));

        String valTxt = option.display(value);
        float vx = row.x + row.w - dp(20f) - ox - Typeface.width(g, f3, valTxt);
        Typeface.drawCentered(g, f3, valTxt, vx, cyv, Ink.TAG_TEXT, false);
        if (line.matched) {
            Ink.strokeRound(g, line.trackHit[0] - ox, line.trackHit[1] - oy, line.trackHit[2], line.trackHit[3],
                    line.trackHit[3] / 2f, hl, Ink.INPUT_FOCUS);
        }
    }

    /** The MODS column's subline: the match count while searching, a usage hint otherwise. */
    private String modsSubline() {
        if (searching()) {
            int n = moduleRows.size();
            // The count is of shown module rows, not of matching options.
            String matches = n == 1 ? "1 setting matches “" + query + "”"
                    : n + " settings match “" + query + "”";
            // Mention the cosmetic/emote hits the jump strip found.
            return jumpHitCount == 0 ? matches
                    : matches + " — plus " + jumpHitCount
                      + (jumpHitCount == 1 ? " hit" : " hits") + " in cosmetics & emotes";
        }

        return activeCategory == dev.dorlavio.client.features.Module.Category.HUD
                ? "Click a row to toggle it, drag it onto the world to place it — › opens its settings."
                : "Click a row to turn it on or off — › opens its settings.";
    }

    /**
     * Paint one card behind the module rows ({@code group} null = all rows)
     * and return its rect in layer space, or paint an empty-state card and
     * return null when there are no rows.
     */
    private float[] paintModuleGroup(java.awt.Graphics2D g, float ox, float oy,
                                     dev.dorlavio.client.features.Module.Category group) {
        float hl = hairline();
        // The card's bounds are the union of the shown rows. If none match, minX stays at
        // MAX_VALUE, which marks the empty state.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = 0f, maxY = 0f;
        for (ModuleRow row : moduleRows) {
            if (group != null && row.module.category() != group) {
                continue;
            }
            minX = Math.min(minX, row.x);
            minY = Math.min(minY, row.y);
            maxX = Math.max(maxX, row.x + row.w);
            maxY = Math.max(maxY, row.y + row.h);
        }
        if (minX == Float.MAX_VALUE) {
            // The empty card is one 56 dp row plus the list's 8 dp and 12 dp padding.
            float cardH = dp(56f) + dp(8f) + dp(12f);
            float ex = modsX - ox + dp(20f);
            float ey = modsClipTop - oy;
            Ink.card(g, modsX - ox, modsClipTop - oy, modsW, cardH, dp(20f), hl);
            if (searching()) {
                Typeface.draw(g, Typeface.regular(dp(13f), 0f),
                        "No module setting matches “" + query + "”.", ex, ey + dp(28f), Ink.SUBTITLE);
                Typeface.draw(g, Typeface.regular(dp(12f), 0f),
                        jumpChips.isEmpty()
                                ? "Nothing in cosmetics or emotes matches either."
                                : "The chips above jump to what it DID find in cosmetics and emotes.",
                        ex, ey + dp(50f), Ink.TEXT_LOW);
            } else {
                Typeface.draw(g, Typeface.regular(dp(13f), 0f), "No modules here yet.", ex, ey + dp(30f), Ink.TEXT_LOW);
            }
            return null;
        }
        float gx = minX - ox;
        // The card reaches 8 dp above the first row and 12 dp below the last, matching the insets
        // layoutModules reserves.
        float gy = (minY - dp(8) - oy); // up over the card's top inset
        float gw = maxX - minX;
        float gh = (maxY - minY) + dp(8) + dp(12); // + the card's inner padding
        Ink.card(g, gx, gy, gw, gh, dp(20f), hl);
        return new float[]{gx, gy, gw, gh};
    }

    /** A chip is lit when it is the selected choice — or, for a BOOL option, when on. */
    private boolean chipActive(dev.dorlavio.client.features.Module module, Chip chip) {
        if (chip.option.kind == ModuleOption.Kind.BOOL) {
            return Boolean.parseBoolean(dev.dorlavio.client.features.FeaturesConfig.get()
                    .option(module, chip.option.key));
        }
        return chip.choiceValue.equals(dev.dorlavio.client.features.FeaturesConfig.get().option(module, chip.option.key));
    }

    // ---- Sided / reactive cosmetics ----

    /** A sided cosmetic's chosen side, falling back to its default. */
    private static String currentSide(Sided sided) {
        String chosen = CosmeticsManager.ownOption(sided.id(), "side");
        return chosen == null ? sided.defaultSide() : chosen;
    }

    /** The two side chips' rects (GUI px) — left at {@code i=0}, right at 1; one source for paint + hit-test. */
    private float[] sideChipRect(CosmeticRow row, int i) {
        float cw = dp(26f);
        float ch = dp(24f);
        float gap = dp(4f);
        // The two 26 dp chips plus a 4 dp gap end 14 dp left of the toggle.
        float x0 = row.x + row.w - dp(20f) - dp(36f) - dp(14f) - (2 * cw + gap);
        return new float[]{x0 + i * (cw + gap), row.y + (row.baseH - ch) / 2f, cw, ch};
    }

    /** The React chip's rect (GUI px) — one source for paint + hit-test. */
    private float[] reactChipRect(CosmeticRow row) {
        float cw = dp(56f);
        float ch = dp(24f);
        // Left of the toggle, and left of the side chips when the cosmetic has them.
        float x0 = row.x + row.w - dp(20f) - dp(36f) - dp(14f);
        if (row.cosmetic instanceof Sided) {
            // This steps past the two side chips, their gap and a 10 dp gap.
            x0 -= 2 * dp(26f) + dp(4f) + dp(10f); // clear the side chips + gap
        }
        return new float[]{x0 - cw, row.y + (row.baseH - ch) / 2f, cw, ch};
    }

    /** Whether a reactive cosmetic's reaction is on (default on). */
    private static boolean reactiveOn(Reactive reactive) {
        // Anything other than a stored "off", including no value at all, counts as on.
        return !"off".equals(CosmeticsManager.ownOption(reactive.id(), "reactive"));
    }

    private void paintToggle(java.awt.Graphics2D g, float x, float y, float t, float hl) {
        Chrome.toggle(g, x, y, s, t, hl);
    }

    /** Turn a snake_case id into capitalized, space-separated words: back_cape → "Back Cape". */
    private static String prettify(String id) {
        // For example, "back_cape" gives "Back Cape". Letters after the first in each word are
        // left as they are, and consecutive underscores give consecutive spaces.
        StringBuilder out = new StringBuilder(id.length());
        boolean nextUpper = true; // capitalize the first letter
        for (char ch : id.toCharArray()) {
            if (ch == '_') {
                out.append(' ');
                nextUpper = true;
            } else {
                out.append(nextUpper ? Character.toUpperCase(ch) : ch);
                nextUpper = false;
            }
        }
        return out.toString();
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Mouse positions arrive in GUI units. Layout is in framebuffer pixels, so they are scaled
        // up.
        double mx = (double) mouseX * scale, my = (double) mouseY * scale;
        updateHover(mx, my);

        // This is sampled before Motion.tick advances the tweens. If a panel was still easing, the
        // list is re-packed once more, which also covers the frame where it settles.
        boolean finishedExpand = (searching() || section == Section.MODS) && expandAnimating();
        if (Motion.tick()) { // advance all tweens
            list.invalidate();
            ctrl.invalidate();
            side.invalidate();
            search.invalidate();
            if (finishedExpand) {
                // A pending row press is dropped because the rows it points at are about to be
                // rebuilt.
                pressRow = null;
                layoutModules(); // re-pack rows while a panel eases open/shut
            }
        }
        if (editBeamStrength.value() > 0.004f) beam.invalidate();
        else if (beamLit) {
            // One last repaint once the beam has faded out.
            beamLit = false;
            beam.invalidate();
        }
        // Expire the status toast.
        if (status != null && System.currentTimeMillis() > statusUntil) {
            status = null;
            list.invalidate();
        }
        if (ghostModule != null) {
            updateGhost(mx, my);
        }
        chrome.paintIfDirty(this::paintChrome);
        side.paintIfDirty(this::paintSide);
        beam.paintIfDirty(this::paintBeam);
        list.paintIfDirty(this::paintList);
        search.paintIfDirty(this::paintSearch);
        ctrl.paintIfDirty(g2 -> paintCtrl(g2));

        // Composite back-to-front; entity previews go between the layers.
        chrome.blit(g, scale);
        extractFace(g);
        // Every 3D preview needs a live player to take a render state from.
        boolean blasting = minecraft != null && minecraft.player != null;
        float pt = EntityBlit.partialTick();
        if ((cosmeticsView() || emotesView()) && blasting) {
            extractSpinnablePlayer(g, pt);
        }
        side.blit(g, scale);
        beam.blit(g, scale);
        list.blit(g, scale);
        search.blit(g, scale);
        if (cosmeticsView() && blasting) {
            int ri = 0;
            for (CosmeticRow row : cosmeticRows) {
                extractRowPreview(g, row, ri++, pt);
            }
        }
        if (emotesView() && blasting) {
            for (EmoteRow row : emoteRows) {
                extractEmoteRowPreview(g, row, pt);
            }
        }
        ctrl.blit(g, scale);
        if (ghostModule != null) {
            ghost.paintIfDirty(this::paintGhost);
            ghost.blit(g, scale);
        }
    }

    /** Blit the player's face (skin face + hat layer) from the skin texture. */
    private void extractFace(net.minecraft.client.gui.GuiGraphicsExtractor g) {
        if (faceGS <= 0 || minecraft == null || minecraft.player == null) return;
        var tex = minecraft.player.getSkin().body().texturePath();
        int gs = faceGS;
        // The first blit takes the 8×8 face at (8, 8) of the 64×64 skin. The second takes the hat
        // layer at (40, 8), drawn over it.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, faceGX, faceGY, 8f, 8f, gs, gs, 8, 8, 64, 64);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, faceGX, faceGY, 40f, 8f, gs, gs, 8, 8, 64, 64);
    }

    /** Blur the world behind the menu, with a transparent background. */
    @Override
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX,
                                  int mouseY, float partialTick) {
        graphics.blurBeforeThisStratum();
        extractTransparentBackground(graphics);
    }

    /**
     * Lift a HUD module from its row and float it under the cursor, at the
     * size it will have when dropped.
     */
    private void beginGhost(HudModule ft) {
        dev.dorlavio.client.features.FeaturesConfig.WidgetPlacement placement = dev.dorlavio.client.features.FeaturesConfig.get().placement(ft);
        // The ghost uses the HUD's scale and the widget's saved placement scale, so it shows at its
        // dropped size.
        ghostS = hudS() * placement.scale;
        float w = dp(120f);
        float h = dp(36f);
        // If the widget can't measure itself here, the placeholder 120×36 dp is kept, with a floor
        // of 24×16 dp.
        try {
            w = ft.widthDp(minecraft) * ghostS;
            h = ft.heightDp(minecraft) * ghostS;
        } catch (Exception e) {
            // keep the placeholder size
        }
        ghostW = Math.max(dp(24f), w);
        ghostH = Math.max(dp(16f), h);
        ghostModule = ft;
        ghostHintText = null; // force the first updateGhost to measure the hint
        ghostHintW = dp(160f);
    }

    private void updateGhost(double mx, double my) {
        ghostX = (float) mx - ghostW / 2f;
        ghostY = (float) my - ghostH / 2f;
        // A drop is valid anywhere outside the menu window.
        dropValid = !hit(mx, my, winX, winY, winW, winH);
        // The anchor is chosen from the ghost's centre, clamped on screen, as a fraction of the
        // framebuffer. For example, a centre at (1800, 100) on 1920×1080 gives about (0.94, 0.09).
        float cx = Math.clamp(ghostX, 0f, Math.max(0f, fbW - ghostW));
        float cy = Math.clamp(ghostY, 0f, Math.max(0f, fbH - ghostH));
        dropAnchor = dev.dorlavio.client.features.HudAnchor.nearest((cx + ghostW / 2f) / fbW, (cy + ghostH / 2f) / fbH);
        // Re-measure the hint only when its text changes.
        String hintText = dropValid
                ? "drop to place · " + dropAnchor.key
                : "drop outside the menu to place it";
        if (!hintText.equals(ghostHintText)) {
            ghostHintText = hintText;
            ghostHintW = measure(Typeface.regular(dp(12f), 0f), hintText) + 2 * dp(16f);
        }
        // The ghost layer covers the widget plus the hint below it.
        float pad = dp(6f), gap = dp(8f), hintH = dp(26f);
        // The layer is as wide as the wider of the padded widget and the hint.
        float gw = Math.max(ghostW + 2 * pad, ghostHintW);
        float gx = ghostX + ghostW / 2f - gw / 2f;
        float gh = pad + ghostH + gap + hintH + pad;
        ghost.place((int) gx, (int) (ghostY - pad), (int) Math.ceil(gw), (int) Math.ceil(gh), scale);
        ghost.invalidate();
    }

    /**
     * Paint the ghost: the widget itself (or a labelled plate if it fails to
     * paint), a frame, and the drop hint below it.
     */
    private void paintGhost(java.awt.Graphics2D g) {
        if (ghostModule == null) return;
        float ox = ghost.x(), oy = ghost.y();
        float gx = ghostX - ox, gy = ghostY - oy;
        float hl = hairline();

        boolean drew = false;
        java.awt.Graphics2D wg = (java.awt.Graphics2D) g.create();
        try {
            wg.translate(gx, gy);
            wg.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.9F));
            // The widget paints itself at 90% opacity. Any exception falls back to a name plate.
            ghostModule.paint(wg, minecraft, ghostW, ghostH, ghostS);
            drew = true;
        } catch (Exception ignored) {
            // fall back to a labelled plate below
        } finally {
            wg.dispose();
        }
        if (!drew) {
            Ink.plate(g, gx, gy, ghostW, ghostH, dp(10f), hl, false);
            Typeface.drawCentered(g, Typeface.medium(dp(12f), 0f), ghostModule.name(),
                    gx + ghostW / 2f, gy + ghostH / 2f, Ink.TIP_TEXT, true);
        }

        // Frame, 2px outside the widget.
        int fx = Math.round(gx - 2), fy = Math.round(gy - 2);
        int fw = Math.round(ghostW + 4), fh = Math.round(ghostH + 4);
        int r = Math.round(dp(10f));
        g.setStroke(new java.awt.BasicStroke(hl + 2f));
        g.setColor(Ink.alpha(java.awt.Color.BLACK, 0.45f));
        g.drawRoundRect(fx, fy, fw, fh, r, r);
        g.setStroke(new java.awt.BasicStroke(hl));
        g.setColor(Ink.alpha(java.awt.Color.WHITE, dropValid ? 0.9f : 0.3f));
        g.drawRoundRect(fx, fy, fw, fh, r, r);

        // The hint chip sits under the widget.
        float hintH = dp(26f);
        float hx = gx + ghostW / 2f - ghostHintW / 2f;
        float hy = gy + ghostH + dp(8f);
        Ink.plate(g, hx, hy, ghostHintW, hintH, hintH / 2f, hl);
        Typeface.drawCentered(g, Typeface.regular(dp(12f), 0f), ghostHintText,
                hx + ghostHintW / 2f, hy + hintH / 2f,
                dropValid ? Ink.TIP_TEXT : Ink.TEXT_LOW, true);
    }

    /** Commit the drop: anchor the widget where it landed and enable the module. */
    private void dropGhost() {
        dev.dorlavio.client.features.HudModule ft = ghostModule;
        dev.dorlavio.client.features.HudAnchor anchor = dropAnchor;
        // The values are copied before the ghost state is cleared, so a drop inside the window
        // just cancels.
        boolean onEditor = dropValid;
        float gw = ghostW, gh = ghostH;
        // The drop position is clamped so the whole widget stays on screen. Offsets are then
        // computed relative to the chosen anchor.
        float fx = Math.clamp(ghostX, 0f, Math.max(0f, fbW - gw));
        float fy = Math.clamp(ghostY, 0f, Math.max(0f, fbH - gh));
        ghostModule = null;
        dropAnchor = null;
        dropValid = false;
        if (ft == null || anchor == null || !onEditor) return;

        dev.dorlavio.client.features.FeaturesConfig config = dev.dorlavio.client.features.FeaturesConfig.get();
        float scale = config.placement(ft).scale;
        config.setPlacement(ft.id(), anchor,
                anchor.offsetDpX(fbW, gw, fx, hudS()), anchor.offsetDpY(fbH, gh, fy, hudS()), scale);
        // A drop enables the module only if it was off.
        if (!config.enabled(ft.id())) {
            FeaturesManager.setEnabled(ft, true);
        }
        for (ModuleRow row : moduleRows) {
            if (row.module == ft) row.knob.to(1f, 0.20f);
        }
        status(ft.name() + " placed " + anchor.label() + " — Edit HUD layout to fine-tune");
        armEditBeam();
        list.invalidate();
    }

    /** The HUD's scale, which DorlavioHud resolves placements with (not the menu's {@code s}). */
    private float hudS() {
        return dev.dorlavio.client.ui.slate.UiScale.hud(minecraft.getWindow());
    }

    /** Width of {@code text} in {@code font}, measured on a scratch Graphics. */
    private float measure(java.awt.Font font, String text) {
        BufferedImage m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D mg = m.createGraphics();
        Ink.quality(mg);
        float w = Typeface.width(mg, font, text);
        mg.dispose();
        return w;
    }

    private void updateHover(double mx, double my) {
        for (SideItem item : sideItems) {
            item.hover.to(hit(mx, my, item.x, item.y, item.w, item.h) ? 1f : 0f, 0.20f);
        }
        for (CosmeticRow row : cosmeticRows) {
            // Rows scrolled out of the card aren't hoverable.
            row.hover.ease(cosmeticsView()
                    && hit(mx, my, row.x, row.y, row.w, row.baseH)
                    && my >= cosmeticCardY && my < cosmeticCardY + cosmeticCardH ? 1f : 0f, 0.15f);
        }
        for (ModuleRow row : moduleRows) {
            // Only while the module list is showing, and not during a widget drag.
            row.hover.ease(!searching() && section != Section.MODS || ghostModule != null
                    || !hit(mx, my, row.x, row.y, row.w, row.baseH) ? 0f : 1f, 0.15f);
        }
        for (EmoteRow row : emoteRows) {
            boolean over = emotesView()
                    && hit(mx, my, row.x, row.y, row.w, row.h)
                    && my >= emoteCardY && my < emoteCardY + emoteCardH;
            row.hover.ease(over ? 1f : 0f, 0.15f);
            if (over && stageEmote != row.emote) {
                stageEmote = row.emote;
                registerStage();
            }
        }
        editHover.ease(hit(mx, my, editRect[0], editRect[1], editRect[2], editRect[3]) ? 1f : 0f, 0.15f);
        closeHover.ease(hit(mx, my, closeRect[0], closeRect[1], closeRect[2], closeRect[3]) ? 1f : 0f, 0.15f);
        searchField.hoverClear(searching(), SearchField.overClear(mx, my, searchRect, s));
    }

    // ---- 3D player previews (standard entity renderer + EntityBlit). ----

    /**
     * The large preview: the player's own render state, turned by the drag
     * yaw. On the Emotes tab it plays the stage emote.
     */
    private void extractSpinnablePlayer(net.minecraft.client.gui.GuiGraphicsExtractor g, float deltaTicks) {
        net.minecraft.client.renderer.entity.EntityRenderDispatcher dispatcher =
                minecraft.getEntityRenderDispatcher();
        net.minecraft.client.renderer.entity.state.EntityRenderState state = dispatcher.getRenderer(minecraft.player).createRenderState(minecraft.player, deltaTicks);
        if (section == Section.EMOTES && stageEmote != null
                && state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState a) {
            // The stage body takes the stage id only on the Emotes tab. On the Cosmetics tab it
            // keeps the player's own id.
            a.id = STAGE_SENTINEL;
        }
        org.joml.Quaternionf pose = new org.joml.Quaternionf().rotateZ((float) Math.PI);
        org.joml.Quaternionf camera = new org.joml.Quaternionf()
                .rotateX(0.17453292f); // 10° look-down
        pose.mul(camera);

        if (state instanceof net.minecraft.client.renderer.entity.state.LivingEntityRenderState ls) {
            ls.bodyRot = 180f + dragYaw;
            ls.yRot = 0f;
            ls.xRot = 0f;
            // The bounding box is divided by the entity's scale and the scale is then set to 1, so
            // a scaled player frames like an unscaled one.
            ls.boundingBoxWidth /= ls.scale;
            ls.boundingBoxHeight /= ls.scale;
            ls.scale = 1f;
            normalizeStance(ls);
        }

        // Centre on the body's mid-height.
        org.joml.Vector3f translate = new org.joml.Vector3f(0f,
                state.boundingBoxHeight / 2f + 0.0625f, 0f);
        int x0 = (int) (previewPx[0] / scale), y0 = (int) (previewPx[1] / scale);
        int x1 = (int) (previewPx[2] / scale), y1 = (int) (previewPx[3] / scale);
        // The model is drawn at 38% of the viewport height.
        float modelSize = (y1 - y0) * 0.38f;

        EntityBlit.entity(g, state, modelSize, translate, pose, camera, x0, y0, x1, y1);
    }

    /** Shared preview stance: standing, not swimming, crouching or gliding, no name tag. */
    static void normalizeStance(net.minecraft.client.renderer.entity.state.LivingEntityRenderState ls) {
        if (ls instanceof net.minecraft.client.renderer.entity.state.HumanoidRenderState hr) {
            hr.swimAmount = 0f;
            hr.isCrouching = false;
            hr.isVisuallySwimming = false;
            hr.isFallFlying = false;
        }
        ls.pose = net.minecraft.world.entity.Pose.STANDING;
        ls.nameTag = null;
        ls.scoreText = null;
    }

    /** Per-slot row preview framing: {@code [size factor, focus height (0 = auto), base yaw°]}. */
    private static float[] focusFor(CosmeticSlot slot) {
        return switch (slot) {
            case HEAD -> new float[]{0.72f, 1.42f, 25f};
            case BACK -> new float[]{0.30f, 0.00f, 180f};
            case WAIST -> new float[]{0.52f, 1.02f, 25f};
            case FEET -> new float[]{0.62f, 0.28f, 25f};
            case COMPANION -> new float[]{0.55f, 1.42f, -45f};
        };
    }

    /** One wardrobe row's avatar, framed on its slot and turning on the shared turntable. */
    private void extractRowPreview(net.minecraft.client.gui.GuiGraphicsExtractor g,
                                   CosmeticRow row, int index, float deltaTicks) {
        // A row is drawn only if it sits wholly inside the card, within 2 dp. A partly scrolled
        // row shows no avatar.
        if (row.y < cosmeticCardY - dp(2) || row.y + row.h > cosmeticCardY + cosmeticCardH + dp(2)) {
            return; // scrolled out of the viewport
        }
        net.minecraft.client.renderer.entity.EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        net.minecraft.client.renderer.entity.state.EntityRenderState state =
                dispatcher.getRenderer(minecraft.player).createRenderState(minecraft.player, deltaTicks);
        if (state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState a) {
            a.id = row.sentinelId;
        }

        float[] focus = focusFor(row.cosmetic.slot());
        // Rows are offset by 40° each, so neighbouring avatars face different ways on the shared
        // turntable. deltaTicks smooths the spin between ticks.
        float yaw = focus[2] + rowSpin + deltaTicks * ROW_SPIN_RATE + index * 40f;
        org.joml.Quaternionf pose = new org.joml.Quaternionf().rotateZ((float) Math.PI);
        // This is an 8° look-down, against 10° for the large preview.
        org.joml.Quaternionf camera = new org.joml.Quaternionf().rotateX(0.13962634f);
        pose.mul(camera);

        if (state instanceof net.minecraft.client.renderer.entity.state.LivingEntityRenderState ls) {
            ls.bodyRot = 180f + yaw;
            ls.yRot = 0f;
            ls.xRot = 0f;
            ls.boundingBoxWidth /= ls.scale;
            ls.boundingBoxHeight /= ls.scale;
            ls.scale = 1f;
            normalizeStance(ls);
        }

        float vp = row.baseH - dp(10f);
        int x0 = (int) ((row.x + dp(14f)) / scale), y0 = (int) ((row.y + dp(5f)) / scale);
        int x1 = (int) ((row.x + dp(14f) + vp) / scale), y1 = (int) ((row.y + dp(5f) + vp) / scale);
        float itemScale = (y1 - y0) * focus[0];
        // A focus height of 0 falls back to the body's mid-height, as for the back slot.
        float heightOffset = focus[1] > 0f ? focus[1] : state.boundingBoxHeight / 2f + 0.0625f;
        EntityBlit.entity(g, state, itemScale, new org.joml.Vector3f(0f, heightOffset, 0f), pose, camera, x0, y0, x1, y1);
    }

    /** One emote row's own avatar demos its own emote (registered in layoutEmotes). */
    private void extractEmoteRowPreview(net.minecraft.client.gui.GuiGraphicsExtractor g, EmoteRow row, float deltaTicks) {
        if (row.y < emoteCardY - dp(2) || row.y + row.h > emoteCardY + emoteCardH + dp(2)) {
            return; // scrolled out of the viewport
        }
        net.minecraft.client.renderer.entity.EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        net.minecraft.client.renderer.entity.state.EntityRenderState state =
                dispatcher.getRenderer(minecraft.player).createRenderState(minecraft.player, deltaTicks);
        if (state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState a) {
            a.id = row.sentinelId;
        }

        org.joml.Quaternionf pose = new org.joml.Quaternionf().rotateZ((float) Math.PI);
        // This is a 6° look-down. The yaw below is fixed.
        org.joml.Quaternionf camera = new org.joml.Quaternionf().rotateX(0.10471976f);
        pose.mul(camera);

        // Constant facing: no rotation in the list.
        if (state instanceof net.minecraft.client.renderer.entity.state.LivingEntityRenderState ls) {
            ls.bodyRot = 197f;
            ls.yRot = 0f;
            ls.xRot = 0f;
            ls.boundingBoxWidth /= ls.scale;
            ls.boundingBoxHeight /= ls.scale;
            ls.scale = 1f;
            normalizeStance(ls);
        }

        float vp = row.h - dp(10f);
        int x0 = (int) ((row.x + dp(14f)) / scale), y0 = (int) ((row.y + dp(5f)) / scale);
        int x1 = (int) ((row.x + dp(14f) + vp) / scale), y1 = (int) ((row.y + dp(5f) + vp) / scale);
        float itemScale = (y1 - y0) * 0.4f;
        EntityBlit.entity(g, state, itemScale, new org.joml.Vector3f(0f, state.boundingBoxHeight / 2f + 0.0625f, 0f), pose, camera, x0, y0, x1, y1);
    }

    @Override
    public void tick() {
        super.tick();
        if (searchField.tick() && search != null) {
            search.invalidate();
        }
        rowSpin += ROW_SPIN_RATE; // the row avatars' constant turntable
        // Idle time counts ticks since the last drag. After 40 ticks the body turns 1.1° per tick.
        if (!draggingPreview && ++idleTicks > 40) {
            dragYaw += 1.1f; // auto-rotate after ~2s idle
        }
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent click, boolean dbl) {
        double mx = click.x() * scale, my = click.y() * scale;
        // Hit tests run in visual priority order: close, edit, search clear, search box, sidebar,
        // then the open tab.
        if (hit(mx, my, closeRect[0], closeRect[1], closeRect[2], closeRect[3])) {
            onClose();
            return true;
        }
        if (hit(mx, my, editRect[0], editRect[1], editRect[2], editRect[3])) {
            disarmEditBeam();
            // The beam is dimmed before leaving for the editor, so it isn't still lit on return.
            minecraft.setScreenAndShow(new HudEditorScreen(this));
            return true;
        }
        // The clear × wins over the rest of the box.
        if (searching() && SearchField.overClear(mx, my, searchRect, s)) {
            clearQuery();
            return true;
        }
        if (hit(mx, my, searchRect[0], searchRect[1], searchRect[2], searchRect[3])) {
            // A click in the search box is taken so it doesn't fall through to the list beneath.
            return true;
        }
        for (SideItem item : sideItems) {
            if (hit(mx, my, item.x, item.y, item.w, item.h)) {
                selectSideItem(item);
                return true;
            }
        }
        if (cosmeticsView()) {
            return cosmeticsClick(mx, my) || super.mouseClicked(click, dbl);
        }
        if (emotesView()) {
            return emotesClick(mx, my) || super.mouseClicked(click, dbl);
        }
        return modsClick(mx, my) || super.mouseClicked(click, dbl);
    }

    /** Emote rows: Buy opens the store (locked), Wheel toggles wheel membership, a row click plays; else drag rotates the stage. */
    private boolean emotesClick(double mx, double my) {
        for (EmoteRow row : emoteRows) {
            // Rows are in top-to-bottom order. A click outside the card's vertical span ends the
            // scan, so rows scrolled out of view can't be hit.
            if (my < emoteCardY || my >= emoteCardY + emoteCardH) break;
            // Unavailable rows only explain themselves.
            if (!EmoteCatalog.available(row.emote.id())) {
                if (hit(mx, my, row.x, row.y, row.w, row.h)) {
                    String when = EmoteCatalog.release(row.emote.id());
                    status(when == null ? "Not out yet" : "Coming with " + when);
                    return true;
                }
                continue;
            }
            if (!Entitlements.unlocked(row.emote.id())) {
                float[] b = buyChipRect(row);
                if (hit(mx, my, b[0], b[1], b[2], b[3])) {
                    StoreCatalog.openStore(row.emote.id());
                    return true;
                }
            } else {
                // The Wheel chip sits inside the row, so it is checked first.
                float[] c = wheelChipRect(row);
                if (hit(mx, my, c[0], c[1], c[2], c[3])) {
                    EmoteEngine.toggleWheel(row.emote);
                    list.invalidate();
                    return true;
                }
            }
            // The rest of an unlocked row plays the emote and closes the menu.
            if (hit(mx, my, row.x, row.y, row.w, row.h)) {
                if (!Entitlements.unlocked(row.emote.id())) {
                    status("Locked — buy it to play it");
                    return true;
                }
                // Play it and return to the world.
                EmoteEngine.play(row.emote);
                onClose();
                return true;
            }
        }
        if (hit(mx, my, previewCard[0], previewCard[1], previewCard[2], previewCard[3])) {
            draggingPreview = true;
            idleTicks = 0;
            return true;
        }
        return false;
    }

    /** Hit-test the wardrobe rows and their chips, and the rotate-the-model drag. */
    private boolean cosmeticsClick(double mx, double my) {
        if (fitsClick(mx, my)) {
            return true;
        }
        for (CosmeticRow row : cosmeticRows) {
            // A click outside the card's band skips every row, chips included, and goes to the
            // preview-card test.
            if (my < cosmeticCardY || my >= cosmeticCardY + cosmeticCardH) {
                break; // outside the scrolled card, nothing is hittable
            }
            // Option lines sit below the row's base height, so testing them first doesn't steal
            // row clicks.
            if (cosmeticOptionsClick(row, mx, my)) {
                return true;
            }
            // Chips take their clicks before the whole-row equip click.
            if (row.cosmetic instanceof Sided sided) {
                for (int side = 0; side < 2; side++) {
                    float[] b = sideChipRect(row, side);
                    if (hit(mx, my, b[0], b[1], b[2], b[3])) {
                        CosmeticsManager.setOwnOption(sided.id(), "side", side == 0 ? "left" : "right");
                        list.invalidate();
                        return true;
                    }
                }
            }
            if (row.cosmetic instanceof Reactive reactive) {
                float[] b = reactChipRect(row);
                if (hit(mx, my, b[0], b[1], b[2], b[3])) {
                    CosmeticsManager.setOwnOption(reactive.id(), "reactive",
                            reactiveOn(reactive) ? "off" : "on");
                    list.invalidate();
                    return true;
                }
            }
            // Buy only responds when the item is on sale, even though the chip is painted for any
            // locked row.
            if (!Entitlements.unlocked(row.cosmetic.id())
                    && !CosmeticsCatalog.isHidden(row.cosmetic.id())
                    && StoreCatalog.available(row.cosmetic.id())) {
                float[] b = buyChipRect(row);
                if (hit(mx, my, b[0], b[1], b[2], b[3])) {
                    StoreCatalog.openStore(row.cosmetic.id());
                    return true;
                }
            }
            // A stub can't be worn yet: a click explains why, or starts fetching its pack.
            if (CosmeticsCatalog.isStub(row.cosmetic)) {
                if (hit(mx, my, row.x, row.y, row.w, row.baseH)) {
                    String id = row.cosmetic.id();
                    if (!StoreCatalog.available(id)) {
                        String when = StoreCatalog.release(id);
                        status(when == null ? "Not out yet" : "Coming with " + when);
                    } else if (!Entitlements.unlocked(id)) {
                        status("Locked — buy it to wear it");
                    } else {
                        PackData.ensure(PackData.packOf(id));
                        status("Fetching the pack…");
                    }
                    return true;
                }
                continue;
            }
            if (hit(mx, my, row.x, row.y, row.w, row.baseH)) {
                boolean on = !isEquipped(row.cosmetic);
                // Equipping replaces whatever the slot held. Clicking the equipped row clears the
                // slot.
                CosmeticsManager.setEquipped(row.cosmetic.slot(), on ? row.cosmetic.id() : null);
                // Unowned cosmetics are a local try-on.
                if (on && !Entitlements.unlocked(row.cosmetic.id())) {
                    status("Try-on — only you see it until you own it");
                }
                // Every row's knob is synced, because equipping one piece can unequip another in
                // the same slot.
                syncEquipToggles();
                list.invalidate();
                return true;
            }
        }
        // Drag on the preview card rotates the model.
        if (hit(mx, my, previewCard[0], previewCard[1], previewCard[2], previewCard[3])) {
            draggingPreview = true;
            idleTicks = 0;
            return true;
        }
        return false;
    }

    /** Clicks on one row's options: a toggle flips, a slider track starts a drag. */
    private boolean cosmeticOptionsClick(CosmeticRow row, double mx, double my) {
        for (CosOpt line : row.opts) {
            if (line.toggle != null) {
                if (hit(mx, my, line.toggle[0] - dp(6f), line.toggle[1] - dp(4f),
                        line.toggle[2] + dp(12f), line.toggle[3] + dp(8f))) {
                    boolean on = cosOptValue(line) == 0; // off → turn on
                    cosOptSet(line, on ? 1 : 0);
                    Motion.Tween knob = optionKnobs.get("cos:" + line.cosmeticId + ":" + line.key());
                    if (knob != null) knob.to(on ? 1f : 0f, 0.20f);
                    return true;
                }
                continue;
            }
            if (hit(mx, my, line.trackHit[0], line.trackHit[1], line.trackHit[2], line.trackHit[3])) {
                cosSlider = line;
                applyCosSlider(mx);
                return true;
            }
        }
        return false;
    }

    /** Map a cursor x across the dragged slider's track (past the ends saturates). */
    private void applyCosSlider(double mx) {
        CosOpt line = cosSlider;
        float f = (float) Math.clamp((mx - line.track[0]) / Math.max(1f, line.track[2]), 0, 1);
        cosOptSet(line, line.channel >= 0 ? f
                : line.option.min() + f * (line.option.max() - line.option.min()));
    }

    /** Hit-test the Fits and Sets rows; true if one of them consumed the click. */
    private boolean fitsClick(double mx, double my) {
        if (hit(mx, my, copyFitRect[0], copyFitRect[1], copyFitRect[2], copyFitRect[3])) {
            Loadout worn = CosmeticsManager.ownLoadout();
            if (worn.isEmpty()) {
                status("Nothing equipped — there's no fit to copy yet");
            } else {
                minecraft.keyboardHandler.setClipboard(FitShare.export());
                status("Fit code copied — send it to a friend");
            }
            list.invalidate();
            return true;
        }
        if (hit(mx, my, pasteFitRect[0], pasteFitRect[1], pasteFitRect[2], pasteFitRect[3])) {
            // A negative result is an error code, 0 means an empty fit and a positive result is
            // the count of pieces worn.
            int result = FitShare.apply(minecraft.keyboardHandler.getClipboard());
            status(switch (result) {
                case -1 -> "Clipboard has no Dorlavio fit code";
                case -2 -> "That fit wears pieces this build doesn't have";
                case 0 -> "Fit on — that one wears nothing";
                default -> "Fit on (" + result + (result == 1 ? " piece)" : " pieces)");
            });
            syncEquipToggles();
            list.invalidate();
            return true;
        }
        if (hit(mx, my, saveRect[0], saveRect[1], saveRect[2], saveRect[3])) {
            // Save toggles the armed state. Disarming clears the prompt, because status(null)
            // blanks the toast.
            fitSaveArmed = !fitSaveArmed;
            status(fitSaveArmed ? "Pick a slot to save this fit into" : null);
            list.invalidate();
            return true;
        }
        CosmeticBundle[] bundles = CosmeticBundle.values();
        for (int i = 0; i < bundles.length; i++) {
            float[] r = bundleRects[i];
            if (hit(mx, my, r[0], r[1], r[2], r[3])) {
                int placed = bundles[i].wear();
                syncEquipToggles();
                status(bundles[i].title() + " set on (" + placed + (placed == 1 ? " piece)" : " pieces)"));
                list.invalidate();
                return true;
            }
        }
        for (int i = 0; i < 4; i++) {
            float[] r = fitRects[i];
            if (hit(mx, my, r[0], r[1], r[2], r[3])) {
                if (fitSaveArmed) {
                    Loadout worn = CosmeticsManager.ownLoadout();
                    // Saving an empty loadout stores an empty fit, which then reads as cleared.
                    OutfitPresets.save(i, worn);
                    fitSaveArmed = false;
                    status(worn.isEmpty() ? "Fit " + (i + 1) + " cleared"
                            : "Saved as fit " + (i + 1));
                } else if (OutfitPresets.isEmpty(i)) {
                    status("Fit " + (i + 1) + " is empty — hit Save, then pick it");
                } else {
                    int placed = OutfitPresets.apply(i);
                    syncEquipToggles();
                    status("Fit " + (i + 1) + " on (" + placed
                            + (placed == 1 ? " piece)" : " pieces)"));
                }
                list.invalidate();
                return true;
            }
        }
        return false;
    }

    /** Hit-test the profile share row; true if one of its chips consumed the click. */
    private boolean profileClick(double mx, double my) {
        if (searching()) {
            return false; // the row is not drawn while searching
        }
        if (hit(mx, my, copyProfileRect[0], copyProfileRect[1], copyProfileRect[2], copyProfileRect[3])) {
            minecraft.keyboardHandler.setClipboard(ProfileShare.export());
            status("Profile copied — HUD, modules, video and fit in one code");
            list.invalidate();
            return true;
        }
        if (hit(mx, my, pasteProfileRect[0], pasteProfileRect[1], pasteProfileRect[2], pasteProfileRect[3])) {
            ProfileShare.Result result = ProfileShare.apply(minecraft.keyboardHandler.getClipboard());
            if (result.changedAnything()) {
                // Leave the replaced profile on the clipboard, so pasting again undoes.
                minecraft.keyboardHandler.setClipboard(result.previous());
                status(result.summary() + " — paste again to undo");
            } else {
                status(result.summary());
            }
            // Imported settings may change the rows; re-lay them out.
            pressRow = null;
            // Rows can change after the import, so any pending press is dropped before the
            // rebuild.
            layoutModules();
            list.invalidate();
            return true;
        }
        return false;
    }

    private void status(String text) {
        status = text;
        // The toast shows for 3.5 s. The tick clears it once the time passes.
        statusUntil = System.currentTimeMillis() + 3500L;
    }

    /**
     * Ease every row's equip toggle to the live equipped state. The rows are laid out again, since
     * option lines show under equipped pieces only; each keeps its knob and hover where they were.
     */
    private void syncEquipToggles() {
        java.util.Map<Cosmetic, CosmeticRow> old = new java.util.HashMap<>();
        for (CosmeticRow row : cosmeticRows) {
            old.put(row.cosmetic, row);
        }
        layoutCosmetics();
        for (CosmeticRow row : cosmeticRows) {
            CosmeticRow was = old.get(row.cosmetic);
            if (was != null) {
                row.knob.snap(was.knob.value());
                row.hover.snap(was.hover.value());
            }
            row.knob.to(isEquipped(row.cosmetic) ? 1f : 0f, 0.20f);
        }
    }

    /** Modules list clicks: profile row, jump chips, then per row the chevron, the options, and the row itself. */
    private boolean modsClick(double mx, double my) {
        if (profileClick(mx, my)) {
            return true;
        }
        if (searching()) {
            for (JumpChip chip : jumpChips) {
                if (hit(mx, my, chip.x, chip.y, chip.w, chip.h)) {
                    jumpTo(chip);
                    return true;
                }
            }
        }
        // Rows scrolled up under the header or down past the list's bottom aren't clickable.
        if (my < modsClipTop || my >= modsY + modsH) {
            return false;
        }
        for (ModuleRow row : moduleRows) {
            if (row.chevron != null && hit(mx, my, row.chevron[0], row.chevron[1], row.chevron[2], row.chevron[3])) {
                toggleExpand(row.module);
                return true;
            }
            if (optionsClick(row, mx, my)) {
                return true;
            }
            // A click anywhere on the row toggles it.
            if (hit(mx, my, row.x, row.y, row.w, row.baseH)) {
                // Server-locked rows neither toggle nor drag.
                if (dev.dorlavio.client.features.Module.serverLocked(row.module.id())) {
                    return true;
                }
                // Defer the toggle to release: a press that becomes a drag places
                // the widget instead.
                pressRow = row;
                pressX = (float) mx;
                pressY = (float) my;
                return true;
            }
            // The open option panel swallows clicks over it.
            if (hit(mx, my, row.x, row.y, row.w, row.h)) {
                return true;
            }
        }
        return false;
    }

    /** Toggle the module's pinned-open state and re-pack the list. */
    private void toggleExpand(dev.dorlavio.client.features.Module module) {
        // The first toggle stores TRUE. Each later one flips the stored value.
        expandedIds.merge(module.id(), Boolean.TRUE, (a, b) -> !a);
        pressRow = null;
        layoutModules();
        list.invalidate();
    }

    /** Interact with the row's options: flip a toggle, pick a chip, or grab a slider (sets {@link #sliderModule}). */
    private boolean optionsClick(ModuleRow row, double mx, double my) {
        // Options respond only once the panel is 99.7% open.
        if (row.expand < 0.997f) return false; // only fully-open panels are interactive
        dev.dorlavio.client.features.FeaturesConfig config = dev.dorlavio.client.features.FeaturesConfig.get();
        for (OptionLine line : row.lines) {
            // Lines whose bottom edge is past the row's current bottom are not yet revealed, and
            // the lines after them aren't either.
            if (line.y + line.h > row.y + row.h + dp(1f)) break; // not yet in view
            switch (line.option.kind) {
                case BOOL -> {
                    if (hit(mx, my, line.toggle[0] - dp(6f), line.toggle[1] - dp(4f),
                            line.toggle[2] + dp(12f), line.toggle[3] + dp(8f))) {
                        boolean on = !Boolean.parseBoolean(config.option(row.module, line.option.key));
                        config.setOption(row.module.id(), line.option.key, Boolean.toString(on));
                        Motion.Tween knob = optionKnobs.get(row.module.id() + ":" + line.option.key);
                        if (knob != null) {
                            knob.to(on ? 1f : 0f, 0.20f);
                        }
                        list.invalidate();
                        return true;
                    }
                }
                case CHOICE -> {
                    for (Chip chip : line.chips) {
                        if (hit(mx, my, chip.x, chip.y, chip.w, chip.h)) {
                            config.setOption(row.module.id(), chip.option.key, chip.choiceValue);
                            list.invalidate();
                            return true;
                        }
                    }
                }
                case SLIDER -> {
                    if (hit(mx, my, line.trackHit[0], line.trackHit[1], line.trackHit[2], line.trackHit[3])) {
                        sliderModule = row.module;
                        sliderOption = line.option;
                        sliderTrack = line.track;
                        applySlider(mx);
                        return true;
                    }
                }
                default -> {
                }
            }
        }
        return false;
    }

    /** Map a cursor x across the slider's track to a value and write it live. */
    private void applySlider(double mx) {
        ModuleOption option = sliderOption;
        float[] track = sliderTrack;
        float frac = (float) Math.clamp((mx - track[0]) / Math.max(1f, track[2]), 0, 1);
        float value = option.min + frac * (option.max - option.min);
        String next = option.store(value);
        // Written live while dragging; persisted on release.
        dev.dorlavio.client.features.FeaturesConfig config = dev.dorlavio.client.features.FeaturesConfig.get();
        if (!next.equals(config.option(sliderModule, option.key))) {
            // Drag writes go through setOptionLive. The write is persisted once on mouse release,
            // or in removed() if the screen closes mid-drag.
            config.setOptionLive(sliderModule.id(), option.key, next);
            list.invalidate();
        }
    }

    /** Apply a sidebar item — a slot, a feature category, an emote category, or a link. */
    private void selectSideItem(SideItem item) {
        // A link opens its sibling window, which can bring the user back here.
        if (item.link != null) {
            Spot here = spot();
            minecraft.setScreenAndShow(switch (item.link) {
                // The sibling gets a fresh menu rebuilt at the current spot, so returning restores
                // the same tab and query.
                case PACKS -> DorlavioPacksScreen.openedFrom(at(here));
                case VIDEO -> new DorlavioVideoScreen(at(here));
            });
            return;
        }
        // While searching, even the active tab's row leaves the search.
        boolean swapped = searching();
        // Clicking the open tab does nothing, except during a search, where it leaves the search.
        if (!swapped && isActive(item)) {
            return; // already here
        }
        query.setLength(0);
        sideDim.to(1f, 0.20f);
        // Leaving a tab drops the Save prompt and any toast.
        fitSaveArmed = false;
        status = null;
        boolean sectionChanged;
        if (item.slot != null) {
            sectionChanged = section != Section.COSMETICS;
            section = Section.COSMETICS;
            activeSlot = item.slot;
            cosmeticScroll = 0f;
        } else if (item.emoteCat != null) {
            sectionChanged = section != Section.EMOTES;
            section = Section.EMOTES;
            activeEmoteCat = item.emoteCat;
            emoteScroll = 0f;
        } else {
            sectionChanged = section != Section.MODS;
            section = Section.MODS;
            activeCategory = item.category;
            modsScroll = 0f;
        }
        if (sectionChanged || swapped) {
            // A different section (or leaving a search) needs a full re-layout.
            init();
        } else {
            // Same section, new tab: re-lay out only the list.
            if (section == Section.COSMETICS) {
                layoutCosmetics();
            } else if (section == Section.EMOTES) {
                layoutEmotes();
            } else {
                layoutModules();
            }
        }
        for (SideItem s : sideItems) s.active.to(isActive(s) ? 1f : 0f, 0.20f);
        chrome.invalidate();
        side.invalidate();
        list.invalidate();
    }

    private static boolean isEquipped(Cosmetic c) {
        return c.id().equals(CosmeticsManager.ownLoadout().idFor(c.slot()));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // This branch applies while the module list shows. A wheel turn during a slider drag is
        // swallowed so the track doesn't move under the cursor.
        if ((searching() || section == Section.MODS) && modsMaxScroll > 0f) {
            if (sliderModule != null) {
                return true; // a slider drag owns the wheel
            }
            if (ghostModule == null) {
                pressRow = null; // a scroll cancels a pending row press
            }

            // Each wheel notch scrolls 40 dp, and the result is clamped to the range.
            modsScroll = Math.clamp(modsScroll - (float) scrollY * dp(40f), 0f, modsMaxScroll);
            layoutModules();
            list.invalidate();
            return true;
        }
        if (cosmeticsView() && cosmeticMaxScroll > 0f) {
            cosmeticScroll = Math.clamp(cosmeticScroll - (float) scrollY * dp(40f), 0f, cosmeticMaxScroll);
            layoutCosmetics();
            list.invalidate();
            return true;
        }
        if (emotesView() && emoteMaxScroll > 0f) {
            emoteScroll = Math.clamp(emoteScroll - (float) scrollY * dp(40f), 0f, emoteMaxScroll);
            layoutEmotes();
            list.invalidate();
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent click, double dx, double dy) {
        if (draggingPreview) {
            // Dragging turns the body 2.2° per pixel, against the drag direction.
            dragYaw -= (float) dx * 2.2f;
            idleTicks = 0; // pause the idle auto-spin
            return true;
        }
        if (sliderModule != null) {
            applySlider(click.x() * scale);
            return true;
        }
        if (cosSlider != null) {
            applyCosSlider(click.x() * scale);
            return true;
        }
        if (pressRow != null) {
            // Upgrade the press to a drag once the cursor leaves a small radius.
            if (ghostModule == null && pressRow.module instanceof HudModule ft) {
                double mx = click.x() * scale, my = click.y() * scale;
                float threshold = dp(DRAG_THRESHOLD_DP);
                float mdx = (float) mx - pressX, mdy = (float) my - pressY;
                // A press becomes a drag once it has moved 6 dp. Below that, release still counts
                // as a click. Only HUD modules can be dragged.
                if (mdx * mdx + mdy * mdy >= threshold * threshold) {
                    beginGhost(ft);
                    updateGhost(mx, my);
                    list.invalidate();
                }
            }
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent click) {
        // Release always ends the preview drag. The slider and press checks below then run in
        // order.
        draggingPreview = false;
        if (cosSlider != null) {
            cosSlider = null;
            return true;
        }
        if (sliderModule != null) {
            // Slider values are written live; persist on release.
            dev.dorlavio.client.features.FeaturesConfig.get().persist();
            sliderModule = null;
            sliderOption = null;
            sliderTrack = null;
            return true;
        }
        if (pressRow != null) {
            ModuleRow row = pressRow;
            pressRow = null;
            double mx = click.x() * scale, my = click.y() * scale;
            if (ghostModule != null) {
                updateGhost(mx, my);
                dropGhost();
                return true;
            }
            // Released on the same row, still inside the list: a click toggles it.
            if (my >= modsClipTop && my < modsY + modsH && hit(mx, my, row.x, row.y, row.w, row.baseH)
                    && !dev.dorlavio.client.features.Module.serverLocked(row.module.id())) {
                boolean next = !row.module.enabled();
                FeaturesManager.setEnabled(row.module, next);
                row.knob.to(next ? 1f : 0f, 0.20f);
                list.invalidate();
            }
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent in) {
        if (FeaturesManager.menuKey != null && FeaturesManager.menuKey.matches(in)) {
            onClose(); // the menu key closes the menu too
            return true;
        }
        // Escape clears a live search before it closes the window.
        if (in.key() == GLFW.GLFW_KEY_ESCAPE && searching()) {
            clearQuery();
            return true;
        }
        if (in.key() == GLFW.GLFW_KEY_ESCAPE && returnsToEditor) {
            // Opened from the HUD editor: Esc goes back to it.
            minecraft.setScreenAndShow(HudEditorScreen.returningTo(editorSpot));
            return true;
        }
        if (in.key() == GLFW.GLFW_KEY_BACKSPACE) {
            if (searching()) {
                // ctrl+backspace clears the whole query.
                if (in.hasControlDown()) query.setLength(0);
                else query.setLength(query.length() - 1);
                queryEdited();
            }
            // Backspace is always consumed, even with an empty query.
            return true;
        }
        if (in.isPaste()) {
            for (char c : minecraft.keyboardHandler.getClipboard().toCharArray()) {
                // Pasted control characters are dropped, so a line break can't enter the query.
                if (c >= ' ' && c != 127) query.append(c);
            }
            queryEdited();
            return true;
        }
        return super.keyPressed(in);
    }

    @Override
    public boolean charTyped(net.minecraft.client.input.CharacterEvent in) {
        if (in.isAllowedChatCharacter()) {
            query.append(in.codepointAsString());
            queryEdited();
        }
        // Every typed character is consumed, so typing never reaches the game.
        return true;
    }

    /** The clear × press — also Esc's, while a query is live. */
    private void clearQuery() {
        query.setLength(0);
        queryEdited();
    }

    /** Rebuild after the query changed. */
    private void queryEdited() {
        modsScroll = 0f; // new results start at the top
        searchField.restartCaret();
        if (!searching()) searchField.forgetHover();
        sideDim.to(searching() ? 0.4f : 1f, 0.20f);
        // A full init rebuilds the layout, because the tab view and the search view have different
        // geometry.
        init();
    }

    @Override
    public void removed() {
        super.removed();
        // Drag and press state is dropped on close. A slider mid-drag is persisted first so its
        // live value isn't lost.
        pressRow = null;
        ghostModule = null;
        cosSlider = null;
        if (sliderModule != null) {
            dev.dorlavio.client.features.FeaturesConfig.get().persist();
            sliderModule = null;
            sliderOption = null;
            sliderTrack = null;
        }
        CosmeticsManager.setPreviewTicking(false);
        EmoteEngine.clearPreviews(); // drop the per-row emote demos
        // The tweens are reset and the layers closed. Nulling chrome makes the next init build
        // fresh layers.
        Motion.reset();
        if (chrome != null) {
            chrome.close();
            side.close();
            list.close();
            ctrl.close();
            beam.close();
            search.close();
            ghost.close();
            ghost = null;
            search = null;
            beam = null;
            ctrl = null;
            list = null;
            side = null;
            chrome = null;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
