package dev.dorlavio.client.ui;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Drops the Dorlavio button into the in-game pause menu. "Open Dorlavio" slots in just below
 * "Return to Game"; the rows beneath it shift down one row to make room.
 *
 * <p>Branches on {@code showsPauseMenu()} — the pause screen without its menu is left alone.</p>
 */
public final class PauseMenuHook {

    private PauseMenuHook() {}

    /** Pixel height of one row; the gap the "Open Dorlavio" button shifts in. */
    private static final int ROW_H = 24;

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // The pause screen without its menu has no buttons to rearrange.
            if (!(screen instanceof PauseScreen pause) || !pause.showsPauseMenu()) return;
            List<AbstractWidget> widgets = Screens.getWidgets(screen);
            if (widgets.isEmpty()) return;
            // MIN_VALUE serves as "not found"; no widget can sit at that y.
            int rtgY = Integer.MIN_VALUE;
            for (AbstractWidget b : widgets) {
                if (b.getMessage().getContents() instanceof TranslatableContents tc
                        && "menu.returnToGame".equals(tc.getKey())) { rtgY = b.getY(); break; }
            }
            if (rtgY == Integer.MIN_VALUE) return;   // no "Return to Game" button to dock under
            final int SHIFT = ROW_H;
            // Every widget below "Return to Game" moves down one row, leaving a free row for the
            // new button.
            for (AbstractWidget b : widgets) if (b.getY() > rtgY) b.setY(b.getY() + SHIFT);
            int pw = 204;
            widgets.add(Button
                    .builder(Component.translatable("menu.dorlavio.open"),
                            b -> client.setScreenAndShow(new DorlavioScreen()))
                    .bounds((w - pw) / 2, rtgY + SHIFT, pw, 20).build());
        });
    }
}
