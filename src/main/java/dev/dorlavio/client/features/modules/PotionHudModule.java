package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.GuiAccess;
import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.Typeface;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;

import org.joml.Matrix3x2fStack;

/**
 * Active potion effects as a vertical stack of flat rows: the effect's own icon in a dark well,
 * the amplified name, and its remaining time alone on the trailing edge — time is the thing you
 * are reading, so it gets the bold voice.
 */
public final class PotionHudModule extends HudModule {

    private static final float ROW = 26;
    private static final float PAD = 8;

    @Override public HudAnchor defaultAnchor() { return HudAnchor.TOP_RIGHT; }
    @Override public float defaultOffsetY() { return 60; }

    public PotionHudModule() { super("effects", "Effects", "Your active potion effects and how long they last."); }

    // Cached: re-reading every frame is waste, but reading only when the count changes would miss
    // a potion swapped for another. Re-sample once per player tick instead.
    private List<MobEffectInstance> cachedEffects = List.of();
    private String cachedKey = "";
    private float cachedWidth = 168;
    private int cachedTick = Integer.MIN_VALUE;
    private int cachedPlayerId = Integer.MIN_VALUE;

    /** The active effects, re-sampled once per tick along with the width and content key. */
    private List<MobEffectInstance> effects(Minecraft mc) {
        if (mc.player == null) { cachedTick = Integer.MIN_VALUE; return List.of(); }
        // Keyed on entity id and tick like the other tick-cached modules, so a respawn refreshes
        // even at a repeated tickCount.
        if (mc.player.tickCount != cachedTick || mc.player.getId() != cachedPlayerId) {
            cachedTick = mc.player.tickCount;
            cachedPlayerId = mc.player.getId();
            // Copied into a fresh list so sorting never touches the player's own collection.
            List<MobEffectInstance> list = new ArrayList<>(mc.player.getActiveEffects());
            // Longest remaining first.
            list.sort(Comparator.comparingInt(MobEffectInstance::getDuration).reversed());
            cachedEffects = list;
            // The width and key are rebuilt in the same pass so all three agree for the tick.
            cachedWidth = measure(list);
            StringBuilder key = new StringBuilder(48);
            // The key holds every visible string, so a changed timer or amplifier forces a
            // repaint.
            for (MobEffectInstance e : list) key.append(name(e)).append(timer(e)).append(';');
            cachedKey = key.toString();
        }
        return cachedEffects;
    }

    @Override
    public boolean transientWidget() { return true; }

    @Override
    public boolean visible(Minecraft mc) {
        return !effects(mc).isEmpty();
    }

    private static final float NAME_X = 32, NAME_MAX = 190;

    private static Font nameFont(float s) { return Typeface.regular(12f * s, 0f); }
    private static Font timerFont(float s) { return Typeface.semibold(12f * s, 0.01f); }

    @Override
    public float widthDp(Minecraft mc) { effects(mc); return cachedWidth; }

    /** The widest row (name capped at NAME_MAX, plus its timer), with a minimum width. */
    private float measure(List<MobEffectInstance> list) {
        float widest = 0;
        for (MobEffectInstance e : list) {
            float name = Math.min(NAME_MAX, Typeface.width(nameFont(1f), name(e)));
            widest = Math.max(widest, name + 10 + Typeface.width(timerFont(1f), timer(e)));
        }
        // Never under 168dp, which also holds when no effects are active.
        return Math.max(168, NAME_X + widest + PAD);
    }

    @Override
    public float heightDp(Minecraft mc) { return 16 + effects(mc).size() * ROW; }

    private static String timer(MobEffectInstance effect) {
        if (effect.isInfiniteDuration()) return "∞";
        // Durations are in ticks, 20 a second; 1250 ticks is 62 seconds and shows "1:02".
        int seconds = effect.getDuration() / 20;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String name(MobEffectInstance effect) {
        String base = effect.getEffect().value().getDisplayName().getString();
        int amp = effect.getAmplifier();
        return amp > 0 ? base + " " + (amp + 1) : base;
    }

    @Override
    public Object contentKey(Minecraft mc) { effects(mc); return cachedKey; }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        plate(g, w, h, s);

        float y = 8 * s;
        Font nameFont = nameFont(s);
        Font timerFont = timerFont(s);
        for (MobEffectInstance effect : effects(mc)) {
            float cy = y + ROW * s / 2;
            // The dark well behind the icon; the icon itself is drawn in extractSprites().
            Ink.fillRound(g, 8 * s, cy - 9 * s, 18 * s, 18 * s, 5 * s, Ink.WELL);

            boolean urgent = !effect.isInfiniteDuration() && effect.getDuration() < 200; // under 10s

            // The name is fitted to the room the time column leaves.
            String time = timer(effect);
            float tw = Typeface.width(g, timerFont, time);
            Typeface.drawCentered(g, nameFont,
                    Typeface.fit(nameFont, name(effect), w - PAD * s - tw - 10 * s - NAME_X * s),
                    NAME_X * s, cy, Ink.TEXT_HI, false);
            Typeface.drawCentered(g, timerFont, time,
                    w - PAD * s - tw, cy, urgent ? Ink.TEXT_HI : Ink.TEXT_LOW, false);

            y += ROW * s;
        }
    }

    @Override
    public void extractSprites(GuiGraphicsExtractor g, Minecraft mc, float pxX, float pxY, int guiScale, float s) {
        // Must step rows by the same 8dp top inset and ROW as paint so each icon lands in its
        // well.
        float y = pxY + 8 * s;
        for (MobEffectInstance effect : effects(mc)) {
            Identifier sprite = GuiAccess.effectSprite(effect.getEffect());
            if (sprite != null) {
                float iconPx = 18 * s, cy = y + ROW * s / 2;
                Matrix3x2fStack pose = g.pose();
                pose.pushMatrix();
                pose.translate((pxX + 8 * s) / guiScale, (cy - iconPx / 2) / guiScale);
                // Pose units are GUI pixels, so the 18px sprite is scaled from 18*s screen pixels
                // back through guiScale.
                float factor = iconPx / (18f * guiScale);
                pose.scale(factor, factor);
                g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, 0, 0, 18, 18);
                pose.popMatrix();
            }
            y += ROW * s;
        }
    }
}
