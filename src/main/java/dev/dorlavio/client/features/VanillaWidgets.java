package dev.dorlavio.client.features;

import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.mixin.BossHealthOverlayAccessor;
import dev.dorlavio.client.ui.slate.UiScale;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.resources.Identifier;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.Scoreboard;

import org.joml.Matrix3x2fStack;

/**
 * The 4 vanilla HUD elements we can reposition by wrapping the registered element. Each is
 * skipped (a warning) if hooking it fails, so a vanilla rename can't break startup.
 *
 * <p>The wrapper "moves" a widget by pure translation: it renders the live vanilla element under a
 * translate (and scale) to the configured anchored position, and reports its natural box back.
 */
public final class VanillaWidgets {

    private VanillaWidgets() {}

    /**
     * Tries each of the four elements in turn and returns only those whose replacement succeeded,
     * so callers see only modules that actually wrap something.
     */
    public static List<VanillaHudModule> createAndHook() {
        List<VanillaHudModule> hooked = new ArrayList<>();
        for (VanillaHudModule module : List.of(new BossBarWidget(), new SidebarWidget(), new ActionBarWidget(), new TitleWidget())) {
            try {
                HudElementRegistry.replaceElement(module.vanillaId(), original -> wrap(module, original));
                hooked.add(module);
            } catch (Throwable t) {
                // Skip this element rather than crash client startup.
                DorlavioClient.LOGGER.warn("Dorlavio: vanilla HUD element {} not hooked: {}", module.id(), t.toString());
            }
        }
        return hooked;
    }

    private static HudElement wrap(VanillaHudModule module, HudElement original) {
        return (graphics, delta) -> {
            Minecraft mc = Minecraft.getInstance();
            if (!module.enabled()) {
                // Off → the wrapped vanilla element is not drawn.
                module.setLive(null);
                return;
            }

            // Stays null when the calculation throws or the module reports no box; null means no
            // reposition this frame.
            float[] natural = null;
            try {
                natural = module.naturalGuiRect(mc, graphics.guiWidth(), graphics.guiHeight());
            } catch (Throwable ignored) {
                // A render-time calculation failed — degrade to a plain (untransformed) render.
            }
            // Report the natural box before any reposition, so the wrapper's pose offset doesn't leak into it.
            module.setLive(natural);

            FeaturesConfig.WidgetPlacement placement = placementOrNull(module);
            // Without a placement or a natural box there is nothing to translate, so the original
            // draws exactly where vanilla puts it.
            if (placement == null || natural == null) {
                original.extractRenderState(graphics, delta);
                return;
            }

            // Reposition: the widget's top-left (natural) lands at the anchor-resolved position.
            Window window = mc.getWindow();
            // The anchor math runs in device pixels while the pose works in GUI units, so the
            // resolved position is divided back by the integer GUI scale.
            int scale = window.getGuiScale();
            float k = placement.scale;
            float[] rect = RECT.get();
            deviceRect(natural, placement, window, UiScale.hud(window), rect);
            float xGui = rect[0] / scale;
            float yGui = rect[1] / scale;
            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            // Scaling by k happens after the translate, so the natural top-left is pre-multiplied
            // by k to land exactly on (xGui, yGui). For example, natural x 10, k 2, target 50
            // gives a translate of 30, and 30 + 10 * 2 = 50.
            pose.translate(xGui - natural[0] * k, yGui - natural[1] * k);
            pose.scale(k);
            // The draw sits between push and pop so the offset and scale never carry over to later
            // HUD elements.
            original.extractRenderState(graphics, delta);
            pose.popMatrix();
        };
    }

    /** Per-thread scratch for {@link #deviceRect}'s output, so the per-frame paint path doesn't allocate. */
    private static final ThreadLocal<float[]> RECT = ThreadLocal.withInitial(() -> new float[4]);

    /**
     * The device-pixel rect a vanilla widget occupies this frame, written into {@code out} as
     * {x, y, w, h}. Without a placement it is the natural spot; with one, the anchor-resolved
     * position clamped to the framebuffer.
     */
    static void deviceRect(float[] natural, FeaturesConfig.WidgetPlacement placement, Window window, float s, float[] out) {
        // Width and height are natural GUI size times GUI scale times placement scale. For
        // example, a 182-wide bar at GUI scale 2 and k 1.5 gives w = 546.
        int scale = window.getGuiScale();
        float k = placement == null ? 1f : placement.scale;
        float w = natural[2] * scale * k, h = natural[3] * scale * k;
        if (placement == null) {
            out[0] = natural[0] * scale;
            out[1] = natural[1] * scale;
        } else {
            int fbW = window.getWidth(), fbH = window.getHeight();
            // The lower clamp to 0 is applied last, so a widget wider than the framebuffer pins to
            // the left or top edge instead of going negative.
            out[0] = Math.max(0f, Math.min(placement.anchor.resolveX(fbW, w, placement.x, s), fbW - w));
            out[1] = Math.max(0f, Math.min(placement.anchor.resolveY(fbH, h, placement.y, s), fbH - h));
        }
        out[2] = w;
        out[3] = h;
    }

    /**
     * The placement the vanilla wrapper applies this frame: the editor override if present, else
     * the saved placement, or null when the widget renders at vanilla's spot.
     */
    static FeaturesConfig.WidgetPlacement placementOrNull(VanillaHudModule module) {
        // An editor override takes precedence over the saved placement, so dragging shows live
        // without changing config.
        FeaturesConfig.WidgetPlacement override = DorlavioHud.EDITOR_OVERRIDES.get(module.id());
        if (override != null) return override;
        return FeaturesConfig.get().hasPlacement(module.id())
                ? FeaturesConfig.get().placement(module) : null;
    }

    // ── the four wrapped elements ──────────────────────────────────────────

    /** The boss bar stack. The vanilla BossHealthOverlay draws centered at the top. */
    private static final class BossBarWidget extends VanillaHudModule {
        BossBarWidget() {
            super("bossbar", "Boss Bar", "The vanilla boss bars — move them off center stage.");
        }

        @Override
        public Identifier vanillaId() {
            return VanillaHudElements.BOSS_BAR;
        }

        /** Covers the bars the vanilla overlay actually draws (it stops past guiHeight/3). */
        @Override
        public float[] naturalGuiRect(Minecraft mc, int guiW, int guiH) {
            Object overlay = GuiAccess.bossOverlay(mc);
            if (overlay == null) return null;
            // No overlay or no events means nothing is drawn, so no box is reported.
            int bars = ((BossHealthOverlayAccessor) overlay).dorlavio$events().size();
            if (bars == 0) return null;
            // Mirror the overlay's layout loop: 19px per bar, stop below guiHeight/3.
            int shown = 0, y = 12;
            // With guiH 240 the limit is 80: bars start at y 12, 31, 50 and 69, so at most 4 are
            // shown.
            while (shown < bars && y < guiH / 3) { shown++; y += 19; }
            // Box depends only on {shown, guiW}: reuse the previous answer while those are unchanged.
            if (shown != cachedShown || guiW != cachedGuiW) {
                cachedShown = shown;
                cachedGuiW = guiW;
                cachedRect[0] = (guiW - 182) / 2f;
                cachedRect[1] = 3f;
                cachedRect[2] = 182f;
                // Height is one 14px bar plus 19px for each extra bar, so 3 bars give 14 + 38 =
                // 52.
                cachedRect[3] = 14 + (shown - 1) * 19;
            }
            return cachedRect;
        }

        /** Reused on equal (shown, guiW) — consumers must read it within the frame, not retain it. */
        private final float[] cachedRect = new float[4];
        private int cachedShown = Integer.MIN_VALUE, cachedGuiW = Integer.MIN_VALUE;

        /**
         * The nominal box is a single bar, used when no live bar exists.
         */
        @Override
        public float[] nominalGuiRect(int guiW, int guiH) {
            // One standard bar: 182 wide, 3px from the top.
            return new float[]{(guiW - 182) / 2f, 3f, 182f, 14f};
        }
    }

    /** The right-edge sidebar scoreboard. */
    private static final class SidebarWidget extends VanillaHudModule {
        SidebarWidget() {
            super("sidebar", "Sidebar", "The server's scoreboard — stats, leaderboards, minigame info.");
        }

        @Override
        public Identifier vanillaId() {
            return VanillaHudElements.SCOREBOARD;
        }

        /**
         * Recomputed only when the sidebar objective, the GUI size or the player's tickCount changes
         * — not per frame, so scores aren't iterated at frame rate.
         */
        private float[] cachedRect;
        private int cachedTick = Integer.MIN_VALUE;
        private Objective cachedObjective;
        private int cachedGuiW, cachedGuiH;

        @Override
        public float[] naturalGuiRect(Minecraft mc, int guiW, int guiH) {
            // Clearing the cached objective forces a recompute once a world or sidebar objective
            // returns, even if the tick matches.
            if (mc.level == null) { cachedObjective = null; return null; }
            Scoreboard scoreboard = mc.level.getScoreboard();
            Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
            if (objective == null) { cachedObjective = null; return null; }
            // Without a player the tick is 0, so the cache then depends only on the objective and
            // GUI size.
            int tick = mc.player != null ? mc.player.tickCount : 0;
            if (objective == cachedObjective && tick == cachedTick
                    && guiW == cachedGuiW && guiH == cachedGuiH) return cachedRect;

            Font font = mc.font;
            int maxW = font.width(objective.getDisplayName());
            int rows = 0;
            for (PlayerScoreEntry entry : scoreboard.listPlayerScores(objective)) {
                if (entry.isHidden()) continue;
                // Counting stops at 15 visible rows; hidden entries don't count toward the limit.
                if (++rows > 15) { rows = 15; break; }
                maxW = Math.max(maxW, font.width(entry.ownerName())
                        + font.width(" " + entry.value()));
            }
            // Each row is 9 px, plus one 9 px row for the title.
            float h = rows * 9 + 9;
            // Bottom edge: guiH/2 + rows*9/3.
            float bottom = guiH / 2f + rows * 9 / 3f;
            // The width includes 4 px of padding, and the box sits 1 px in from the right edge.
            cachedRect = new float[]{guiW - maxW - 5, bottom - h, maxW + 4, h};
            cachedTick = tick;
            cachedObjective = objective;
            cachedGuiW = guiW;
            cachedGuiH = guiH;
            return cachedRect;
        }

        @Override
        public float[] nominalGuiRect(int guiW, int guiH) {
            // A typical sidebar: 84 px wide, vertically centered on the right edge.
            return new float[]{guiW - 85, guiH / 2f - 39f, 84f, 63f};
        }
    }

    /**
     * The action-bar overlay message. Uses a fixed conservative box (the real string only exists
     * while a message is showing). {@code ghostAlways}: position-only.
     */
    private static final class ActionBarWidget extends VanillaHudModule {
        ActionBarWidget() {
            super("actionbar", "Action Bar", "The status line servers flash above your hotbar.");
        }

        @Override
        public Identifier vanillaId() {
            return VanillaHudElements.OVERLAY_MESSAGE;
        }

        @Override
        public boolean ghostAlways() {
            return true;
        }

        /** A stable box, so a one-off wide line never changes it. */
        @Override
        public float[] naturalGuiRect(Minecraft mc, int guiW, int guiH) {
            // The natural box is the nominal one, so repositioning doesn't depend on whether a
            // message is currently showing.
            return nominalGuiRect(guiW, guiH);
        }

        /** Reused whenever (guiW, guiH) is unchanged — consumers must not retain or modify it. */
        private final float[] cachedRect = new float[4];
        private int cachedGuiW = Integer.MIN_VALUE, cachedGuiH = Integer.MIN_VALUE;

        @Override
        public float[] nominalGuiRect(int guiW, int guiH) {
            if (guiW != cachedGuiW || guiH != cachedGuiH) {
                cachedGuiW = guiW;
                cachedGuiH = guiH;
                // This gives a 180-wide box centred horizontally, 72 GUI px above the bottom.
                cachedRect[0] = guiW / 2f - 90f;
                cachedRect[1] = guiH - 72;
                cachedRect[2] = 180f;
                cachedRect[3] = 12f;
            }
            return cachedRect;
        }
    }

    /**
     * The center title/subtitle. Uses a fixed conservative box, like the action bar.
     * {@code ghostAlways}: position-only.
     */
    private static final class TitleWidget extends VanillaHudModule {
        TitleWidget() {
            super("title", "Titles", "The big center-screen title and subtitle.");
        }

        @Override
        public Identifier vanillaId() {
            return VanillaHudElements.TITLE_AND_SUBTITLE;
        }

        @Override
        public boolean ghostAlways() {
            return true;
        }

        /** A stable box, so a one-off wide line never changes it. */
        @Override
        public float[] naturalGuiRect(Minecraft mc, int guiW, int guiH) {
            return nominalGuiRect(guiW, guiH);
        }

        /** Same reuse contract as {@link ActionBarWidget#cachedRect}. */
        private final float[] cachedRect = new float[4];
        private int cachedGuiW = Integer.MIN_VALUE, cachedGuiH = Integer.MIN_VALUE;

        @Override
        public float[] nominalGuiRect(int guiW, int guiH) {
            if (guiW != cachedGuiW || guiH != cachedGuiH) {
                cachedGuiW = guiW;
                cachedGuiH = guiH;
                // Scale-4 title plus one subtitle line.
                cachedRect[0] = guiW / 2f - 100f;
                // This gives a 200x70 box centred horizontally and starting 44 px above the
                // vertical middle.
                cachedRect[1] = guiH / 2f - 44f;
                cachedRect[2] = 200f;
                cachedRect[3] = 70f;
            }
            return cachedRect;
        }
    }
}
