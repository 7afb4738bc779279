package dev.dorlavio.client.features.modules;

import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.SlateLayer;
import dev.dorlavio.client.ui.slate.UiScale;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Crosshair — replaces the vanilla crosshair element with your own mark,
 * Slate-drawn at the framebuffer center. While the module is disabled the
 * original element draws as usual.
 *
 * <p>The shape raster only repaints when style, size, options or the layer
 * position change; the steady state is a cache blit.
 */
public final class CrosshairModule extends dev.dorlavio.client.features.Module {

    private static final boolean E2E = Boolean.getBoolean("dorlavio.e2e");
    private static final Color HALO = new Color(0, 0, 0, 107);

    // Vanilla attack-cooldown sprites.
    private static final Identifier INDICATOR_FULL = Identifier.fromNamespaceAndPath("minecraft", "hud/crosshair_attack_indicator_full");
    private static final Identifier INDICATOR_BACKGROUND = Identifier.fromNamespaceAndPath("minecraft", "hud/crosshair_attack_indicator_background");
    private static final Identifier INDICATOR_PROGRESS = Identifier.fromNamespaceAndPath("minecraft", "hud/crosshair_attack_indicator_progress");

    /** Introspection for the E2E checks — proof the replacement path owns the draw. */
    public static volatile String e2eLastDraw;

    public static volatile long e2eDraws;

    private SlateLayer layer;
    private String lastKey;

    public CrosshairModule() {
        super("crosshair", "Crosshair",
                "Your own crosshair — cross, dot or circle, always dead center.",
                dev.dorlavio.client.features.Module.Category.HUD);
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.choice("style", "Style", "cross", "cross", "dot", "circle"),
                ModuleOption.slider("size", "Size", 1.0f, 0.6f, 1.8f, 0.1f, "×"),
                ModuleOption.choice("color", "Color", "white", "white", "ember", "aqua", "lime", "violet"),
                ModuleOption.bool("bold", "Bold", false),
                ModuleOption.bool("gap", "Gap", false));
    }

    /** Disabling frees the layer; the element hook then hands drawing back to vanilla. */
    @Override
    public void onToggled(boolean enabled, Minecraft mc) {
        if (!enabled)
            release();
    }

    private void release() {
        if (layer != null) {
            layer.close();
            layer = null;
            lastKey = null;
        }
    }

    /** Replaces the vanilla crosshair element; while the module is disabled it falls through to the original. */
    public static boolean hook(CrosshairModule module) {
        try {
            // The hook is installed once; enabled() is checked on every draw, so toggling the
            // module needs no re-registration.
            HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, original -> (graphics, delta) -> {
                if (!module.enabled()) {
                    // Frees the raster the first frame after disabling, in case onToggled was not
                    // called.
                    module.release();
                    original.extractRenderState(graphics, delta);
                    return;
                }
                module.extract(graphics, Minecraft.getInstance());
            });
            return true;
        } catch (Throwable t) {
            // Don't take the client down for a cosmetic.
            DorlavioClient.LOGGER.warn("Dorlavio: crosshair element not hooked: {}", t.toString());
            return false;
        }
    }

    private void extract(GuiGraphicsExtractor g, Minecraft mc) {
        if (mc.player == null || mc.gameMode == null)
            return;
        // Hide in third person, as vanilla does.
        if (!mc.options.getCameraType().isFirstPerson())
            return;
        // In spectator the mark only shows while aiming at something that opens a menu, as in vanilla.
        if (mc.gameMode.getPlayerMode() == GameType.SPECTATOR && !spectatorAims(mc))
            return;
        // F3's three-dimensional crosshair takes the place of the flat mark.
        if (mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.THREE_DIMENSIONAL_CROSSHAIR))
            return;

        g.nextStratum(); // draw above what was already extracted

        String style = option("style");
        boolean bold = boolOption("bold");
        boolean gap = boolOption("gap");
        float size = floatOption("size");
        String color = option("color");

        Window window = mc.getWindow();
        int scale = window.getGuiScale();
        int fbW = window.getWidth();
        int fbH = window.getHeight();
        float s = UiScale.hud(window) * size; // size scales the mark; its center stays fixed
        float cx = fbW / 2f;
        float cy = fbH / 2f;

        // The layer hugs the mark plus its halo — never the screen.
        int box = (int) Math.ceil(26f * s);
        if (layer == null)
            layer = new SlateLayer("crosshair");
        layer.place((int) (cx - box / 2f), (int) (cy - box / 2f), box, box, scale);

        // The layer position is in the key because the shape is painted in layer-local pixels; if
        // the window is resized and the layer moves, the raster must be repainted.
        String key = style + ":" + bold + ":" + gap + ":" + color + ":" + Float.floatToIntBits(s)
                + ":" + layer.x() + ":" + layer.y();
        if (!key.equals(lastKey)) {
            layer.invalidate();
            lastKey = key;
        }

        // Center relative to the layer's integer origin; the fractional part keeps the mark
        // exactly at the framebuffer center.
        float ox = cx - layer.x(); // local-raster coordinates of the real-pixel center
        float oy = cy - layer.y();
        // Copied into a local because the lambda needs effectively final values.
        float fs = s;
        layer.paintIfDirty(p -> paintShape(p, ox, oy, style, bold, gap, fs, ink(color)));
        layer.blit(g, scale);

        if (E2E) {
            e2eLastDraw = style + ":" + (bold ? 2 : 1) + ":" + (gap ? 3 : 0);
            e2eDraws++;
        }

        // The vanilla indicator is drawn here because replacing the element removes the vanilla
        // one.
        if (mc.options.attackIndicator().get() == AttackIndicatorStatus.CROSSHAIR)
            drawAttackIndicator(g, mc);
    }

    /** True when the spectator's target is an entity or block that provides a menu. */
    private static boolean spectatorAims(Minecraft mc) {
        HitResult hit = mc.hitResult;
        if (hit == null)
            return false;
        if (hit.getType() == HitResult.Type.ENTITY)
            return ((EntityHitResult) hit).getEntity() instanceof MenuProvider;
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = ((BlockHitResult) hit).getBlockPos();
            Level level = mc.level;
            return level != null && level.getBlockState(pos).getMenuProvider(level, pos) != null;
        }
        return false;
    }

    private static Color ink(String color) {
        return switch (color) {
            case "ember" -> new Color(0xFF6A3D);
            case "aqua" -> new Color(0x4DD7E6);
            case "lime" -> new Color(0x8CE87C);
            case "violet" -> new Color(0xB388FF);
            default -> Ink.TEXT_HI;
        };
    }

    // ---- shapes, in layer-local pixels ----

    private static void paintShape(Graphics2D g, float cx, float cy,
                                   String style, boolean bold, boolean gap, float s, Color ink) {
        float w = (bold ? 3.0f : 1.6f) * s; // stroke width, scaled
        Area shape = switch (style) {
            case "dot" -> dotShape(cx, cy, bold, s);
            case "circle" -> circleShape(cx, cy, w, gap, s);
            default -> crossShape(cx, cy, w, gap, s);
        };
        // Dark halo around the shape, built as an area so both passes are plain fills.
        Area halo = new Area(new BasicStroke(2.6f * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(shape));
        halo.add(shape);
        g.setColor(HALO);
        g.fill(halo);
        g.setColor(ink);
        g.fill(shape);
    }

    private static Area crossShape(float cx, float cy, float w, boolean gap, float s) {
        BasicStroke stroke = new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Area area = new Area();
        if (gap) {
            float in = 3.6f * s;
            float out = 9.4f * s;
            area.add(new Area(stroke.createStrokedShape(new Line2D.Float(cx, cy - out, cx, cy - in))));
            area.add(new Area(stroke.createStrokedShape(new Line2D.Float(cx, cy + in, cx, cy + out))));
            area.add(new Area(stroke.createStrokedShape(new Line2D.Float(cx - out, cy, cx - in, cy))));
            area.add(new Area(stroke.createStrokedShape(new Line2D.Float(cx + in, cy, cx + out, cy))));
        } else {
            float arm = 8.2f * s;
            area.add(new Area(stroke.createStrokedShape(new Line2D.Float(cx, cy - arm, cx, cy + arm))));
            area.add(new Area(stroke.createStrokedShape(new Line2D.Float(cx - arm, cy, cx + arm, cy))));
        }
        return area;
    }

    private static Area dotShape(float cx, float cy, boolean bold, float s) {
        float d = (bold ? 5.8f : 4.6f) * s;
        return new Area(new Ellipse2D.Float(cx - d / 2f, cy - d / 2f, d, d));
    }

    private static Area circleShape(float cx, float cy, float w, boolean gap, float s) {
        float r = (gap ? 9.0f : 7.0f) * s; // the gap option widens the ring
        return new Area(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(new Ellipse2D.Float(cx - r, cy - r, 2f * r, 2f * r)));
    }

    // ---- vanilla attack indicator under the mark ----

    private static void drawAttackIndicator(GuiGraphicsExtractor g, Minecraft mc) {
        float charge = mc.player.getAttackStrengthScale(0);
        boolean full = false;
        // Full is only shown for a living target at full charge, when the item's attack delay is
        // above 5 ticks and, if the item has an attack range, the hit point is within it.
        if (mc.crosshairPickEntity instanceof LivingEntity living && charge >= 1.0F) {
            full = mc.player.getCurrentItemAttackStrengthDelay() > 5.0f && living.isAlive();
            AttackRange range = mc.player.getActiveItem().get(DataComponents.ATTACK_RANGE);
            if (full && range != null)
                full = mc.hitResult != null && range.isInRange(mc.player, mc.hitResult.getLocation());
        }
        int x = g.guiWidth() / 2 - 8;
        // Sits 16 GUI pixels below the center, under the mark.
        int y = g.guiHeight() / 2 - 7 + 16;
        if (full) {
            g.blitSprite(RenderPipelines.CROSSHAIR, INDICATOR_FULL, x, y, 16, 16);
        } else if (charge < 1.0F) {
            // Progress width in sprite pixels; a charge of 0.5 gives 8 of the 16.
            int w = (int) (charge * 17.0f);
            g.blitSprite(RenderPipelines.CROSSHAIR, INDICATOR_BACKGROUND, x, y, 16, 4);
            g.blitSprite(RenderPipelines.CROSSHAIR, INDICATOR_PROGRESS, 16, 4, 0, 0, x, y, w, 4);
        }
    }
}
