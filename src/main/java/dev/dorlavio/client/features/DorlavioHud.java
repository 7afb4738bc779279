package dev.dorlavio.client.features;

import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.DorlavioBench;
import dev.dorlavio.client.analytics.SessionSummary;
import dev.dorlavio.client.features.modules.FreecamModule;
import dev.dorlavio.client.perf.GpuFrameTimer;
import dev.dorlavio.client.perf.DorlavioAdaptive;
import dev.dorlavio.client.perf.PresentTimer;
import dev.dorlavio.client.perf.ShadowGovernor;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.SlateLayer;
import dev.dorlavio.client.ui.slate.Typeface;
import dev.dorlavio.client.ui.slate.UiScale;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * All of Dorlavio's own HUD, drawn through a single {@link HudElement}. Each
 * {@link HudModule} paints to its own {@link SlateLayer}; the layer is
 * invalidated when the layout or the module's content key changes. Vanilla
 * widgets are handled by {@link VanillaHudModule}s; {@link #LAST_RECTS}
 * carries each module's live rect to the HUD editor.
 */
public final class DorlavioHud implements HudElement {

    /**
     * Last-laid device rect per module, written every frame and removed when a
     * module stops rendering. Rects are mutated in place.
     */
    public static final Map<String, float[]> LAST_RECTS = new HashMap<>();

    /**
     * Live in-editor placement overrides (id → placement). {@code render()}
     * positions module boxes through this override first.
     */
    public static final Map<String, FeaturesConfig.WidgetPlacement> EDITOR_OVERRIDES = new HashMap<>();

    /**
     * True during the HUD editor's render pass: modules that are not currently
     * visible still paint, and vanilla modules paint ghost previews.
     */
    public static boolean editorPass;

    private static final String FREECAM_BADGE = "freecam-active";
    private static final String RULES_BADGE = "server-rules";

    // ---- frame-time sampler (rolling ring + stall detector) ----
    /** Ring window for the 1% low. 4096 samples ≈ 34 s at 120 fps. */
    private static final int FRAME_WINDOW = 4096;
    /** A frame this long counts as a stall, not a perf sample —
     *  alt-tab / breakpoint gaps must not poison the 1% low or the averages. */
    private static final long STALL_NANOS = 1_000_000_000L;
    private static final long[] FRAME_NANOS = new long[FRAME_WINDOW];
    private static int frameIndex;
    private static int frameCount;
    private static long lowsComputedAt;
    private static float cachedOnePercentLowFps = -1f;
    private static long stallCount;
    private static long stallTotalNanos;
    private static long maxFrameNanos;

    // GPU frame time and utilisation of the last sampled frame; volatile as
    // they may be read from other threads.
    private static volatile float gpuUtilPercent = -1f;
    private static volatile long gpuFrameNanos = -1;

    private static DorlavioHud instance;

    /** The most recently constructed element. */
    public static DorlavioHud instance() {
        return instance;
    }

    public DorlavioHud() {
        instance = this;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || GuiAccess.hudHidden(mc)) return;
        // The editor renders its own pass; skip the in-game one meanwhile.
        if (editorPass) return;
        // Hidden while the debug overlay is shown.
        if (GuiAccess.debugOverlayShown(mc)) return;

        render(graphics, mc);
    }

    /**
     * Per-slot scratch, grown on demand, so the per-frame passes allocate
     * nothing once they have reached full size.
     */
    private HudModule[] slotModule = new HudModule[32];
    private FeaturesConfig.WidgetPlacement[] slotPlacement = new FeaturesConfig.WidgetPlacement[32];
    private float[] slotRect = new float[128]; // x,y,w,h in device px
    private float[] slotScale = new float[32];
    private boolean[] slotAuto = new boolean[32];
    private int[] slotRank = new int[32];      // 0 flow, 1 transient, 2 ghost
    private int[] flowOrder = new int[32];

    /** Obstacle accumulator, reused (and cleared) every frame. */
    private final HudFlow flow = new HudFlow();
    /** Scratch for {@link VanillaWidgets#deviceRect}. */
    private final float[] vanillaScratch = new float[4];

    /** Placement-free anchors are flowed in this fixed order. */
    private static final HudAnchor[] FLOW_ORDER = {
            HudAnchor.TOP_LEFT, HudAnchor.TOP_RIGHT, HudAnchor.TOP_CENTER,
            HudAnchor.BOTTOM_LEFT, HudAnchor.BOTTOM_RIGHT, HudAnchor.BOTTOM_CENTER,
            HudAnchor.CENTER_LEFT, HudAnchor.CENTER_RIGHT, HudAnchor.CENTER
    };

    /** Gap between flowed boxes, in dp. */
    private static final float FLOW_GAP_DP = 4f;

    public void render(GuiGraphicsExtractor graphics, Minecraft mc) {
        Window window = mc.getWindow();
        int scale = window.getGuiScale();
        int fbW = window.getWidth();
        int fbH = window.getHeight();
        float s = UiScale.hud(window);

        List<HudModule> modules = FeaturesManager.hudModules();
        grow(modules.size());
        flow.clear();
        addVanillaZones(mc, scale);
        int n = 0;
        for (HudModule module : modules) {
            if (module instanceof VanillaHudModule vanilla) {
                renderVanilla(graphics, mc, vanilla, scale, fbW, fbH, s);
                continue;
            }
            // In the editor an enabled widget that isn't currently visible still paints.
            if (!module.enabled() || (!editorPass && !module.visible(mc))) {
                // A module that stops rendering drops its layer, content key and editor rect. It
                // is then rebuilt and painted fresh when it returns.
                SlateLayer stale = layers.remove(module.id());
                if (stale != null) stale.close();
                lastKeys.remove(module.id());
                LAST_RECTS.remove(module.id());
                continue;
            }
            // Seed placement + size; placement-free widgets are flowed below.
            boolean placed = EDITOR_OVERRIDES.containsKey(module.id())
                    || FeaturesConfig.get().hasPlacement(module.id());
            // The editor override wins over the saved placement, matching the test for placed
            // above.
            FeaturesConfig.WidgetPlacement placement = EDITOR_OVERRIDES.containsKey(module.id())
                    ? EDITOR_OVERRIDES.get(module.id()) : FeaturesConfig.get().placement(module);
            float ws = s * placement.scale;
            float w = module.widthDp(mc) * ws;
            float h = module.heightDp(mc) * ws;
            slotModule[n] = module;
            slotPlacement[n] = placement;
            slotScale[n] = ws;
            slotAuto[n] = !placed;
            // Ghosts (editor-only, not visible) flow last, transient widgets before them.
            slotRank[n] = editorPass && !module.visible(mc) ? 2
                    : module.transientWidget() ? 1 : 0;
            slotRect[n * 4] = placement.anchor.resolveX(fbW, w, placement.x, s);
            slotRect[n * 4 + 1] = placement.anchor.resolveY(fbH, h, placement.y, s);
            slotRect[n * 4 + 2] = w;
            slotRect[n * 4 + 3] = h;
            n++;
        }

        // Obstacles pre-seeded: explicitly-placed widgets are fixed, so the
        // placement-free ones flow clear of them too.
        for (int i = 0; i < n; i++) {
            if (!slotAuto[i]) {
                clampSlot(i, fbW, fbH);
                flow.add(slotRect[i * 4], slotRect[i * 4 + 1], slotRect[i * 4 + 2], slotRect[i * 4 + 3]);
            }
        }
        float gap = FLOW_GAP_DP * s;
        // Flow placement-free widgets outward from their shared anchor, rank by
        // rank (flow, transient, ghost); bottom-edge anchors flow upward.
        for (int rank = 0; rank <= 2; rank++) {
            for (HudAnchor anchor : FLOW_ORDER) {
                int count = 0;
                for (int i = 0; i < n; i++) {
                    if (slotAuto[i] && slotRank[i] == rank && slotPlacement[i].anchor == anchor) {
                        flowOrder[count++] = i;
                    }
                }
                sortByEdgeDistance(count);
                // fy == 1 marks the bottom-edge anchors, which stack upward from the bottom edge.
                boolean up = anchor.fy == 1f;
                for (int k = 0; k < count; k++) {
                    int i = flowOrder[k];
                    flowSlot(i, up, gap, fbW, fbH);
                    // Each flowed box becomes an obstacle for every later box, so order decides
                    // who keeps the edge.
                    flow.add(slotRect[i * 4], slotRect[i * 4 + 1], slotRect[i * 4 + 2], slotRect[i * 4 + 3]);
                }
            }
        }

        for (int i = 0; i < n; i++) {
            HudModule module = slotModule[i];
            float x = slotRect[i * 4];
            float y = slotRect[i * 4 + 1];
            float w = slotRect[i * 4 + 2];
            float h = slotRect[i * 4 + 3];
            float ws = slotScale[i];
            // Nulled after reading so the slot arrays never keep a disabled or removed module
            // reachable until the next frame.
            slotModule[i] = null; // don't pin modules between frames
            slotPlacement[i] = null;

            putRect(module.id(), x, y, w, h);

            SlateLayer layer = layers.computeIfAbsent(module.id(), id -> new SlateLayer("hud/" + id));
            layer.place((int) x, (int) y, (int) Math.ceil(w), (int) Math.ceil(h), scale);

            // Layout key packs x, y, w and h at quarter-pixel precision, so a move of 0.25 px or
            // more re-paints. The fields overlap: x at bit 40, y at 20, w at 10, h at 0, combined
            // with XOR, so distinct rects can collide. For example x=10, y=0, w=0, h=0 gives
            // 40<<40; only a change that happens to cancel out keeps the old paint.
            long layoutKey = ((long) (x * 4)) << 40 ^ ((long) (y * 4)) << 20
                    ^ ((long) (w * 4)) << 10 ^ (long) (h * 4);
            Object contentKey = module.contentKey(mc);
            Long prevLayout = lastLayout.get(module.id());
            // Compared with != on unboxed values: prevLayout is a Long and layoutKey a long, so
            // prevLayout is unboxed after the null check.
            boolean layoutChanged = prevLayout == null || prevLayout != layoutKey;
            boolean contentChanged = !Objects.equals(lastKeys.get(module.id()), contentKey);
            // Animating modules invalidate every frame.
            if (layoutChanged || contentChanged || module.animating()) {
                layer.invalidate();
                lastLayout.put(module.id(), layoutKey);
                lastKeys.put(module.id(), contentKey);
            }

            if (layer.isDirty()) {
                // Copies into effectively-final locals so the paint lambda can capture them.
                float fw = w, fh = h, fws = ws;
                // The layer may snap its origin to whole device pixels. The offset is the
                // fractional remainder, so the module still paints at the exact float position.
                float ox = x - layer.x(), oy = y - layer.y();
                layer.paintIfDirty(g -> {
                    g.translate(ox, oy);
                    module.paint(g, mc, fw, fh, fws);
                });
            }
            layer.blit(graphics, scale);
            // Sprites are drawn directly over the layer, keyed off the same rect.
            module.extractSprites(graphics, mc, x, y, scale, ws);
        }

        // Badges are drawn last, over every module, and are not flow obstacles.
        renderStateBadges(graphics, scale, fbW, s);
    }

    private void renderStateBadges(GuiGraphicsExtractor graphics, int scale, int fbW, float s) {
        // Badges stack top-center, each next one below the previous.
        float y = 12f * s;
        if (FreecamModule.active()) {
            renderBadge(graphics, FREECAM_BADGE, "FREECAM", badgeWidth("FREECAM") * s, fbW, y, scale, s);
            // The 30 dp step is a 24 dp badge plus a 6 dp gap.
            y += 30f * s;
        } else {
            closeLayer(FREECAM_BADGE);
        }
        if (ServerRules.active()) {
            renderBadge(graphics, RULES_BADGE, "SERVER RULES", badgeWidth("SERVER RULES") * s, fbW, y, scale, s);
        } else {
            closeLayer(RULES_BADGE);
        }
    }

    private static float badgeWidth(String text) {
        return Typeface.width(Typeface.semibold(10.5f, 0.09f), text) + 40f;
    }

    private void renderBadge(GuiGraphicsExtractor graphics, String badgeId, String text,
                             float w, int fbW, float y, int scale, float s) {
        float h = 24f * s;
        float x = (fbW - w) / 2f;
        SlateLayer layer = layers.computeIfAbsent(badgeId, id -> new SlateLayer("hud/" + id));
        layer.place((int) x, (int) y, (int) Math.ceil(w), (int) Math.ceil(h), scale);

        long layoutKey = ((long) (x * 4)) << 40 ^ ((long) (y * 4)) << 20
                ^ ((long) (w * 4)) << 10 ^ (long) (h * 4);
        Long prevLayout = lastLayout.get(badgeId);
        // Badges carry no content key, since their text is constant per id. Only a layout change
        // re-paints them.
        if (prevLayout == null || prevLayout != layoutKey) {
            layer.invalidate();
            lastLayout.put(badgeId, layoutKey);
        }
        if (layer.isDirty()) {
            float fw = w, fh = h;
            float ox = x - layer.x(), oy = y - layer.y();
            layer.paintIfDirty(g -> {
                g.translate(ox, oy);
                // Border width is at least 1 device px and rounds with scale.
                Ink.plate(g, 0, 0, fw, fh, 10f * s, Math.max(1f, Math.round(s)), false);
                Typeface.drawCentered(g, Typeface.semibold(10.5f * s, 0.09f), text,
                        fw / 2f, fh / 2f, Ink.TEXT_MID, true);
            });
        }
        layer.blit(graphics, scale);
    }

    /**
     * Layer-less host: the vanilla widget owns its own draw — this only adds
     * its live rect as a flow obstacle, ghost-paints it in the editor when
     * needed, and publishes the rect for the editor.
     */
    private void renderVanilla(GuiGraphicsExtractor graphics, Minecraft mc, VanillaHudModule module,
                               int scale, int fbW, int fbH, float s) {
        // A live widget's rect is an obstacle the Dorlavio anchors flow clear of.
        if (module.enabled() && module.live() && !module.ghostAlways()) {
            float[] live = module.currentGuiRect(mc);
            VanillaWidgets.deviceRect(live,
                    VanillaWidgets.placementOrNull(module), mc.getWindow(), s, vanillaScratch);
            flow.add(vanillaScratch[0], vanillaScratch[1], vanillaScratch[2], vanillaScratch[3]);
        }
        // In the editor a ghost is painted when the widget isn't live or always ghosts.
        boolean ghost = editorPass && module.enabled()
                && (module.ghostAlways() || !module.live());
        // In the editor, every enabled vanilla widget publishes its rect. Only ghosts get a layer
        // from us.
        if (editorPass && module.enabled()) {
            float[] gui = module.currentGuiRect(mc);
            FeaturesConfig.WidgetPlacement placement = VanillaWidgets.placementOrNull(module);
            float k = placement == null ? 1f : placement.scale;
            VanillaWidgets.deviceRect(gui, placement, mc.getWindow(), s, vanillaScratch);
            float x = vanillaScratch[0], y = vanillaScratch[1];
            float w = vanillaScratch[2], h = vanillaScratch[3];
            putRect(module.id(), x, y, w, h);
            if (!ghost) { // a live vanilla widget owns its pixels — none of ours
                closeLayer(module.id());
                return;
            }
            SlateLayer layer = layers.computeIfAbsent(module.id(), id -> new SlateLayer("hud/" + id));
            layer.place((int) x, (int) y, (int) Math.ceil(w), (int) Math.ceil(h), scale);
            long layoutKey = ((long) (x * 4)) << 40 ^ ((long) (y * 4)) << 20
                    ^ ((long) (w * 4)) << 10 ^ (long) (h * 4);
            Long prevLayout = lastLayout.get(module.id());
            if (prevLayout == null || prevLayout != layoutKey) {
                layer.invalidate();
                lastLayout.put(module.id(), layoutKey);
            }
            if (layer.isDirty()) {
                float fw = w, fh = h, ws = s * k;
                float ox = x - layer.x(), oy = y - layer.y();
                layer.paintIfDirty(g -> {
                    g.translate(ox, oy);
                    module.paint(g, mc, fw, fh, ws);
                });
            }
            layer.blit(graphics, scale);
            return;
        }
        // Outside the editor, or when disabled, a vanilla widget has no editor rect and no layer.
        LAST_RECTS.remove(module.id());
        closeLayer(module.id());
    }

    /** Capacity for {@code modules} slots, doubling — never shrinking. */
    private void grow(int modules) {
        if (slotModule.length >= modules) {
            return;
        }
        // At least doubles. For example, 40 modules on 32 slots gives a capacity of 64. The old
        // slot contents are discarded, which is fine because every frame rewrites slots 0..n
        // before reading them.
        int cap = Math.max(modules, slotModule.length * 2);
        slotModule = new HudModule[cap];
        slotPlacement = new FeaturesConfig.WidgetPlacement[cap];
        // Four floats per slot: x, y, w, h.
        slotRect = new float[cap * 4];
        slotScale = new float[cap];
        slotAuto = new boolean[cap];
        slotRank = new int[cap];
        flowOrder = new int[cap];
    }

    /**
     * Seed the flow with the areas vanilla always draws: the bottom-center
     * hotbar and status-bar block (for non-spectators) and, unless the Effects
     * module is enabled, the top-right effect icons.
     */
    private void addVanillaZones(Minecraft mc, int scale) {
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        Window window = mc.getWindow();
        float guiW = window.getGuiScaledWidth();
        float guiH = window.getGuiScaledHeight();
        if (!player.isSpectator()) {
            // GUI-px height of the bare hotbar when no status bars are drawn.
            float top = 23f;
            if (mc.gameMode != null && mc.gameMode.canHurtPlayer()) {
                // Health rows follow vanilla's layout: 20 health per row, with absorption added.
                // Row spacing shrinks with more rows, down to 3. For example, max health 40 with
                // no absorption gives 2 rows, rowH 10, top = 39 + 10 + 10 = 59.
                float maxHealth = Math.max(player.getMaxHealth(), player.getHealth());
                int rows = (int) Math.ceil((maxHealth + (float) Math.ceil(player.getAbsorptionAmount())) / 20f);
                rows = Math.max(1, rows);
                int rowH = Math.max(10 - (rows - 2), 3);
                top = 39 + (rows - 1) * rowH + 10f;
            }
            // The 91 GUI px is half the hotbar width. A held offhand item adds a 29 px slot on one
            // side; both sides are reserved.
            float half = 91f + (player.getOffhandItem().isEmpty() ? 0f : 29f);
            // The zone is in GUI px scaled to device px, matching the units of the module rects.
            flow.add((guiW / 2f - half) * scale, (guiH - top) * scale, (2f * half) * scale, top * scale);
        }
        Module effects = FeaturesManager.byId("effects");
        // When the Effects module is enabled, it replaces the vanilla icons and is laid out as a
        // module itself.
        if (effects == null || !effects.enabled()) {
            int good = 0;
            int bad = 0;
            for (MobEffectInstance instance : player.getActiveEffects()) {
                if (!instance.showIcon()) {
                    continue;
                }
                if (instance.getEffect().value().isBeneficial()) {
                    good++;
                } else {
                    bad++;
                }
            }
            if (good + bad > 0) {
                // Icons are 25 GUI px per column, right-aligned. For example, 3 good and 1 bad
                // gives 3 columns of 75 px at a height of 51.
                float cols = Math.max(good, bad);
                // two icon rows when any harmful effect shows, one otherwise.
                float h = (bad > 0 ? 50f : 24f) + 1f;
                flow.add((guiW - 25f * cols) * scale, 0f, 25f * cols * scale, h * scale);
            }
        }
    }

    /** Keep a slot's whole box on-screen. */
    private void clampSlot(int i, int fbW, int fbH) {
        int r = i * 4;
        // A box wider than the screen ends up at 0, so its overflow goes past the right or bottom
        // edge.
        slotRect[r] = Math.max(0f, Math.min(slotRect[r], fbW - slotRect[r + 2]));
        slotRect[r + 1] = Math.max(0f, Math.min(slotRect[r + 1], fbH - slotRect[r + 3]));
    }

    /** Insertion sort over {@link #flowOrder}[0..count) by edge distance — counts are lane-sized. */
    private void sortByEdgeDistance(int count) {
        for (int a = 1; a < count; a++) {
            int v = flowOrder[a];
            int b = a - 1;
            // Strictly-before comparison keeps the sort stable. With equal y and equal id, the
            // input order is kept.
            while (b >= 0 && before(v, flowOrder[b])) {
                flowOrder[b + 1] = flowOrder[b];
                b--;
            }
            flowOrder[b + 1] = v;
        }
    }

    /** Placement y offset first, module id as the deterministic tie-break. */
    private boolean before(int i, int j) {
        float di = slotPlacement[i].y;
        float dj = slotPlacement[j].y;
        // A smaller placement y offset is closer to the anchor edge and so takes the lane first.
        if (di != dj) {
            return di < dj;
        }
        return slotModule[i].id().compareTo(slotModule[j].id()) < 0;
    }

    /** Clamp slot {@code i} on-screen, then flow it clear of the obstacles
     *  placed so far. */
    private void flowSlot(int i, boolean up, float gap, int fbW, int fbH) {
        clampSlot(i, fbW, fbH);
        int r = i * 4;
        // Flowing moves only y. x stays at the clamped anchor position.
        slotRect[r + 1] = flow.place(slotRect[r], slotRect[r + 1], slotRect[r + 2], slotRect[r + 3], up, gap, fbH);
    }

    /** Overwrite the rect in place (slots hold the same few keys every frame). */
    private static void putRect(String id, float x, float y, float w, float h) {
        float[] rect = LAST_RECTS.get(id);
        if (rect == null) {
            rect = new float[4];
            LAST_RECTS.put(id, rect);
        }
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }

    private final Map<String, SlateLayer> layers = new HashMap<>();
    private final Map<String, Object> lastKeys = new HashMap<>();
    private final Map<String, Long> lastLayout = new HashMap<>();

    private void closeLayer(String id) {
        SlateLayer stale = layers.remove(id);
        if (stale != null) stale.close();
        lastKeys.remove(id);
        lastLayout.remove(id);
    }

    // ---- frame-time stats ----

    /**
     * Record one frame time. Stalls over {@link #STALL_NANOS} are counted
     * separately and excluded from the perf window: an alt-tab or a debugger
     * pause must not poison the 1% low or the averages.
     */
    public static void recordFrameNanos(long dt) {
        // Present timing is closed out before the dt<=0 early-out.
        PresentTimer.endFrame();
        // A zero or negative dt is ignored and does not touch the window or the stall stats.
        if (dt <= 0) {
            return;
        }
        // The maximum includes stalls, so maxFrameMs can exceed the stall threshold.
        if (dt > maxFrameNanos) {
            maxFrameNanos = dt;
        }
        if (dt >= STALL_NANOS) {
            stallCount++;
            stallTotalNanos += dt;
            if (DorlavioBench.ENABLED) {
                DorlavioBench.noteStall(dt, System.nanoTime());
            }
            return;
        }
        // The session summary folds in the same stall-filtered frames.
        SessionSummary.noteFrame(dt);
        FRAME_NANOS[frameIndex] = dt;
        // Ring write. Once full, the oldest sample is overwritten. Until then, the slots at index
        // frameCount and beyond are still zero.
        frameIndex = (frameIndex + 1) % FRAME_WINDOW;
        if (frameCount < FRAME_WINDOW) {
            frameCount++;
        }
        // GPU time as sampled by the frame timer; utilisation is measured
        // against this frame's dt. Negative means unsampled.
        long gpuNanos = GpuFrameTimer.sampleFrame();
        gpuFrameNanos = gpuNanos;
        // Utilisation can exceed 100 when the GPU time spans more than this frame's dt.
        gpuUtilPercent = gpuNanos >= 0 ? (float) (gpuNanos * 100.0 / dt) : -1f;
        // Adaptive perf governor. See DorlavioAdaptive.
        DorlavioAdaptive.noteFrame(dt);
        // Adaptive shadow governor. See ShadowGovernor.
        ShadowGovernor.noteFrame(dt);
        if (DorlavioBench.ENABLED) {
            DorlavioBench.noteFrame(dt, System.nanoTime());
        }
    }

    /** Frames that took a second or more (alt-tab, breakpoints). */
    public static long stallCount() {
        return stallCount;
    }

    /** Total time lost to stalls, ms. */
    public static double stallTotalMs() {
        return stallTotalNanos / 1_000_000.0;
    }

    /** Worst frame since launch, ms. */
    public static double maxFrameMs() {
        return maxFrameNanos / 1_000_000.0;
    }

    /** GPU frametime as a % of the frametime. -1 if unsampled. */
    public static float gpuUtilization() {
        return gpuUtilPercent;
    }

    /** The last sampled frame's GPU time (nanoseconds), or -1. */
    public static long gpuFrameNanos() {
        return gpuFrameNanos;
    }

    /**
     * 1% low FPS over the rolling window: the average of the worst ~1% of
     * frames, expressed as FPS, recomputed at most once per second. -1 until
     * at least 128 frames are recorded.
     */
    public static float onePercentLowFps() {
        long now = System.currentTimeMillis();
        // Throttled to one recompute per second of wall clock. In between, the cached value is
        // returned, even if it is -1.
        if (now - lowsComputedAt < 1000) {
            return cachedOnePercentLowFps;
        }
        lowsComputedAt = now;
        if (frameCount < 128) {
            cachedOnePercentLowFps = -1f;
            return cachedOnePercentLowFps;
        }
        long[] copy = new long[frameCount];
        // Copying the first frameCount entries is the whole valid set. Before wrap they are
        // 0..count, and after wrap all FRAME_WINDOW slots are valid.
        System.arraycopy(FRAME_NANOS, 0, copy, 0, frameCount);
        Arrays.sort(copy);
        // Worst 1%, at least one frame. For example, with 4096 frames the slowest 40 are averaged,
        // and 40 frames of 20 ms each gives 50 fps.
        int worst = Math.max(1, frameCount / 100);
        long sum = 0;
        for (int i = frameCount - worst; i < frameCount; i++) {
            sum += copy[i];
        }
        double avgNanos = (double) sum / worst;
        // Guards the division, although stored samples are always positive.
        cachedOnePercentLowFps = avgNanos <= 0 ? -1f : (float) (1_000_000_000.0 / avgNanos);
        return cachedOnePercentLowFps;
    }
}
