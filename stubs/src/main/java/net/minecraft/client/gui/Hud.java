// Stand-in for the game's net.minecraft.client.gui.Hud: not the real game. Its extract runs Fabric's
// HUD elements, then the player list while its key is held; the vanilla parts (chat, boss bars, debug
// overlay) are plain holders.
package net.minecraft.client.gui;

import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public class Hud {
    private final ChatComponent chat = new ChatComponent();
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    private final Minecraft minecraft;
    private boolean hidden;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (hidden) return;
        HudElementRegistryImpl.render(graphics, deltaTracker);
        // The player list while its key is held, over the HUD.
        var connection = minecraft.getConnection();
        if (minecraft.options.keyPlayerList.isDown() && connection != null) {
            tabList.extractRenderState(graphics, graphics.guiWidth(), connection.getOnlinePlayers());
        }
    }

    /** The crosshair sprite lives in the game's GUI atlas, which the stand-in has not: nothing is drawn. */
    private void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    /** Nothing shows the message in the stand-in; GuiAccess finds this method by reflection. */
    public void setOverlayMessage(Component message, boolean animateColor) {
    }

    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        // the stand-in has no effect registry names; the sprite is not drawn anyway
        return Identifier.withDefaultNamespace("mob_effect/" + Integer.toHexString(System.identityHashCode(effect.value())));
    }
}
