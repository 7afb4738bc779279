package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.features.ServerRules;
import dev.dorlavio.client.ui.slate.Ink;

import java.awt.Graphics2D;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Auto-holds the sprint key while enabled AND the player's input is grabbed. Where the server
 * rules suppress sprinting, or an active emote drives walking, it lets go of the key instead.
 */
public final class ToggleSprintModule extends HudModule {

    public ToggleSprintModule() {
        super("sprint", "Toggle Sprint",
                "Sprint without holding the key down. Some servers count auto-sprint as automation "
                        + "— pick what happens there.");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("hud", "Show status", true),
                ModuleOption.choice("flagged", "On flagged servers", "off", "off", "keep"));
    }

    @Override
    public void tick(Minecraft mc) {
        // Input counts as active while the mouse is grabbed (gameplay, no screen open).
        boolean inputActive = mc.mouseHandler.isMouseGrabbed() || Boolean.getBoolean("dorlavio.e2e");
        // Suppression is checked before the enabled flag, so the key is released even while the
        // module is on.
        if (ServerRules.sprintSuppressed()) {
            mc.options.keySprint.setDown(false);
            return;
        }
        var emote = dev.dorlavio.client.emotes.EmoteEngine.active();
        // While an emote drives the walking, the key is forced up for as long as the emote is
        // active.
        if (emote != null && emote.autoWalk()) {
            mc.options.keySprint.setDown(false);
            return;
        }
        // Nothing ever sets the key down to false here. Releasing it is left to suppression,
        // emotes or onToggled.
        if (enabled() && mc.player != null && inputActive) {
            mc.options.keySprint.setDown(true);
        }
    }

    @Override
    public void onToggled(boolean enabled, Minecraft mc) {
        // Turning off must release the held key, or the sprint would stay stuck on.
        if (!enabled) mc.options.keySprint.setDown(false);
    }

    @Override
    public HudAnchor defaultAnchor() {
        return HudAnchor.BOTTOM_LEFT;
    }


    @Override
    public float defaultOffsetY() {
        return 60f;
    }

    @Override
    public boolean visible(Minecraft mc) {
        return boolOption("hud") && mc.player != null;
    }

    // widthDp and paint derive the text from the same state string, so the measured width
    // always matches what is drawn.
    private static String stateText(Minecraft mc) {
        return mc.player != null && mc.player.isSprinting() ? "Sprinting" : "Sprint held";
    }

    private static java.awt.Font stateFont(float s) {
        return dev.dorlavio.client.ui.slate.Typeface.regular(12f * s, 0.01f);
    }

    // The text starts at 22, right of the status dot, and ends a pad short of the right edge.
    private static final float TEXT_X = 22f, PAD_R = 12f;

    @Override
    public float widthDp(Minecraft mc) {
        float text = dev.dorlavio.client.ui.slate.Typeface.width(stateFont(1f), stateText(mc));
        // The width is measured at scale 1 in dp, using the same font and text as paint.
        return Math.max(118f, TEXT_X + text + PAD_R);
    }

    @Override
    public float heightDp(Minecraft mc) {
        return 26f;
    }

    @Override
    public Object contentKey(Minecraft mc) {
        // The redraw key is just the sprinting flag, which matches the only state that paint
        // shows.
        return mc.player != null && mc.player.isSprinting();
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        plate(g, w, h, s);
        boolean sprinting = mc.player != null && mc.player.isSprinting();
        float cy = h / 2f;
        g.setColor(sprinting ? Ink.TEXT_HI : Ink.TEXT_LOW);
        float r = 2.5f * s;
        // This draws a dot of radius 2.5 centred at x=12, to the left of the text, which starts at
        // 22.
        g.fill(new java.awt.geom.Ellipse2D.Float(12f * s - r, cy - r, r * 2f, r * 2f));
        java.awt.Font font = stateFont(s);
        dev.dorlavio.client.ui.slate.Typeface.drawCentered(g, font,
                dev.dorlavio.client.ui.slate.Typeface.fit(font, stateText(mc), w - (TEXT_X + PAD_R) * s),
                TEXT_X * s, cy, sprinting ? Ink.TEXT_HI : Ink.TEXT_MID, false);
    }
}
