package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioClient;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Join clock: logs the time from the intent to enter a world (a singleplayer world open or a
 * multiplayer connect) to the first in-game frame without a screen, split into the login leg (up to
 * the play-phase join) and the terrain leg (from the join to in game).
 */
public final class JoinSpan {
    private JoinSpan() {
    }

    // written from connection events and screen changes, read on screen changes
    private static volatile long clickAt;
    private static volatile long loginAt;
    private static volatile boolean multiplayer;

    public static void init() {
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN
                .register((handler, sender, client) -> noteLogin());
        // a disconnect clears any pending span
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> reset());
    }

    /** Span start for a singleplayer world. */
    public static void noteWorldOpen() {
        clickAt = System.currentTimeMillis();
        loginAt = 0;
        multiplayer = false;
    }

    private static void noteLogin() {
        // Only the first join after a start counts, and a join with no start pending is ignored.
        if (clickAt != 0 && loginAt == 0) {
            loginAt = System.currentTimeMillis();
        }
    }

    private static void reset() {
        clickAt = 0;
        loginAt = 0;
    }

    /**
     * A {@code ConnectScreen} starts a multiplayer span; closing to in game (no screen) after the join
     * logs the span; reaching the title screen before the join abandons it.
     */
    public static void noteScreen(Screen screen) {
        // A multiplayer span starts over on every connect screen, discarding any span already
        // pending.
        if (screen instanceof ConnectScreen) {
            clickAt = System.currentTimeMillis();
            loginAt = 0;
            multiplayer = true;
            return;
        }
        if (clickAt == 0) {
            return;
        }
        // A screenless frame before the join, such as the moment after a world opens, leaves the
        // span open.
        if (screen == null && loginAt != 0) {
            long now = System.currentTimeMillis();
            // The volatiles are copied before reset(), so the logged legs come from a single
            // consistent reading.
            long click = clickAt;
            long login = loginAt;
            reset();
            DorlavioClient.LOGGER.info(String.format(
                    "join: click-to-ingame %.1fs (login %.1fs, terrain %.1fs) [%s]",
                    (now - click) / 1000.0,
                    (login - click) / 1000.0,
                    (now - login) / 1000.0,
                    multiplayer ? "multiplayer" : "singleplayer"));
        } else if (screen instanceof net.minecraft.client.gui.screens.TitleScreen && loginAt == 0) {
            // the join aborted before the play phase
            reset();
        }
    }
}
