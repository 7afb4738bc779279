/*
 * Runs a scripted end-to-end client session, enabled only by the dorlavio.e2e system property, and
 * drives it from the end of each client tick. The script waits on the menu, then opens or creates
 * a fixed flat creative world and counts ticks once a player exists. Each tick number triggers one
 * step: a chat command, a screen, a synthetic mouse event, a screenshot, or an HTTP call to the
 * presence and admin services. Further dorlavio.e2e.* properties pick one alternative timeline in
 * place of the default one. HTTP runs on daemon threads that write volatile static fields, and
 * later ticks read those fields and log the results as OK or FAILED.
 */
package dev.dorlavio.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.api.cosmetics.GeometryCosmetic;
import dev.dorlavio.client.cosmetics.CosmeticsCatalog;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.Loadout;
import dev.dorlavio.client.cosmetics.RemoteLoadouts;
import dev.dorlavio.client.cosmetics.packs.PackData;
import dev.dorlavio.client.emotes.Emote;
import dev.dorlavio.client.emotes.EmoteCatalog;
import dev.dorlavio.client.emotes.EmoteData;
import dev.dorlavio.client.emotes.EmoteEngine;
import dev.dorlavio.client.emotes.RemoteEmotes;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.presence.DorlavioPresence;
import dev.dorlavio.client.store.ContentManifest;
import dev.dorlavio.client.store.Entitlements;
import dev.dorlavio.client.store.StoreCatalog;
import dev.dorlavio.client.ui.EmoteWheelScreen;
import dev.dorlavio.client.ui.HudEditorScreen;
import dev.dorlavio.client.ui.DorlavioPacksScreen;
import dev.dorlavio.client.ui.DorlavioScreen;
import dev.dorlavio.client.ui.DorlavioShadersScreen;
import dev.dorlavio.client.ui.DorlavioVideoScreen;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Live-proof hook. Only runs when dorlavio.e2e=true. Flips third person, arms the
 * HUD modules and grabs screenshots so the run has something to look at.
 */
public final class DorlavioE2E {
    /**
     * Name of the save folder and of the level. The world is opened when saves/<name>/level.dat
     * exists under the game directory, and created otherwise.
     */
    private static final String WORLD = "dorlavio-e2e";
    /**
     * Ticks spent on the menu before the world is requested. At the usual 20 client ticks a second
     * this is about three seconds.
     */
    private static final int MENU_SETTLE_TICKS = 60;

    /**
     * Latch so the world is opened or created once. Because it short-circuits the check in tick,
     * menuTicks also stops counting once this is set.
     */
    private static boolean worldRequested;
    /**
     * Latch for the one-time in-world setup: camera, pause-on-focus-loss, tutorial and module
     * switches.
     */
    private static boolean inWorldAnnounced;
    /**
     * Counts ticks spent on the menu while no player exists, compared against MENU_SETTLE_TICKS.
     */
    private static int menuTicks;
    /**
     * The clock every timeline keys on. It is bumped before dispatch, so the first in-world tick
     * sees 1 and a step at tick N runs exactly once.
     */
    private static int inWorldTicks;

    private DorlavioE2E() {}

    /**
     * Saves a screenshot of the main render target under the game directory. It first asks the
     * game renderer for the target. When that method is absent at runtime, it looks up a public
     * getMainRenderTarget on Minecraft reflectively. If both fail it logs and returns without a
     * shot, so a missing accessor costs only the image and the script keeps running.
     */
    private static void grab(Minecraft mc, String name) {
        RenderTarget main;
        try {
            main = mc.gameRenderer.mainRenderTarget();
        } catch (NoSuchMethodError ignore) {
            // Older builds only expose the target on Minecraft itself.
            try {
                // publicLookup can only find a public method. invoke returns an untyped value, so
                // the result is cast back to RenderTarget.
                main = (RenderTarget) MethodHandles.publicLookup()
                        .findVirtual(Minecraft.class, "getMainRenderTarget", MethodType.methodType(RenderTarget.class))
                        .invoke(mc);
            } catch (Throwable t) {
                DorlavioClient.LOGGER.error("Dorlavio e2e: no render target accessor", t);
                return;
            }
        }
        // The completion callback ignores the game's message and only logs the requested file
        // name.
        Screenshot.grab(mc.gameDirectory, name, main, 1,
                message -> DorlavioClient.LOGGER.info("Dorlavio e2e: screenshot {} saved", name));
    }

    /**
     * Entry point. It registers the tick handler once, and only when the property is set, so a
     * normal launch gains no listener at all.
     */
    public static void init() {
        // Off unless the JVM runs with -Ddorlavio.e2e=true; nothing registers otherwise.
        if (!Boolean.getBoolean("dorlavio.e2e")) {
            return;
        }
        DorlavioClient.LOGGER.info("Dorlavio e2e hook armed");
        // The handler stays registered for the whole session. Every later step is chosen inside
        // tick from the counters, not by adding or removing listeners.
        ClientTickEvents.END_CLIENT_TICK.register(DorlavioE2E::tick);
    }

    /**
     * The screen the script last opened or captured. Steps that close a screen later rely on an
     * earlier step having set it, and several of them call onClose without a null check. It is set
     * back to null once the screen is closed.
     */
    private static Screen openedScreen;
    /** Drag proof state: from/to screen points. */
    private static double[] packDragFrom;
    /**
     * Target point of the pack drag, set together with packDragFrom and cleared with it after the
     * drop.
     */
    private static double[] packDragTo;
    /**
     * Start point of the render-distance slider drag. A non-null value is what lets the drag,
     * screenshot and release ticks 1182–1198 run.
     */
    private static double[] videoDragFrom;
    /**
     * End point of the slider drag, on the same slider row at fraction 0.80.
     */
    private static double[] videoDragTo;

    /** Proves the Video door end to end: takeover, presets land, sliders move,
     *  the sodium write path and door. Restores every option it touched. */
    private static void videoProof(Minecraft mc) {
        // Short alias for the live options. Every read and write in the video proof goes through
        // it.
        var o = mc.options;
        // The snapshot is taken before the screen opens, so restoreVideoOptions at tick 1320 can
        // put back exactly what the preset and slider steps change.
        if (inWorldTicks == 1100) {
            // Open the vanilla door like any game would.
            videoSnapshot = snapshotVideoOptions(o);
            // Opens the vanilla video settings screen with a null parent, the way the game would.
            // The next step then checks whether the client replaced it.
            mc.setScreenAndShow(new net.minecraft.client.gui.screens.options.VideoSettingsScreen(null, mc, o));
            DorlavioClient.LOGGER.info("Dorlavio e2e: vanilla video settings opened (expecting takeover)");
        } else if (inWorldTicks == 1150) {
            // Fifty ticks later the current screen is read back. Later clicks in this proof go to
            // this captured instance.
            openedScreen = mc.gui.screen();
            boolean hooked = openedScreen instanceof DorlavioVideoScreen;
            DorlavioClient.LOGGER.info("Dorlavio e2e: video screen takeover {} (screen now {})",
                    hooked ? "OK" : "FAILED", openedScreen == null ? "null" : openedScreen.getClass().getSimpleName());
            grab(mc, "dorlavio-video.png");
        } else if (inWorldTicks == 1160) {
            // PvP preset card, real click through the screen.
            if (openedScreen instanceof DorlavioVideoScreen ps) {
                // Asks the screen for the centre of preset card 0. A null point means the card was
                // not laid out, and the click is skipped; the check at 1170 then reports whatever
                // the options still hold.
                double[] pt = ps.e2ePresetPoint(0);
                if (pt != null) {
                    // A press followed by a release at the same point with button 0 makes a full
                    // left click, which is what the card reacts to.
                    ps.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(pt[0], pt[1],
                            new net.minecraft.client.input.MouseButtonInfo(0, 0)), false);
                    ps.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(pt[0], pt[1],
                            new net.minecraft.client.input.MouseButtonInfo(0, 0)));
                    DorlavioClient.LOGGER.info("Dorlavio e2e: pvp preset card clicked");
                }
            }
        } else if (inWorldTicks == 1170) {
            // What the PvP preset must have written.
            var tier = dev.dorlavio.client.video.HardwareProbe.get().tier;
            int rd = dev.dorlavio.client.video.VideoPresets.PVP.renderDistance(tier);
            int fps = dev.dorlavio.client.video.VideoPresets.PVP.fpsCap();
            // Every listed option must match what the preset writes. The frame cap must equal the
            // preset's cap and also be below 260; a failed check still logs the actual values next
            // to the wanted ones.
            boolean ok = o.cloudStatus().get() == net.minecraft.client.CloudStatus.OFF
                    && ((Integer) o.framerateLimit().get()) == fps && fps < 260
                    && !(Boolean) o.enableVsync().get()
                    && o.particles().get() == net.minecraft.server.level.ParticleStatus.DECREASED
                    && ((Integer) o.renderDistance().get()) == rd
                    && !(Boolean) o.bobView().get()
                    && o.prioritizeChunkUpdates().get() == net.minecraft.client.PrioritizeChunkUpdates.PLAYER_AFFECTED;
            DorlavioClient.LOGGER.info("Dorlavio e2e: pvp preset apply {} (tier {}, rd {} want {}, fps {} want {} @{}Hz, clouds {})",
                    ok ? "OK" : "FAILED", tier, o.renderDistance().get(), rd,
                    o.framerateLimit().get(), fps, mc.getWindow().getRefreshRate(), o.cloudStatus().get());
            grab(mc, "dorlavio-video-pvp.png");
        } else if (inWorldTicks == 1180) {
            // Drag the render-distance slider for real.
            if (openedScreen instanceof DorlavioVideoScreen ps) {
                // Current render distance, used to place the press on the slider where the knob
                // already sits.
                int rd = (Integer) o.renderDistance().get();
                // Maps render distance onto a 0–1 slider fraction over a 2..32 range. For example,
                // rd 12 gives 10/30 ≈ 0.333.
                float frac = (rd - 2) / 30f;
                videoDragFrom = ps.e2eSliderPoint("renderDistance", frac);
                // Fraction 0.80 on the same mapping is 2 + 0.8 × 30 = 26, the value the check at
                // tick 1204 expects.
                videoDragTo = ps.e2eSliderPoint("renderDistance", 0.80f);
                // A null start point means the slider was not found. The drag and release steps
                // are then skipped through their own null checks.
                if (videoDragFrom != null) {
                    ps.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(videoDragFrom[0], videoDragFrom[1],
                            new net.minecraft.client.input.MouseButtonInfo(0, 0)), false);
                    DorlavioClient.LOGGER.info("Dorlavio e2e: render-distance slider armed at {}", rd);
                }
            }
        } else if (inWorldTicks >= 1182 && inWorldTicks <= 1194 && videoDragFrom != null) {
            if (openedScreen instanceof DorlavioVideoScreen ps) {
                // t runs from 0 at tick 1182 to 1 at tick 1194 in twelfths, so the knob moves in
                // thirteen even steps. y stays fixed because the slider is horizontal.
                float t = (inWorldTicks - 1182) / 12f;
                double x = videoDragFrom[0] + (videoDragTo[0] - videoDragFrom[0]) * t;
                ps.mouseDragged(new net.minecraft.client.input.MouseButtonEvent(x, videoDragFrom[1],
                        new net.minecraft.client.input.MouseButtonInfo(0, 0)), 0, 0);
            }
        } else if (inWorldTicks == 1196 && videoDragFrom != null) {
            // The shot is taken while the button is still held, before the release at 1198.
            grab(mc, "dorlavio-video-slider.png");
        } else if (inWorldTicks == 1198 && videoDragFrom != null) {
            if (openedScreen instanceof DorlavioVideoScreen ps) {
                // The release goes to the drag target so the slider ends where the drag ended.
                ps.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(videoDragTo[0], videoDragTo[1],
                        new net.minecraft.client.input.MouseButtonInfo(0, 0)));
            }
            // Clearing both points turns the drag gates false for all later ticks.
            videoDragFrom = videoDragTo = null;
        } else if (inWorldTicks == 1204) {
            int rd = (Integer) o.renderDistance().get();
            // A successful drag leaves render distance at 26, and a manual change must also flip
            // the stored preset name to custom.
            boolean moved = rd == 26;
            String preset = dev.dorlavio.client.features.FeaturesConfig.get().optionRaw("video", "preset", "");
            DorlavioClient.LOGGER.info("Dorlavio e2e: slider drag {} (rd {}), preset now '{}' {}",
                    moved ? "OK" : "FAILED", o.renderDistance().get(), preset,
                    "custom".equals(preset) ? "OK" : "FAILED");
        } else if (inWorldTicks == 1210) {
            // Scroll the card list to the bottom so the groups are in frame.
            if (openedScreen instanceof DorlavioVideoScreen ps) {
                ps.e2eScroll(1_000_000f);
            }
        } else if (inWorldTicks == 1240) {
            grab(mc, "dorlavio-video-groups.png");
        } else if (inWorldTicks == 1242) {
            // Sodium write path: click Entity Culling, prove sodium-options.json
            // flipped, then flip it back.
            if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("sodium")) {
                // Clicks through openedScreen as captured at tick 1150. If that screen has gone,
                // clickVideoToggle only logs a skip.
                clickVideoToggle("entityCulling");
            } else {
                DorlavioClient.LOGGER.info("Dorlavio e2e: sodium write check skipped (no sodium)");
            }
        } else if (inWorldTicks == 1245) {
            if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("sodium")) {
                // The match is a plain substring test, so it depends on the file holding the key,
                // a colon and one space before the value exactly as written here.
                boolean off = sodiumJsonSays("\"use_entity_culling\": false");
                DorlavioClient.LOGGER.info("Dorlavio e2e: sodium write {} (entity culling -> false on disk)",
                        off ? "OK" : "FAILED");
                // A second click flips entity culling back, and tick 1248 checks that the file
                // reads true again.
                clickVideoToggle("entityCulling");
            }
        } else if (inWorldTicks == 1248) {
            if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("sodium")) {
                boolean on = sodiumJsonSays("\"use_entity_culling\": true");
                DorlavioClient.LOGGER.info("Dorlavio e2e: sodium write restore {} (entity culling -> true on disk)",
                        on ? "OK" : "FAILED");
            }
        } else if (inWorldTicks == 1250) {
            // Close our door, open sodium's door (when present), prove the takeover.
            if (openedScreen != null) {
                // Closing our screen before opening the sodium one means the takeover at 1300 is
                // observed on a fresh screen.
                openedScreen.onClose();
                openedScreen = null;
            }
        } else if (inWorldTicks == 1260) {
            if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("sodium")) {
                try {
                    // Loading the class by name lets this code run without a compile-time
                    // dependency on sodium. It is reached only when the mod is loaded.
                    Class<?> sc = Class.forName("net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen");
                    // Invokes the static createScreen(Screen) with one null parent. Wrapping the
                    // null in an Object array keeps it from being read as a null argument array.
                    Object screen = sc.getMethod("createScreen", Screen.class).invoke(null, new Object[]{null});
                    mc.setScreenAndShow((Screen) screen);
                    DorlavioClient.LOGGER.info("Dorlavio e2e: sodium video screen opened (expecting takeover)");
                } catch (Throwable t) {
                    DorlavioClient.LOGGER.info("Dorlavio e2e: sodium door FAILED to construct: {}", t.toString());
                }
            } else {
                DorlavioClient.LOGGER.info("Dorlavio e2e: sodium not in this run — sodium door skipped");
            }
        } else if (inWorldTicks == 1300) {
            if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("sodium")) {
                // Forty ticks after opening the sodium screen, the current screen is checked for
                // the client's replacement, shot, and closed again.
                openedScreen = mc.gui.screen();
                boolean hooked = openedScreen instanceof DorlavioVideoScreen;
                DorlavioClient.LOGGER.info("Dorlavio e2e: sodium video takeover {} (screen now {})",
                        hooked ? "OK" : "FAILED", openedScreen == null ? "null" : openedScreen.getClass().getSimpleName());
                grab(mc, "dorlavio-video-sodium.png");
                if (openedScreen != null) {
                    openedScreen.onClose();
                    openedScreen = null;
                }
            }
        } else if (inWorldTicks == 1320) {
            // Runs last in the video proof, after both screens are closed, so the restored options
            // are not changed again by an open screen.
            restoreVideoOptions(o);
            DorlavioClient.LOGGER.info("Dorlavio e2e: video options restored as found");
        }
    }

    /** Crosshair proof: first person, the default cross, a bold gapped circle, a
     *  swing charge on the crosshair indicator, and vanilla back when disabled.
     *  Restores every toggle it touched. */
    private static net.minecraft.client.AttackIndicatorStatus attackIndicatorBefore;
    /**
     * Value of the crosshair module's draw counter at the moment the module is disabled. It stays
     * -1 until tick 1480 records it.
     */
    private static long crosshairDrawsAtDisable = -1;

    private static void crosshairProof(Minecraft mc) {
        // Configuration handle for the crosshair module. The proof switches it on, sets its style
        // options, and puts them back at 1480.
        var config = dev.dorlavio.client.features.FeaturesConfig.get();
        if (inWorldTicks == 1440) {
            // With no registered crosshair module the arming step stops here. The later ticks
            // still run and report FAILED through their own checks.
            if (dev.dorlavio.client.features.FeaturesManager.byId("crosshair") == null) {
                DorlavioClient.LOGGER.info("Dorlavio e2e: crosshair proof FAILED (module not hooked)");
                return;
            }
            // First person — the crosshair only draws here.
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            // The defaults are written back explicitly so the first check at 1450 does not depend
            // on what an earlier run left in the config.
            config.setEnabled("crosshair", true);
            config.setOption("crosshair", "style", "cross");
            config.setOption("crosshair", "bold", "false");
            config.setOption("crosshair", "gap", "false");
            DorlavioClient.LOGGER.info("Dorlavio e2e: crosshair armed, first person");
        } else if (inWorldTicks == 1450) {
            // e2eLastDraw holds the parameters of the module's last draw as a string. The check
            // compares it to the exact string expected for the defaults.
            String params = dev.dorlavio.client.features.modules.CrosshairModule.e2eLastDraw;
            DorlavioClient.LOGGER.info("Dorlavio e2e: crosshair defaults {} (drawn {})",
                    "cross:1:0".equals(params) ? "OK" : "FAILED", params);
            grab(mc, "dorlavio-crosshair.png");
        } else if (inWorldTicks == 1455) {
            // Flips all three options at once. Five ticks later, tick 1460 checks that the draw
            // string changed to the circle form.
            config.setOption("crosshair", "style", "circle");
            config.setOption("crosshair", "bold", "true");
            config.setOption("crosshair", "gap", "true");
            DorlavioClient.LOGGER.info("Dorlavio e2e: crosshair flipped to bold gapped circle");
        } else if (inWorldTicks == 1460) {
            String params = dev.dorlavio.client.features.modules.CrosshairModule.e2eLastDraw;
            DorlavioClient.LOGGER.info("Dorlavio e2e: crosshair circle {} (drawn {})",
                    "circle:2:3".equals(params) ? "OK" : "FAILED", params);
            grab(mc, "dorlavio-crosshair-circle.png");
        } else if (inWorldTicks == 1464) {
            // Swing charge: a heavy weapon, the indicator on the crosshair, and a
            // swing we can time.
            attackIndicatorBefore = mc.options.attackIndicator().get();
            // The previous indicator mode was saved just above, so tick 1480 can put it back.
            mc.options.attackIndicator().set(net.minecraft.client.AttackIndicatorStatus.CROSSHAIR);
            // The command goes to the integrated server, so the sword is in hand some ticks later.
            // The ticker is reset at 1472, eight ticks after.
            mc.player.connection.sendCommand("item replace entity @s weapon.mainhand with minecraft:netherite_sword");
        } else if (inWorldTicks == 1472) {
            // Resets the swing timer on the tick thread, so the charge read three ticks later is
            // measured from a known start.
            mc.player.resetAttackStrengthTicker();
        } else if (inWorldTicks == 1475) {
            // Three ticks after the reset, a netherite sword at attack speed 1.6 needs about 12.5
            // ticks to recharge fully. A scale below 1 is therefore expected.
            float charge = mc.player.getAttackStrengthScale(0f);
            DorlavioClient.LOGGER.info("Dorlavio e2e: crosshair charge {} (scale {})",
                    charge < 1f ? "OK" : "FAILED", charge);
            grab(mc, "dorlavio-crosshair-charge.png");
        } else if (inWorldTicks == 1480) {
            // Vanilla passthrough: restore options, take the sword, disable — and
            // prove by counting that the custom path stops drawing entirely.
            mc.options.attackIndicator().set(attackIndicatorBefore);
            // Clears the whole inventory, not only the sword.
            mc.player.connection.sendCommand("clear @s");
            // The counter is captured before disabling, so any draw after this tick shows up as a
            // difference at 1495.
            crosshairDrawsAtDisable = dev.dorlavio.client.features.modules.CrosshairModule.e2eDraws;
            // The module is disabled first, then the options go back to the defaults set at 1440.
            config.setEnabled("crosshair", false);
            config.setOption("crosshair", "style", "cross");
            config.setOption("crosshair", "bold", "false");
            config.setOption("crosshair", "gap", "false");
        } else if (inWorldTicks == 1495) {
            // Fifteen ticks after disabling, an unchanged counter means the custom path drew
            // nothing.
            boolean quiet = dev.dorlavio.client.features.modules.CrosshairModule.e2eDraws
                    == crosshairDrawsAtDisable;
            DorlavioClient.LOGGER.info("Dorlavio e2e: crosshair vanilla passthrough {} (custom path {})",
                    quiet ? "OK" : "FAILED", quiet ? "idle" : "still drawing");
            grab(mc, "dorlavio-crosshair-vanilla.png");
        } else if (inWorldTicks == 1500) {
            // Puts the camera back to the third-person view set on world entry.
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            DorlavioClient.LOGGER.info("Dorlavio e2e: crosshair proof done");
        }
    }

    /**
     * Presses and releases the left button at the toggle the video screen reports for key. It logs
     * and does nothing when the toggle is not found or openedScreen is no longer the video screen.
     */
    private static void clickVideoToggle(String key) {
        if (openedScreen instanceof DorlavioVideoScreen ps) {
            double[] pt = ps.e2eTogglePoint(key);
            if (pt == null) {
                DorlavioClient.LOGGER.info("Dorlavio e2e: toggle '{}' not found", key);
                return;
            }
            ps.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(pt[0], pt[1],
                    new net.minecraft.client.input.MouseButtonInfo(0, 0)), false);
            ps.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(pt[0], pt[1],
                    new net.minecraft.client.input.MouseButtonInfo(0, 0)));
        } else {
            DorlavioClient.LOGGER.info("Dorlavio e2e: toggle click '{}' skipped (screen gone)", key);
        }
    }

    /**
     * Reads sodium-options.json from the loader's config directory as text and tests it for
     * needle. Any read failure, including a missing file, is logged and returns false, so it
     * counts as FAILED at both 1245 and 1248.
     */
    private static boolean sodiumJsonSays(String needle) {
        try {
            java.nio.file.Path p = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                    .resolve("sodium-options.json");
            String text = java.nio.file.Files.readString(p);
            return text.contains(needle);
        } catch (Exception e) {
            DorlavioClient.LOGGER.info("Dorlavio e2e: sodium-options.json unreadable: {}", e.toString());
            return false;
        }
    }

    /**
     * Option values captured at tick 1100. It is non-null only between the snapshot and the
     * restore at 1320.
     */
    private static java.util.Map<String, Object> videoSnapshot;

    /**
     * Records each video option's current value under a short key. The keys must match those
     * restoreVideoOptions reads, since each value there is fetched by key and cast back to its
     * option type.
     */
    private static java.util.Map<String, Object> snapshotVideoOptions(net.minecraft.client.Options o) {
        var m = new java.util.LinkedHashMap<String, Object>();
        m.put("renderDistance", o.renderDistance().get());
        m.put("simulationDistance", o.simulationDistance().get());
        m.put("framerateLimit", o.framerateLimit().get());
        m.put("vsync", o.enableVsync().get());
        m.put("clouds", o.cloudStatus().get());
        m.put("particles", o.particles().get());
        m.put("entityShadows", o.entityShadows().get());
        m.put("vignette", o.vignette().get());
        m.put("bobView", o.bobView().get());
        m.put("biomeBlend", o.biomeBlendRadius().get());
        m.put("mipmap", o.mipmapLevels().get());
        m.put("gamma", o.gamma().get());
        m.put("screenEffect", o.screenEffectScale().get());
        m.put("fovEffect", o.fovEffectScale().get());
        m.put("darkness", o.darknessEffectScale().get());
        m.put("chunkFade", o.chunkSectionFadeInTime().get());
        m.put("entityDistance", o.entityDistanceScaling().get());
        m.put("ao", o.ambientOcclusion().get());
        m.put("cutoutLeaves", o.cutoutLeaves().get());
        m.put("improvedTransparency", o.improvedTransparency().get());
        m.put("inactivity", o.inactivityFpsLimit().get());
        m.put("weatherRadius", o.weatherRadius().get());
        m.put("cloudRange", o.cloudRange().get());
        m.put("textureFiltering", o.textureFiltering().get());
        m.put("anisotropyBit", o.maxAnisotropyBit().get());
        m.put("prioritizeChunks", o.prioritizeChunkUpdates().get());
        m.put("graphicsPreset", o.graphicsPreset().get());
        return m;
    }

    /**
     * Writes every snapshot value back, saves the options file, and drops the snapshot. Without a
     * snapshot it does nothing, so a second call, or a call when tick 1100 never ran, changes
     * nothing.
     */
    private static void restoreVideoOptions(net.minecraft.client.Options o) {
        if (videoSnapshot == null) return;
        var m = videoSnapshot;
        // Each value was boxed by get() in the snapshot. The casts unbox them to the exact types
        // the options expect, so a key renamed in one method and not the other would fail here.
        o.renderDistance().set((int) m.get("renderDistance"));
        o.simulationDistance().set((int) m.get("simulationDistance"));
        o.framerateLimit().set((int) m.get("framerateLimit"));
        o.enableVsync().set((boolean) m.get("vsync"));
        o.cloudStatus().set((net.minecraft.client.CloudStatus) m.get("clouds"));
        o.particles().set((net.minecraft.server.level.ParticleStatus) m.get("particles"));
        o.entityShadows().set((boolean) m.get("entityShadows"));
        o.vignette().set((boolean) m.get("vignette"));
        o.bobView().set((boolean) m.get("bobView"));
        o.biomeBlendRadius().set((int) m.get("biomeBlend"));
        o.mipmapLevels().set((int) m.get("mipmap"));
        o.gamma().set((double) m.get("gamma"));
        o.screenEffectScale().set((double) m.get("screenEffect"));
        o.fovEffectScale().set((double) m.get("fovEffect"));
        o.darknessEffectScale().set((double) m.get("darkness"));
        o.chunkSectionFadeInTime().set((double) m.get("chunkFade"));
        o.entityDistanceScaling().set((double) m.get("entityDistance"));
        o.ambientOcclusion().set((boolean) m.get("ao"));
        o.cutoutLeaves().set((boolean) m.get("cutoutLeaves"));
        o.improvedTransparency().set((boolean) m.get("improvedTransparency"));
        o.inactivityFpsLimit().set((net.minecraft.client.InactivityFpsLimit) m.get("inactivity"));
        o.weatherRadius().set((int) m.get("weatherRadius"));
        o.cloudRange().set((int) m.get("cloudRange"));
        o.textureFiltering().set((net.minecraft.client.TextureFilteringMethod) m.get("textureFiltering"));
        o.maxAnisotropyBit().set((int) m.get("anisotropyBit"));
        o.prioritizeChunkUpdates().set((net.minecraft.client.PrioritizeChunkUpdates) m.get("prioritizeChunks"));
        o.graphicsPreset().set((net.minecraft.client.GraphicsPreset) m.get("graphicsPreset"));
        // Saving persists the restored values, so the next launch starts from the pre-run settings
        // rather than those of the last in-memory step.
        o.save();
        // Cleared so the restore cannot run twice.
        videoSnapshot = null;
    }

    /** The fake Dorlavio player the presence lanes sign in and render next to us. */
    private static final java.util.UUID FAKE_UUID = java.util.UUID.fromString(
            "e2e00000-0000-4000-8000-000000000001");
    /**
     * Session token of the fake player. It is written by the sign-in thread and read by later
     * background calls, which is why it is volatile. It is null when sign-in failed, and the
     * bodies built from it then carry the text null.
     */
    private static volatile String fakeSession;
    /**
     * Wall-clock time just before the fake start-emote publish, or 0 before it. It is the base for
     * startSeenMs.
     */
    private static volatile long emoteSentAt;
    /**
     * Wall-clock time just before the fake stop publish. It is the base for stopSeenMs.
     */
    private static volatile long stopSentAt;
    /**
     * Milliseconds from the start publish until this client first sees the fake player emoting, or
     * -1 while not yet seen.
     */
    private static long startSeenMs = -1;
    /**
     * Milliseconds from the stop publish until the emote is seen to end, or -1. It is measured
     * only after the start was seen.
     */
    private static long stopSeenMs = -1;
    /**
     * Set when the dab emote is seen playing at any tick in its window.
     */
    private static boolean dabSeen;

    /**
     * Adds a client-only fake player beside the local one. It puts a PlayerInfo into the
     * connection's private player map so the player is listed, and a RemotePlayer into the client
     * level so it renders. The entity exists only on this client, so the server never sees it. Any
     * reflection or level failure is logged and the proof goes on without it.
     */
    private static void injectFakePlayer(Minecraft mc) {
        try {
            var profile = new com.mojang.authlib.GameProfile(FAKE_UUID, "DorlavioPal");
            // Private player-info map: puts the fake player in the tab list.
            var field = net.minecraft.client.multiplayer.ClientPacketListener.class
                    .getDeclaredField("playerInfoMap");
            // The field is private, so access checks must be lifted before it can be read.
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            var map = (java.util.Map<java.util.UUID, net.minecraft.client.multiplayer.PlayerInfo>)
                    field.get(mc.getConnection());
            // Uses the same UUID the fake presence session signs in with, so remote loadouts and
            // emotes for that UUID attach to this player.
            map.put(FAKE_UUID, new net.minecraft.client.multiplayer.PlayerInfo(profile, false));

            var fake = new net.minecraft.client.player.RemotePlayer(mc.level, profile);
            // A fixed entity id, so the fake player gets the same id in every run.
            fake.setId(Integer.MAX_VALUE - 7);
            // Places him 1.2 blocks along x and 3 blocks along z from the local player, which is
            // ahead of a player facing yaw 0.
            fake.setPos(mc.player.getX() + 1.2, mc.player.getY(), mc.player.getZ() + 3.0);
            // Yaw 180 faces north, back toward the local player who faces south at yaw 0, so both
            // render facing the camera shots.
            fake.setYRot(180f);
            fake.setYBodyRot(180f);
            fake.setYHeadRot(180f);
            mc.level.addEntity(fake);
            DorlavioClient.LOGGER.info("Dorlavio e2e: fake Dorlavio player injected (tab + level)");
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: fake player injection failed", e);
        }
    }

    /** Entitlement lane results; the final log line is OK only when every check landed. */
    private static volatile boolean palStripOk;
    /**
     * Set when, after the grant, the remote loadout shows the wings on his back.
     */
    private static volatile boolean palGrantOk;
    /**
     * Set when his check of our loadout does not show the wings we tried on without owning them.
     */
    private static volatile boolean ownStripOk;
    /**
     * Set when the signed purchase webhook has granted the wings to this client's entitlements.
     */
    private static volatile boolean webhookOwnOk;
    /**
     * Set when his check sees the bought wings on our back.
     */
    private static volatile boolean webhookSeenOk;

    /**
     * Back slot as his check last reported it: "?" before any check, an item id, "none", or
     * "error".
     */
    private static volatile String palCheckBack = "?";

    /** Entitlement lane: an unowned piece on DorlavioPal is stripped at the watcher,
     *  a grant reveals it, our own unowned try-on stays hidden from him, and a
     *  signed Tebex webhook grants us the piece live. Runs with
     *  dorlavio.e2e.entitlements. */
    private static void entitlementProof(Minecraft mc) {
        // The piece under test, used both in his published loadout and in our own try-on.
        final String wings = "ember_wings";
        // Our own profile UUID, the subject of the own-strip check, the purchase and the final
        // revoke.
        UUID own = mc.getUser().getProfileId();
        // Sign-in and an empty check run on one background thread in order. The check goes out
        // only after the session exists, and serves as a first heartbeat.
        if (inWorldTicks == 40) {
            presenceCall(() -> {
                fakeSession = presenceSignIn("DorlavioPal", FAKE_UUID);
                DorlavioClient.LOGGER.info("Dorlavio e2e: fake session {}", fakeSession != null ? "OK" : "FAILED");
                try {
                    presencePost("/v1/check", "{\"session\":\"" + fakeSession + "\",\"uuids\":[]}");
                } catch (Exception e) {
                    DorlavioClient.LOGGER.error("Dorlavio e2e: fake heartbeat failed", e);
                }
            });
        } else if (inWorldTicks == 80) {
            // Injected 40 ticks after sign-in starts, so the fake player usually appears after his
            // session is live.
            injectFakePlayer(mc);
        } else if (inWorldTicks == 120) {
            // Publishes an owned-free head piece together with the unowned wings. The check at 220
            // expects the head kept and the back stripped for us as watcher.
            presenceCall(() -> presencePublish("{\"head\":\"bear_beanie\",\"back\":\"ember_wings\"}"));
        } else if (inWorldTicks == 220) {
            // A hundred ticks after publishing, the loadout this client holds for him is read. A
            // null back proves the wings were removed before they reached us.
            Loadout seen = RemoteLoadouts.loadoutFor(FAKE_UUID);
            palStripOk = "bear_beanie".equals(seen.idFor(CosmeticSlot.HEAD)) && seen.idFor(CosmeticSlot.BACK) == null;
            DorlavioClient.LOGGER.info("Dorlavio e2e: unowned piece stripped at the watcher {} (head {}, back {})",
                    palStripOk ? "OK" : "FAILED", seen.idFor(CosmeticSlot.HEAD), seen.idFor(CosmeticSlot.BACK));
        } else if (inWorldTicks == 240) {
            presenceCall(() -> {
                // Grant and re-publish run in order on one thread, so the second publish happens
                // after he owns the wings.
                adminCall("/admin/grant", FAKE_UUID, wings);
                presencePublish("{\"head\":\"bear_beanie\",\"back\":\"ember_wings\"}");
            });
        } else if (inWorldTicks == 340) {
            Loadout seen = RemoteLoadouts.loadoutFor(FAKE_UUID);
            palGrantOk = wings.equals(seen.idFor(CosmeticSlot.BACK));
            DorlavioClient.LOGGER.info("Dorlavio e2e: granted piece visible at the watcher {} (back {})",
                    palGrantOk ? "OK" : "FAILED", seen.idFor(CosmeticSlot.BACK));
            // Equips the unowned wings on ourselves. Tick 440 then checks that he does not see
            // them.
            CosmeticsManager.setEquipped(CosmeticSlot.BACK, wings);
        } else if (inWorldTicks == 440) {
            presenceCall(() -> {
                // Both checks, and then the purchase, run in order on one thread. The own-strip
                // result is therefore taken before the purchase grants the wings.
                palCheckBack = presenceCheckBack(own);
                // An "error" result counts as a failure, not as proof that the wings are hidden.
                ownStripOk = !"error".equals(palCheckBack) && !wings.equals(palCheckBack);
                DorlavioClient.LOGGER.info("Dorlavio e2e: own try-on hidden from DorlavioPal {} (he sees back={})",
                        ownStripOk ? "OK" : "FAILED", palCheckBack);
                // Sends a signed payment webhook naming us as the customer, with a fixed package
                // id. Tick 540 expects the wings to be owned as a result.
                tebexPurchase(own, "7657537");
            });
        } else if (inWorldTicks == 540) {
            // Checked a hundred ticks after the webhook, so the grant has time to reach this
            // client's entitlements.
            webhookOwnOk = Entitlements.owns(wings);
            DorlavioClient.LOGGER.info("Dorlavio e2e: webhook grant reached the client {} (owned {}, v{})",
                    webhookOwnOk ? "OK" : "FAILED", Entitlements.owned(), Entitlements.version());
            presenceCall(() -> {
                palCheckBack = presenceCheckBack(own);
                // Once we own the wings, his check should show them on our back.
                webhookSeenOk = wings.equals(palCheckBack);
                DorlavioClient.LOGGER.info("Dorlavio e2e: bought piece visible to DorlavioPal {} (he sees back={})",
                        webhookSeenOk ? "OK" : "FAILED", palCheckBack);
            });
        } else if (inWorldTicks == 600) {
            // The summary is OK only if all five lane flags are true. The two background checks
            // from 540 are expected to have finished in the sixty ticks since.
            DorlavioClient.LOGGER.info("Dorlavio e2e: entitlement proof {} (pal strip {}, pal grant {}, own strip {}, webhook own {}, webhook seen {})",
                    (palStripOk && palGrantOk && ownStripOk && webhookOwnOk && webhookSeenOk) ? "OK" : "FAILED",
                    palStripOk, palGrantOk, ownStripOk, webhookOwnOk, webhookSeenOk);
            // Revokes the bought wings, and the line after unequips them, so a later run starts
            // without them.
            presenceCall(() -> adminCall("/admin/revoke", own, wings));
            CosmeticsManager.setEquipped(CosmeticSlot.BACK, null);
        } else if (inWorldTicks == 660) {
            // Opens the wardrobe on the back slot. After the revoke the wings should show locked
            // in the shot at 720.
            openedScreen = DorlavioScreen.cosmetics(CosmeticSlot.BACK);
            mc.setScreenAndShow(openedScreen);
        } else if (inWorldTicks == 720) {
            grab(mc, "dorlavio-store-locked.png");
        } else if (inWorldTicks == 730) {
            // Relies on the screen opened at 660. It closes it before opening the emotes section.
            openedScreen.onClose();
            openedScreen = DorlavioScreen.emotes();
            mc.setScreenAndShow(openedScreen);
        } else if (inWorldTicks == 790) {
            grab(mc, "dorlavio-store-emotes-locked.png");
        } else if (inWorldTicks == 800) {
            openedScreen.onClose();
            openedScreen = new EmoteWheelScreen();
            mc.setScreenAndShow(openedScreen);
            List<Emote> wheel = EmoteEngine.wheel();
            // An empty wheel counts as FAILED, so passing needs at least one emote and all of them
            // unlocked.
            boolean ownedOnly = !wheel.isEmpty() && wheel.stream().allMatch(e -> Entitlements.unlocked(e.id()));
            DorlavioClient.LOGGER.info("Dorlavio e2e: wheel holds only owned/free emotes {} ({})",
                    ownedOnly ? "OK" : "FAILED", wheel.stream().map(Emote::id).toList());
        } else if (inWorldTicks == 860) {
            grab(mc, "dorlavio-wheel-owned.png");
        } else if (inWorldTicks == 870) {
            openedScreen.onClose();
            openedScreen = null;
            DorlavioClient.LOGGER.info("Dorlavio e2e: entitlement screenshots done");
        }
    }

    /** One shared HTTP client for every e2e probe. */
    private static final class E2EHttp {
        /**
         * Created on the first e2e request, through class initialisation, and shared by the tick
         * thread and every background thread.
         */
        static final java.net.http.HttpClient CLIENT = java.net.http.HttpClient.newHttpClient();
    }

    /** The back piece DorlavioPal's check sees in the given player's loadout. */
    private static String presenceCheckBack(java.util.UUID target) {
        try {
            // The body is built by string concatenation. The session and UUID go in as they are,
            // and the empty seen map is sent with it.
            String body = "{\"session\":\"" + fakeSession + "\",\"uuids\":[\"" + target + "\"],\"seen\":{}}";
            var req = java.net.http.HttpRequest.newBuilder(
                            java.net.URI.create(System.getProperty("dorlavio.presence") + "/v1/check"))
                    .header("content-type", "application/json")
                    .timeout(java.time.Duration.ofSeconds(5))
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body))
                    .build();
            String res = E2EHttp.CLIENT.send(req, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
            var root = new com.google.gson.Gson().fromJson(res, com.google.gson.JsonObject.class);
            var loadouts = root.getAsJsonObject("loadouts");
            var peer = loadouts == null ? null : loadouts.getAsJsonObject(target.toString());
            var data = peer != null && peer.get("data").isJsonObject()
                    ? peer.getAsJsonObject("data") : null;
            // Callers treat "none" as an answer and "error" as no answer, and compare anything
            // else against an item id.
            return data != null && data.get("back") != null ? data.get("back").getAsString() : "none";
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: fake check failed", e);
            return "error";
        }
    }

    /**
     * Posts a UUID, an item and a note to the local admin service. The port comes from
     * dorlavio.e2e.adminPort and defaults to 8181. The reply is only logged, and errors are logged
     * and swallowed, so callers cannot tell whether a grant or revoke took effect.
     */
    private static void adminCall(String route, java.util.UUID target, String item) {
        try {
            String root = "http://127.0.0.1:" + System.getProperty("dorlavio.e2e.adminPort", "8181");
            String body = "{\"uuid\":\"" + target + "\",\"item\":\"" + item + "\",\"note\":\"e2e\"}";
            var req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(root + route))
                    .header("content-type", "application/json")
                    .timeout(java.time.Duration.ofSeconds(5))
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body))
                    .build();
            String res = E2EHttp.CLIENT.send(req, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
            DorlavioClient.LOGGER.info("Dorlavio e2e: admin {} {} {} -> {}", route, target, item, res);
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: admin call failed", e);
        }
    }

    /**
     * Wraps the package id as the single product of a payment.completed webhook for target.
     */
    private static void tebexPurchase(java.util.UUID target, String packageId) {
        tebexWebhook("payment.completed", target, "{\"id\":" + packageId + ",\"name\":\"e2e\"}");
    }

    /** Signs the body like Tebex does: HMAC-SHA256 over the sha256 hex of the raw body. */
    private static int tebexWebhook(String type, java.util.UUID target, String productsJson) {
        try {
            // Signing key for the webhook, taken from a system property.
            String secret = System.getProperty("dorlavio.e2e.tebexSecret", "");
            // The event id carries System.nanoTime, so each call in a run sends a distinct id. The
            // customer's username id is the target UUID.
            String raw = "{\"id\":\"e2e-" + System.nanoTime() + "\",\"type\":\"" + type + "\","
                    + "\"subject\":{\"transaction_id\":\"e2e\","
                    + "\"customer\":{\"username\":{\"id\":\"" + target + "\",\"username\":\"e2e\"}},"
                    + "\"products\":[" + productsJson + "]}}";
            // First SHA-256 over the UTF-8 bytes of the exact body that will be sent.
            var md = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(raw.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // HexFormat.of() writes lowercase hex with no separators, so the HMAC input is 64
            // lowercase characters.
            String bodyHash = java.util.HexFormat.of().formatHex(md);
            var mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(
                    secret.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
            // The HMAC runs over the UTF-8 bytes of that hex text, not over the raw digest bytes,
            // and is itself sent as lowercase hex.
            String signature = java.util.HexFormat.of()
                    .formatHex(mac.doFinal(bodyHash.getBytes(java.nio.charset.StandardCharsets.UTF_8)));

            // The request body must be the very string that was hashed. Any re-serialisation would
            // change the bytes and break the signature.
            var req = java.net.http.HttpRequest.newBuilder(
                            java.net.URI.create(System.getProperty("dorlavio.presence") + "/v1/webhook/tebex"))
                    .header("content-type", "application/json")
                    .header("x-signature", signature)
                    .timeout(java.time.Duration.ofSeconds(5))
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(raw))
                    .build();
            var res = E2EHttp.CLIENT.send(req, java.net.http.HttpResponse.BodyHandlers.ofString());
            DorlavioClient.LOGGER.info("Dorlavio e2e: tebex {} for {} -> {} {}", type, target, res.statusCode(), res.body());
            // Returns the HTTP status, or -1 when the call threw. The callers in this class ignore
            // it and verify through adminList instead.
            return res.statusCode();
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: tebex webhook failed", e);
            return -1;
        }
    }

    /**
     * Last items list fetched from the admin service, kept for the log lines; "?" until the first
     * fetch.
     */
    private static volatile String storeItemsSeen = "?";

    /** The item ids the admin service lists for a player, as a JSON array string. */
    private static String adminList(java.util.UUID target) {
        try {
            String root = "http://127.0.0.1:" + System.getProperty("dorlavio.e2e.adminPort", "8181");
            var req = java.net.http.HttpRequest.newBuilder(
                            java.net.URI.create(root + "/admin/list?uuid=" + target))
                    .timeout(java.time.Duration.ofSeconds(5))
                    .GET()
                    .build();
            String res = E2EHttp.CLIENT.send(req, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
            return new com.google.gson.Gson()
                    .fromJson(res, com.google.gson.JsonObject.class).getAsJsonArray("items").toString();
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: admin list failed", e);
            return "error";
        }
    }

    /**
     * Posts an arbitrary JSON body to an admin route and returns the raw reply, or "error" if the
     * call threw. The reply is also logged with the body.
     */
    private static String adminPost(String route, String body) {
        try {
            String root = "http://127.0.0.1:" + System.getProperty("dorlavio.e2e.adminPort", "8181");
            var req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(root + route))
                    .header("content-type", "application/json")
                    .timeout(java.time.Duration.ofSeconds(5))
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body))
                    .build();
            String res = E2EHttp.CLIENT.send(req, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
            DorlavioClient.LOGGER.info("Dorlavio e2e: admin {} {} -> {}", route, body, res);
            return res;
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: admin call failed", e);
            return "error";
        }
    }

    /**
     * Store lane flags. Each one is written once by its step, and all must be true for the summary
     * at 560.
     */
    private static volatile boolean giftOk;
    private static volatile boolean giftNotBuyerOk;
    private static volatile boolean bundleOk;
    private static volatile boolean refundOk;
    private static volatile boolean refundSeenOk;
    private static volatile boolean basketOk;
    private static volatile boolean launcherOk;
    private static volatile boolean promoOk;

    /** Store proof: a gifted piece lands on the recipient, a bundle grants all its
     *  members and a refund revokes them, the in-game buy opens a basket through
     *  the launcher route, and a promo code redeems. Runs with dorlavio.e2e.store. */
    private static void storeProof(Minecraft mc) {
        // Members the bundle must grant. All five must appear after the bundle webhook and none
        // after the refund.
        String[] storm = {"storm_cloud", "hover_pack", "beat_box", "cloud_hoppers", "ghost_wisp"};
        CosmeticSlot head = CosmeticSlot.HEAD;
        UUID own = mc.getUser().getProfileId();
        // Same sign-in-then-heartbeat start as the other presence lanes.
        if (inWorldTicks == 40) {
            presenceCall(() -> {
                fakeSession = presenceSignIn("DorlavioPal", FAKE_UUID);
                DorlavioClient.LOGGER.info("Dorlavio e2e: fake session {}", fakeSession != null ? "OK" : "FAILED");
                try {
                    presencePost("/v1/check", "{\"session\":\"" + fakeSession + "\",\"uuids\":[]}");
                } catch (Exception e) {
                    DorlavioClient.LOGGER.error("Dorlavio e2e: fake heartbeat failed", e);
                }
            });
        } else if (inWorldTicks == 80) {
            injectFakePlayer(mc);
        } else if (inWorldTicks == 120) {
            // The gift webhook, the two list checks and the publish all run in order on one
            // thread. The checks therefore see the state right after the webhook.
            presenceCall(() -> {
                // The buyer is our uuid, but the product carries DorlavioPal as the gift recipient;
                // that is why the buyer must not own it.
                tebexWebhook("payment.completed", own,
                        "{\"id\":7657519,\"name\":\"Storm Cloud\",\"username\":{\"id\":\"" + FAKE_UUID
                        + "\",\"username\":\"PallasPal\"}}");
                // The recipient's list must now contain storm_cloud.
                storeItemsSeen = adminList(FAKE_UUID);
                giftOk = storeItemsSeen.contains("\"storm_cloud\"");
                // A failed list is no proof the buyer lacks it.
                String buyerItems = adminList(own);
                giftNotBuyerOk = !"error".equals(buyerItems) && !buyerItems.contains("\"storm_cloud\"");
                DorlavioClient.LOGGER.info("Dorlavio e2e: gift webhook -> recipient owns {} (pal {}), buyer does not {}",
                        giftOk ? "OK" : "FAILED", storeItemsSeen, giftNotBuyerOk ? "OK" : "FAILED");
                // He then wears the gifted piece, so tick 220 can check that watchers see it.
                presencePublish("{\"head\":\"storm_cloud\"}");
            });
        } else if (inWorldTicks == 220) {
            Loadout seen = RemoteLoadouts.loadoutFor(FAKE_UUID);
            // The gift passes only if he both owns the piece and it reaches us in his remote
            // loadout.
            boolean worn = "storm_cloud".equals(seen.idFor(head));
            giftOk = giftOk && worn;
            DorlavioClient.LOGGER.info("Dorlavio e2e: gifted piece visible at the watcher {} (head {})",
                    worn ? "OK" : "FAILED", seen.idFor(head));
            presenceCall(() -> {
                // This time the webhook names him as the buyer, with a bundle product marked by
                // its custom field rather than a package per item.
                tebexWebhook("payment.completed", FAKE_UUID,
                        "{\"id\":8800001,\"name\":\"Storm Bundle\",\"custom\":\"bundle:storm\"}");
                storeItemsSeen = adminList(FAKE_UUID);
                boolean all = true;
                for (String id : storm) {
                    // Accumulates with &=, so one missing member makes the whole bundle check
                    // false.
                    all &= storeItemsSeen.contains("\"" + id + "\"");
                }
                bundleOk = all;
                DorlavioClient.LOGGER.info("Dorlavio e2e: bundle webhook -> all five members {} ({})",
                        bundleOk ? "OK" : "FAILED", storeItemsSeen);
            });
        } else if (inWorldTicks == 300) {
            presenceCall(() -> {
                // Refunds the same bundle product. Afterwards none of the five members may be
                // listed.
                tebexWebhook("payment.refunded", FAKE_UUID,
                        "{\"id\":8800001,\"name\":\"Storm Bundle\",\"custom\":\"bundle:storm\"}");
                storeItemsSeen = adminList(FAKE_UUID);
                // A failed list is no revoke.
                boolean none = !"error".equals(storeItemsSeen);
                for (String id : storm) {
                    none &= !storeItemsSeen.contains("\"" + id + "\"");
                }
                refundOk = none;
                DorlavioClient.LOGGER.info("Dorlavio e2e: refund webhook -> members revoked {} ({})",
                        refundOk ? "OK" : "FAILED", storeItemsSeen);
            });
        } else if (inWorldTicks == 400) {
            Loadout seen = RemoteLoadouts.loadoutFor(FAKE_UUID);
            // His head slot must be empty for us once the refund revoked storm_cloud, which he was
            // still wearing.
            refundSeenOk = seen.idFor(head) == null;
            DorlavioClient.LOGGER.info("Dorlavio e2e: refunded piece gone at the watcher {} (head {})",
                    refundSeenOk ? "OK" : "FAILED", seen.idFor(head));
            // Starts the in-game buy flow for the wings. The result is read back through
            // StoreCatalog.lastOpened at 480.
            StoreCatalog.openStore("ember_wings");
        } else if (inWorldTicks == 480) {
            StoreCatalog.Opened opened = StoreCatalog.lastOpened();
            // The basket passes when an ident exists and the checkout URL has the expected https
            // prefix.
            basketOk = opened != null && opened.ident() != null && opened.url() != null
                    && opened.url().startsWith("https://checkout.tebex.io/");
            launcherOk = opened != null && opened.route() == StoreCatalog.Route.LAUNCHER;
            DorlavioClient.LOGGER.info("Dorlavio e2e: in-game buy -> basket {} (ident {}, url {}), launcher {} (route {})",
                    basketOk ? "OK" : "FAILED", opened == null ? null : opened.ident(),
                    opened == null ? null : opened.url(), launcherOk ? "OK" : "FAILED",
                    opened == null ? null : opened.route());
            presenceCall(() -> {
                // Creates a promo code granting dab, usable once. It runs before the redeem on the
                // same thread.
                adminPost("/admin/code", "{\"code\":\"E2E-STORE\",\"items\":[\"dab\"],\"uses\":1}");
                try {
                    // Redeems the code in lower case although it was created in upper case, so
                    // success needs codes to match regardless of case.
                    String res = presencePost("/v1/redeem",
                            "{\"session\":\"" + fakeSession + "\",\"code\":\"e2e-store\"}");
                    // The redeem reply must name dab, and the admin list must also show that he
                    // owns it.
                    promoOk = res.contains("\"dab\"") && adminList(FAKE_UUID).contains("\"dab\"");
                    DorlavioClient.LOGGER.info("Dorlavio e2e: promo redeem {} -> {}", promoOk ? "OK" : "FAILED", res);
                } catch (Exception e) {
                    DorlavioClient.LOGGER.error("Dorlavio e2e: redeem failed", e);
                }
                // Removes the promo item and the gift, so reruns start from the same ownership.
                adminCall("/admin/revoke", FAKE_UUID, "dab");
                adminCall("/admin/revoke", FAKE_UUID, "storm_cloud");
            });
        } else if (inWorldTicks == 560) {
            // One summary line. OK needs all eight store flags; the flag values follow so a FAILED
            // run shows which step broke.
            DorlavioClient.LOGGER.info("Dorlavio e2e: store proof {} (gift {}, gift not buyer {}, bundle {}, refund {}, refund seen {}, basket {}, launcher {}, promo {})",
                    (giftOk && giftNotBuyerOk && bundleOk && refundOk && refundSeenOk && basketOk
                    && launcherOk && promoOk) ? "OK" : "FAILED", giftOk, giftNotBuyerOk, bundleOk, refundOk,
                    refundSeenOk, basketOk, launcherOk, promoOk);
        }
    }

    /**
     * HTTP status of the emote-data fetch before any right. -99 means not yet measured, which
     * differs from any status and from -1.
     */
    private static volatile int fetchBefore = -99;
    /**
     * Status of the same fetch after the dance ended; it must again be 403.
     */
    private static volatile int fetchAfter = -99;
    /**
     * Set when, without a right, his dance is neither playing here nor fetched.
     */
    private static volatile boolean palStrippedOk;
    /**
     * Set when the emote bytes are loaded here after he was granted and danced.
     */
    private static volatile boolean palLoadedOk;
    /**
     * Set when his dance is seen playing here after the grant.
     */
    private static volatile boolean palPlayingOk;

    /** Emote data proof: a manifest-only emote lists, its bytes are refused without
     *  a right, and they are fetched on demand only once its owner dances it.
     *  Runs with dorlavio.e2e.emoteData. */
    private static void emoteDataProof(Minecraft mc) {
        // An emote that exists only through the content manifest, not built in.
        final String windmill = "e2e_windmill";
        // Our own UUID, logged in the summary only.
        UUID own = mc.getUser().getProfileId();
        // Same sign-in-then-heartbeat start as the other presence lanes.
        if (inWorldTicks == 40) {
            presenceCall(() -> {
                fakeSession = presenceSignIn("DorlavioPal", FAKE_UUID);
                DorlavioClient.LOGGER.info("Dorlavio e2e: fake session {}", fakeSession != null ? "OK" : "FAILED");
                try {
                    presencePost("/v1/check", "{\"session\":\"" + fakeSession + "\",\"uuids\":[]}");
                } catch (Exception e) {
                    DorlavioClient.LOGGER.error("Dorlavio e2e: fake heartbeat failed", e);
                }
            });
        } else if (inWorldTicks == 80) {
            injectFakePlayer(mc);
        } else if (inWorldTicks == 140) {
            // The emote must be known to the catalog and must not be built in, which shows it came
            // from the manifest.
            Emote emote = EmoteCatalog.byId(windmill);
            boolean listed = emote != null && !EmoteCatalog.isBuiltin(windmill);
            DorlavioClient.LOGGER.info("Dorlavio e2e: manifest-only emote listed {} (name {}, manifest v{})",
                    listed ? "OK" : "FAILED", emote == null ? "-" : emote.name(),
                    ContentManifest.current() == null ? "-" : ContentManifest.current().version());
            // Runs on the tick thread before the background fetch probe starts.
            EmoteData.e2eReset();
            presenceCall(() -> {
                // Probes the data fetch with no right at all; 403 is the expected refusal.
                fetchBefore = DorlavioPresence.e2eFetchStatus(windmill);
                DorlavioClient.LOGGER.info("Dorlavio e2e: fetch without any right -> {} {}", fetchBefore,
                        fetchBefore == 403 ? "OK" : "FAILED");
                // Then he dances the emote without owning it. Tick 220 expects nothing broadcast
                // to us and nothing fetched.
                presenceEmote("{\"id\":\"e2e_windmill\"}");
            });
        } else if (inWorldTicks == 220) {
            palStrippedOk = !RemoteEmotes.e2ePlaying(FAKE_UUID) && !EmoteData.isLoaded(windmill);
            DorlavioClient.LOGGER.info("Dorlavio e2e: unowned dance not broadcast, no bytes fetched {}",
                    palStrippedOk ? "OK" : "FAILED");
            presenceCall(() -> {
                adminCall("/admin/grant", FAKE_UUID, windmill);
                // Clearing the emote before starting it again makes the post-grant start a fresh
                // publish.
                presenceEmote("null");
                presenceEmote("{\"id\":\"e2e_windmill\"}");
            });
        } else if (inWorldTicks == 320) {
            // A hundred ticks after the grant, his dance must be playing here and its bytes
            // loaded.
            palPlayingOk = RemoteEmotes.e2ePlaying(FAKE_UUID);
            palLoadedOk = EmoteData.isLoaded(windmill);
            DorlavioClient.LOGGER.info("Dorlavio e2e: owner dances -> data fetched on demand {} (loaded {}, playing {}, last status {})",
                    (palLoadedOk && palPlayingOk) ? "OK" : "FAILED", palLoadedOk, palPlayingOk,
                    EmoteData.e2eLastStatus());
        } else if (inWorldTicks == 340) {
            grab(mc, "dorlavio-emote-ondemand.png");
        } else if (inWorldTicks == 360) {
            // Ends his dance at 360. The after-probe at 720 checks that the fetch is refused once
            // no one dances it.
            presenceCall(() -> presenceEmote("null"));
        } else if (inWorldTicks == 720) {
            presenceCall(() -> {
                // Probe, revoke and summary run in order on one thread, so the summary includes
                // the just-measured status.
                fetchAfter = DorlavioPresence.e2eFetchStatus(windmill);
                DorlavioClient.LOGGER.info("Dorlavio e2e: fetch after the dance ended -> {} {}",
                        fetchAfter, fetchAfter == 403 ? "OK" : "FAILED");
                adminCall("/admin/revoke", FAKE_UUID, windmill);
                DorlavioClient.LOGGER.info("Dorlavio e2e: emote data proof {} (before {}, pal stripped {}, loaded {}, playing {}, after {}, own uuid {})",
                        (fetchBefore == 403 && palStrippedOk && palLoadedOk && palPlayingOk
                        && fetchAfter == 403) ? "OK" : "FAILED", fetchBefore, palStrippedOk, palLoadedOk,
                        palPlayingOk, fetchAfter, own);
            });
        }
    }

    /**
     * Pack fetch status before any right, with the same -99 sentinel as the emote lane.
     */
    private static volatile int packBefore = -99;
    private static volatile int packAfter = -99;
    /**
     * Set when the piece is listed as a stub, the manifest's pack lists it, and the pack is not
     * installed.
     */
    private static volatile boolean packStubOk;
    private static volatile boolean packStrippedOk;
    /**
     * Set when, after the grant, the pack is installed and the piece resolves to geometry.
     */
    private static volatile boolean packLoadedOk;
    /**
     * Set when his head shows the piece here after the grant.
     */
    private static volatile boolean packWornOk;
    /**
     * Set when our own wardrobe treats the piece as locked.
     */
    private static volatile boolean packLockedOk;

    /** Pack data proof: a pack piece lists as a stub from the manifest, the pack
     *  bytes are refused without a right, the owner wearing it gets the pack
     *  fetched and defined from memory, and our own wardrobe shows it locked.
     *  Runs with dorlavio.e2e.packData. */
    private static void packDataProof(Minecraft mc) {
        // Pack id and the piece it contains; both appear in the stub, fetch and grant checks.
        final String pack = "wave2";
        final String piece = "storm_cloud";
        CosmeticSlot head = CosmeticSlot.HEAD;
        // Our own UUID, logged in the summary only.
        UUID own = mc.getUser().getProfileId();
        // Same sign-in-then-heartbeat start as the other presence lanes.
        if (inWorldTicks == 40) {
            presenceCall(() -> {
                fakeSession = presenceSignIn("DorlavioPal", FAKE_UUID);
                DorlavioClient.LOGGER.info("Dorlavio e2e: fake session {}", fakeSession != null ? "OK" : "FAILED");
                try {
                    presencePost("/v1/check", "{\"session\":\"" + fakeSession + "\",\"uuids\":[]}");
                } catch (Exception e) {
                    DorlavioClient.LOGGER.error("Dorlavio e2e: fake heartbeat failed", e);
                }
            });
        } else if (inWorldTicks == 80) {
            injectFakePlayer(mc);
        } else if (inWorldTicks == 140) {
            Cosmetic listed = CosmeticsCatalog.byId(piece);
            ContentManifest.PackMeta meta = ContentManifest.pack(pack);
            // All four conditions must hold, so a piece that was already installed fails the stub
            // check.
            packStubOk = listed != null && CosmeticsCatalog.isStub(listed) && meta != null
                    && meta.items().contains(piece) && !CosmeticsCatalog.isInstalled(pack);
            DorlavioClient.LOGGER.info("Dorlavio e2e: pack piece listed as stub {} (manifest v{}, pack {} with {} items, installed {})",
                    packStubOk ? "OK" : "FAILED",
                    ContentManifest.current() == null ? "-" : ContentManifest.current().version(),
                    meta == null ? "-" : meta.id(), meta == null ? 0 : meta.items().size(),
                    CosmeticsCatalog.isInstalled(pack));
            // Runs on the tick thread before the background probe and publish begin.
            PackData.e2eReset();
            presenceCall(() -> {
                // Fetches the pack bytes by path with no right; 403 is the expected refusal.
                packBefore = DorlavioPresence.e2eFetchStatusPath("/v1/pack-data/wave2");
                DorlavioClient.LOGGER.info("Dorlavio e2e: pack fetch without any right -> {} {}",
                        packBefore, packBefore == 403 ? "OK" : "FAILED");
                presencePublish("{\"head\":\"storm_cloud\"}");
            });
        } else if (inWorldTicks == 240) {
            Loadout seen = RemoteLoadouts.loadoutFor(FAKE_UUID);
            // Both must hold: his head slot stripped and the pack still not installed, since no
            // owner wears it.
            packStrippedOk = seen.idFor(head) == null && !CosmeticsCatalog.isInstalled(pack);
            DorlavioClient.LOGGER.info("Dorlavio e2e: unowned piece stripped, no pack bytes {} (head {}, installed {}, last status {})",
                    packStrippedOk ? "OK" : "FAILED", seen.idFor(head), CosmeticsCatalog.isInstalled(pack),
                    PackData.e2eLastStatus());
            presenceCall(() -> {
                // Grant and re-publish run in order on one thread, so the second publish comes
                // from an owner.
                adminCall("/admin/grant", FAKE_UUID, piece);
                presencePublish("{\"head\":\"storm_cloud\"}");
            });
        } else if (inWorldTicks == 360) {
            Loadout seen = RemoteLoadouts.loadoutFor(FAKE_UUID);
            packWornOk = piece.equals(seen.idFor(head));
            // The piece must now resolve to a geometry cosmetic, not to the stub listed at 140.
            packLoadedOk = CosmeticsCatalog.isInstalled(pack)
                    && CosmeticsCatalog.byId(piece) instanceof GeometryCosmetic;
            DorlavioClient.LOGGER.info("Dorlavio e2e: owner wears it -> pack fetched + defined from memory {} (installed {}, geometry {}, worn {}, last status {})",
                    (packLoadedOk && packWornOk) ? "OK" : "FAILED", CosmeticsCatalog.isInstalled(pack),
                    CosmeticsCatalog.byId(piece) instanceof GeometryCosmetic, packWornOk,
                    PackData.e2eLastStatus());
        } else if (inWorldTicks == 380) {
            grab(mc, "dorlavio-pack-ondemand.png");
        } else if (inWorldTicks == 400) {
            openedScreen = DorlavioScreen.cosmetics(head);
            mc.setScreenAndShow(openedScreen);
        } else if (inWorldTicks == 460) {
            // Our wardrobe must show the piece neither unlocked nor in our own loadout, even
            // though he owns it.
            packLockedOk = !Entitlements.unlocked(piece)
                    && !CosmeticsManager.ownLoadout().contains(piece);
            DorlavioClient.LOGGER.info("Dorlavio e2e: own wardrobe shows the pack piece locked {} (owned {})",
                    packLockedOk ? "OK" : "FAILED", Entitlements.owns(piece));
            grab(mc, "dorlavio-pack-locked.png");
        } else if (inWorldTicks == 470) {
            // Closes the wardrobe opened at 400, then publishes an empty loadout for him and
            // revokes the piece.
            openedScreen.onClose();
            openedScreen = null;
            presenceCall(() -> {
                presencePublish("{}");
                adminCall("/admin/revoke", FAKE_UUID, piece);
            });
        } else if (inWorldTicks == 560) {
            presenceCall(() -> {
                // Probe and summary run in order on one thread. The refusal is measured after he
                // took the piece off at 470.
                packAfter = DorlavioPresence.e2eFetchStatusPath("/v1/pack-data/wave2");
                DorlavioClient.LOGGER.info("Dorlavio e2e: pack fetch after he took it off -> {} {}",
                        packAfter, packAfter == 403 ? "OK" : "FAILED");
                DorlavioClient.LOGGER.info("Dorlavio e2e: pack data proof {} (stub {}, before {}, stripped {}, loaded {}, worn {}, locked {}, after {}, own uuid {})",
                        (packStubOk && packBefore == 403 && packStrippedOk && packLoadedOk && packWornOk
                        && packLockedOk && packAfter == 403) ? "OK" : "FAILED", packStubOk, packBefore,
                        packStrippedOk, packLoadedOk, packWornOk, packLockedOk, packAfter, own);
            });
        }
    }

    /**
     * Called at the end of every client tick. With a player present it does the one-time setup,
     * advances inWorldTicks, and runs exactly one timeline. The first set property in the order
     * listed wins, otherwise the default timeline runs. Without a player it waits
     * MENU_SETTLE_TICKS on the menu, then opens or creates the world once.
     */
    private static void tick(Minecraft mc) {
        if (mc.player != null) {
            // One-time setup on the first tick that has a player.
            if (!inWorldAnnounced) {
                inWorldAnnounced = true;
                // Third person from behind, so the player model and its cosmetics are in every
                // default shot.
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
                // Keeps the game running while the window is unfocused, so an unattended run is
                // not paused.
                mc.options.pauseOnLostFocus = false;
                // Turns tutorial hints off so they do not cover the screenshots.
                mc.getTutorial().setStep(net.minecraft.client.tutorial.TutorialSteps.NONE);
                mc.player.setYRot(0f);
                // Switches on every module named in E2E_MODULES for the HUD shots.
                for (String id : E2E_MODULES) {
                    dev.dorlavio.client.features.FeaturesConfig.get().setEnabled(id, true);
                }
                DorlavioClient.LOGGER.info("Dorlavio e2e: in world, third person set, features armed");
            }
            // Incremented before dispatch, so each timeline's step at tick N runs exactly once.
            inWorldTicks++;
            // Each alternative timeline returns at once, so the default steps below never run in
            // that session.
            if (Boolean.getBoolean("dorlavio.e2e.presence")) {
                presenceProof(mc);
                return;
            }
            if (Boolean.getBoolean("dorlavio.e2e.entitlements")) {
                entitlementProof(mc);
                return;
            }
            if (Boolean.getBoolean("dorlavio.e2e.emoteData")) {
                emoteDataProof(mc);
                return;
            }
            if (Boolean.getBoolean("dorlavio.e2e.packData")) {
                packDataProof(mc);
                return;
            }
            if (Boolean.getBoolean("dorlavio.e2e.wave3")) {
                wave3Proof(mc);
                return;
            }
            if (Boolean.getBoolean("dorlavio.e2e.store")) {
                storeProof(mc);
                return;
            }
            if (Boolean.getBoolean("dorlavio.e2e.responsive")) {
                responsiveProof(mc);
                return;
            }
            if (Boolean.getBoolean("dorlavio.e2e.previewPose")) {
                previewPoseProof(mc);
                return;
            }
            // Default timeline. Steps are matched by exact tick, so their order in the chain does
            // not matter, except that the range branches near the end only see ticks no exact step
            // claimed.
            if (inWorldTicks == 30) {
                // Tab-list badge proof: a health objective on the list, tab held,
                // screenshot, then unhook it.
                mc.player.connection.sendCommand("scoreboard objectives add cintab health");
                // Shows the health objective in the tab list so the badge shot includes scores.
                mc.player.connection.sendCommand("scoreboard objectives setdisplay list cintab");
                // Holding the tab key from 30 to 44 keeps the list open for the shot at 42.
                mc.options.keyPlayerList.setDown(true);
                DorlavioClient.LOGGER.info("Dorlavio e2e: tab list armed for badge proof");
            } else if (inWorldTicks == 42) {
                grab(mc, "dorlavio-tab.png");
            } else if (inWorldTicks == 44) {
                mc.options.keyPlayerList.setDown(false);
                mc.player.connection.sendCommand("scoreboard objectives remove cintab");
            } else if (inWorldTicks == 45) {
                // Water pool ahead of the walk, for the water screenshot.
                mc.player.connection.sendCommand("fill ~-3 ~-1 ~14 ~3 ~-3 ~22 minecraft:water");
                DorlavioClient.LOGGER.info("Dorlavio e2e: water pool carved");
            } else if (inWorldTicks == 48) {
                // Armour and a speed effect for the HUD shots.
                mc.player.connection.sendCommand("item replace entity @s armor.chest with minecraft:diamond_chestplate");
                mc.player.connection.sendCommand("item replace entity @s armor.head with minecraft:iron_helmet");
                // Speed II, the amplifier 1 above, for 300 seconds, which covers the whole HUD
                // part of the run.
                mc.player.connection.sendCommand("effect give @s minecraft:speed 300 1");
            } else if (inWorldTicks == 52) {
                // HUD content proof: a bossbar and a scoreboard for the sidebar.
                mc.player.connection.sendCommand("bossbar add e2e \"E2E Boss\"");
                // A bossbar at 63 of 100, so its fill is visibly partial in the shots.
                mc.player.connection.sendCommand("bossbar set minecraft:e2e max 100");
                mc.player.connection.sendCommand("bossbar set minecraft:e2e value 63");
                mc.player.connection.sendCommand("bossbar set minecraft:e2e players @a");
                // Sidebar objective with two fixed scores, removed again at 345.
                mc.player.connection.sendCommand("scoreboard objectives add e2e dummy \"Leaderboard\"");
                mc.player.connection.sendCommand("scoreboard objectives setdisplay sidebar e2e");
                mc.player.connection.sendCommand("scoreboard players set Alpha e2e 128");
                mc.player.connection.sendCommand("scoreboard players set Beta e2e 64");
            } else if (inWorldTicks == 120) {
                // Anchored, scaled placement for the bossbar module; cleared again at 180.
                dev.dorlavio.client.features.FeaturesConfig.get().setPlacement(
                        "bossbar", dev.dorlavio.client.features.HudAnchor.BOTTOM_CENTER, 0f, 120f, 1.25f);
            } else if (inWorldTicks == 138) {
                // Action bar and title at 138, shortly before the HUD shot at 150.
                mc.player.connection.sendCommand("title @s actionbar \"E2E action bar\"");
                mc.player.connection.sendCommand("title @s title \"E2E\"");
            } else if (inWorldTicks == 180) {
                // Drops the custom bossbar placement set at 120, so later shots use the default
                // place.
                dev.dorlavio.client.features.FeaturesConfig.get().clearPlacement("bossbar");
            } else if (inWorldTicks == 345) {
                // Drop the bossbar and the sidebar objective again.
                mc.player.connection.sendCommand("bossbar remove minecraft:e2e");
                // Drops the bossbar and the sidebar after the editor shot at 340.
                mc.player.connection.sendCommand("scoreboard objectives remove e2e");
            } else if (inWorldTicks == 95) {
                // Taken while the walk branch is still holding forward, about 25 ticks into the
                // walk.
                grab(mc, "dorlavio-run.png");
            } else if (inWorldTicks == 97) {
                // Front camera for the shot at 108, set back to behind at 112.
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            } else if (inWorldTicks == 108) {
                grab(mc, "dorlavio-front.png");
            } else if (inWorldTicks == 112) {
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            } else if (inWorldTicks == 150) {
                // The HUD shot. By this tick the armour, speed, bossbar, sidebar and titles are
                // all in place.
                grab(mc, "dorlavio-hud.png");
            } else if (inWorldTicks == 168) {
                // About eighteen ticks after the HUD shot, the walk has moved the player toward
                // the pool carved at 45.
                grab(mc, "dorlavio-water.png");
            } else if (inWorldTicks == 190) {
                // Settle the player, then open the Dorlavio menu.
                mc.options.keyUp.setDown(false);
                mc.options.keyJump.setDown(false);
                // The walk branch ends below 190, so the forward and jump keys are released here,
                // as the menu opens.
                openedScreen = new DorlavioScreen();
                mc.setScreenAndShow(openedScreen);
                DorlavioClient.LOGGER.info("Dorlavio e2e: dorlavio menu opened");
            } else if (inWorldTicks == 280) {
                grab(mc, "dorlavio-ui.png");
            } else if (inWorldTicks == 290) {
                // Anchored HUD editor.
                openedScreen = new HudEditorScreen(null);
                // Opens the HUD editor with a null parent and records it, so the mods section can
                // take over at 350.
                mc.setScreenAndShow(openedScreen);
                DorlavioClient.LOGGER.info("Dorlavio e2e: hud editor opened");
            } else if (inWorldTicks == 340) {
                grab(mc, "dorlavio-editor.png");
            } else if (inWorldTicks == 350) {
                // Mods section of the Dorlavio menu.
                openedScreen = DorlavioScreen.mods();
                // Replaces the editor with the mods section, screenshotted at 410 and closed at
                // 420.
                mc.setScreenAndShow(openedScreen);
                DorlavioClient.LOGGER.info("Dorlavio e2e: mods section opened");
            } else if (inWorldTicks == 410) {
                grab(mc, "dorlavio-menu-mods.png");
            } else if (inWorldTicks == 420) {
                // Closes the mods section before the layout and policy checks run with no screen.
                openedScreen.onClose();
                openedScreen = null;
            } else if (inWorldTicks == 422) {
                // Share-code roundtrip: export a placement, overwrite it, import
                // the code and prove the exported placement came back.
                var config = dev.dorlavio.client.features.FeaturesConfig.get();
                // The fps module is looked up once and serves both the layout check and the policy
                // check.
                var fps = dev.dorlavio.client.features.FeaturesManager.byId("fps");
                // The exported placement uses distinct values. After the overwrite, only a working
                // import can bring them back.
                config.setPlacement("fps", dev.dorlavio.client.features.HudAnchor.BOTTOM_RIGHT, 33f, 44f, 1.5f);
                // Exports the layout while fps holds the distinct placement; the code is logged by
                // length only.
                String code = dev.dorlavio.client.features.LayoutShare.export();
                config.setPlacement("fps", dev.dorlavio.client.features.HudAnchor.TOP_LEFT, 16f, 16f, 1.0f);
                // apply returns how many modules it restored. Zero counts as failure.
                int imported = dev.dorlavio.client.features.LayoutShare.apply(code);
                var back = config.placement((HudModule) fps);
                // Anchor must match exactly, x within 0.6 of 33 and scale within 0.01 of 1.5; y is
                // not compared.
                boolean ok = imported > 0
                        && back.anchor == dev.dorlavio.client.features.HudAnchor.BOTTOM_RIGHT
                        && Math.abs(back.x - 33f) < 0.6f && Math.abs(back.scale - 1.5f) < 0.01f;
                config.clearPlacement("fps"); // back to the default corner
                DorlavioClient.LOGGER.info("Dorlavio e2e: layout share roundtrip {} ({} modules, code {} chars)",
                        ok ? "OK" : "FAILED", imported, code.length());

                // Server policy gating: an advertised off-switch must disable the
                // module and a clean policy restore it.
                dev.dorlavio.client.features.ServerPolicy.apply("{\"disabled\":[\"fps\"]}");
                // Read at once, because the clean policy at 448 is what the second half of the
                // check compares against.
                policyGated = !fps.enabled();
            } else if (inWorldTicks == 448) {
                // The clean policy goes out 26 ticks (1.3 s) after the off-switch, past the one
                // policy a second that ServerPolicy accepts.
                dev.dorlavio.client.features.ServerPolicy.apply("{\"disabled\":[]}");
                // After the clean policy the same module must be enabled again. Both halves must
                // hold for OK.
                boolean restored = dev.dorlavio.client.features.FeaturesManager.byId("fps").enabled();
                DorlavioClient.LOGGER.info("Dorlavio e2e: server policy {}", (policyGated && restored) ? "OK" : "FAILED");
            } else if (inWorldTicks == 430) {
                // Zoom is held from 430 to 460; the shot at 455 catches it held.
                FeaturesManager.zoomKey.setDown(true);
                DorlavioClient.LOGGER.info("Dorlavio e2e: zoom held");
            } else if (inWorldTicks == 455) {
                grab(mc, "dorlavio-zoom.png");
            } else if (inWorldTicks == 460) {
                FeaturesManager.zoomKey.setDown(false);
            } else if (inWorldTicks == 470) {
                // In-world pause menu.
                openedScreen = new net.minecraft.client.gui.screens.PauseScreen(true);
                // Records the pause screen so tick 490 can close it.
                mc.setScreenAndShow(openedScreen);
                DorlavioClient.LOGGER.info("Dorlavio e2e: pause menu opened");
            } else if (inWorldTicks == 485) {
                grab(mc, "dorlavio-pause.png");
            } else if (inWorldTicks == 490) {
                openedScreen.onClose();
                openedScreen = null;
            } else if (inWorldTicks == 500) {
                // Open vanilla's pack screen like a player would; Dorlavio should take it over.
                mc.setScreenAndShow(new net.minecraft.client.gui.screens.packs.PackSelectionScreen(
                        mc.getResourcePackRepository(), repo -> mc.options.updateResourcePacks(repo),
                        mc.getResourcePackDirectory(),
                        net.minecraft.network.chat.Component.translatable("resourcePack.title")));
                // Not recorded in openedScreen. Tick 560 reads back whatever screen is current to
                // see whether the client replaced it.
                DorlavioClient.LOGGER.info("Dorlavio e2e: vanilla pack screen opened (expecting takeover)");
            } else if (inWorldTicks == 560) {
                // Sixty ticks after opening, the current screen is captured, checked for the
                // client's packs screen, and shot.
                openedScreen = mc.gui.screen();
                boolean hooked = openedScreen instanceof DorlavioPacksScreen;
                DorlavioClient.LOGGER.info("Dorlavio e2e: pack screen takeover {} (screen now {})",
                        hooked ? "OK" : "FAILED",
                        openedScreen == null ? "null" : openedScreen.getClass().getSimpleName());
                grab(mc, "dorlavio-packs.png");
            } else if (inWorldTicks == 570) {
                if (openedScreen != null) {
                    openedScreen.onClose();
                }
                // Browse tab: the Modrinth search.
                openedScreen = DorlavioPacksScreen.standaloneBrowse();
                // The browse tab loads search results; the shot at 650 comes 80 ticks later to
                // give them time.
                mc.setScreenAndShow(openedScreen);
                DorlavioClient.LOGGER.info("Dorlavio e2e: pack browse opened");
            } else if (inWorldTicks == 650) {
                grab(mc, "dorlavio-packs-browse.png");
            } else if (inWorldTicks == 655) {
                // Install the first search result.
                var results = dev.dorlavio.client.packs.ModrinthBrowse.INSTANCE.results();
                // With no results the install is skipped and logged, so an offline run still goes
                // on.
                if (!results.isEmpty()) {
                    DorlavioClient.LOGGER.info("Dorlavio e2e: installing '{}'", results.get(0).title);
                    dev.dorlavio.client.packs.ModrinthBrowse.INSTANCE.install(results.get(0));
                } else {
                    DorlavioClient.LOGGER.info("Dorlavio e2e: no Modrinth results — install skipped");
                }
            } else if (inWorldTicks == 660) {
                // Search the first tag directly; the screenshot at 720 shows what came back.
                dev.dorlavio.client.packs.ModrinthBrowse.INSTANCE.search("",
                        dev.dorlavio.client.packs.ModrinthBrowse.Sort.POPULAR,
                        dev.dorlavio.client.packs.ModrinthBrowse.TAGS.get(0));
                // Searches with an empty query, POPULAR sort and the first entry of TAGS; the shot
                // at 720 shows what came back.
                DorlavioClient.LOGGER.info("Dorlavio e2e: bedwars tag search fired");
            } else if (inWorldTicks == 720) {
                grab(mc, "dorlavio-packs-tag.png");
            } else if (inWorldTicks == 760) {
                // Back to the Installed tab for the drag proof.
                openedScreen.onClose();
                // Reopens on the Installed tab, so the drag steps below have rows to use.
                openedScreen = DorlavioPacksScreen.standalone();
                mc.setScreenAndShow(openedScreen);
                DorlavioClient.LOGGER.info("Dorlavio e2e: pack screen reopened on Installed");
            } else if (inWorldTicks == 790) {
                if (openedScreen instanceof DorlavioPacksScreen ps) {
                    // Drag the first Off row onto the On pane, or reorder the
                    // first On row when nothing is off.
                    boolean fromOn = false;
                    // Prefers the first row of the Off pane. Only when that pane is empty does it
                    // take the first On row and reorder it instead.
                    packDragFrom = ps.e2eInstalledRowPoint(false, 0);
                    if (packDragFrom == null) {
                        packDragFrom = ps.e2eInstalledRowPoint(true, 0);
                        fromOn = true;
                    }
                    if (packDragFrom != null) {
                        // An Off-to-On drag aims near the top of the On card, at 0.12 of its
                        // height; a reorder aims near its bottom, at 0.85.
                        packDragTo = ps.e2eInstalledCardPoint(true, fromOn ? 0.85f : 0.12f);
                        ps.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(packDragFrom[0], packDragFrom[1],
                                new net.minecraft.client.input.MouseButtonInfo(0, 0)), false);
                        DorlavioClient.LOGGER.info("Dorlavio e2e: pack drag armed ({}), On before: {}",
                                fromOn ? "reorder On" : "Off->On", ps.e2eOnIds());
                    } else {
                        DorlavioClient.LOGGER.info("Dorlavio e2e: pack drag skipped (no rows)");
                    }
                }
            } else if (inWorldTicks >= 792 && inWorldTicks <= 806 && packDragFrom != null) {
                if (openedScreen instanceof DorlavioPacksScreen ps) {
                    // t runs from 0 at tick 792 to 1 at tick 806 in fourteenths, moving the
                    // pointer on both axes in fifteen steps.
                    float t = (inWorldTicks - 792) / 14f;
                    double x = packDragFrom[0] + (packDragTo[0] - packDragFrom[0]) * t;
                    double y = packDragFrom[1] + (packDragTo[1] - packDragFrom[1]) * t;
                    ps.mouseDragged(new net.minecraft.client.input.MouseButtonEvent(x, y,
                            new net.minecraft.client.input.MouseButtonInfo(0, 0)), 0, 0);
                }
            } else if (inWorldTicks == 808 && packDragFrom != null) {
                grab(mc, "dorlavio-packs-drag.png");
            } else if (inWorldTicks == 812 && packDragFrom != null) {
                if (openedScreen instanceof DorlavioPacksScreen ps) {
                    // Releases at the drag target and logs the On list, to compare with the one
                    // logged when the drag was armed.
                    ps.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(packDragTo[0], packDragTo[1],
                            new net.minecraft.client.input.MouseButtonInfo(0, 0)));
                    DorlavioClient.LOGGER.info("Dorlavio e2e: pack dropped, On after: {}", ps.e2eOnIds());
                }
                // Clearing the points turns the drag gates off for all later ticks.
                packDragFrom = packDragTo = null;
            } else if (inWorldTicks == 860) {
                // The repository's selected ids show whether the drop changed which packs are
                // active.
                DorlavioClient.LOGGER.info("Dorlavio e2e: selected packs now {}",
                        mc.getResourcePackRepository().getSelectedIds());
                grab(mc, "dorlavio-packs-installed.png");
            } else if (inWorldTicks == 870) {
                openedScreen.onClose();
                openedScreen = null;
            } else if (inWorldTicks == 872) {
                // Move to a flat, open spot for the emote shots.
                mc.player.connection.sendCommand("tp @s 12 -60 45");
            } else if (inWorldTicks == 875) {
                // The emote proof keeps its gear; every other run clears the inventory.
                if (!Boolean.getBoolean("dorlavio.emoteproof")) {
                    // Runs only when dorlavio.emoteproof is off; the emote proof keeps the armour
                    // for its walk shots.
                    mc.player.connection.sendCommand("clear @s");
                }
            } else if (inWorldTicks == 880) {
                // Play an emote for the front-camera shot.
                EmoteEngine.play(EmoteCatalog.byId("six_seven"));
                // The emote starts at 880 and the front shot follows at 908, 28 ticks in.
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            } else if (inWorldTicks == 908) {
                grab(mc, "dorlavio-emote.png");
            } else if (inWorldTicks == 916) {
                // Done with the pose — don't let it bleed into the menu screen
                // opened just below.
                EmoteEngine.stop();
                // Back to the behind camera once the emote is stopped, before the wheel opens.
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            } else if (inWorldTicks == 930) {
                // Emote wheel — the radial picker the Emotes keybind opens.
                openedScreen = new EmoteWheelScreen();
                // Records the wheel so tick 995 can close it.
                mc.setScreenAndShow(openedScreen);
                DorlavioClient.LOGGER.info("Dorlavio e2e: emote wheel opened");
            } else if (inWorldTicks == 985) {
                grab(mc, "dorlavio-wheel.png");
            } else if (inWorldTicks == 995) {
                // Emotes section of the Dorlavio menu.
                openedScreen.onClose();
                // Closes the wheel and opens the emotes section, which is shot at 1050 and closed
                // at 1060.
                openedScreen = DorlavioScreen.emotes();
                mc.setScreenAndShow(openedScreen);
                DorlavioClient.LOGGER.info("Dorlavio e2e: emotes section opened");
            } else if (inWorldTicks == 1050) {
                grab(mc, "dorlavio-menu-emotes.png");
            } else if (inWorldTicks == 1060) {
                openedScreen.onClose();
                openedScreen = null;
            } else if (!Boolean.getBoolean("dorlavio.emoteproof") && inWorldTicks >= 1100 && inWorldTicks <= 1400) {
                videoProof(mc);
            } else if (!Boolean.getBoolean("dorlavio.emoteproof") && inWorldTicks >= 1440 && inWorldTicks <= 1500) {
                crosshairProof(mc);
            } else if (Boolean.getBoolean("dorlavio.emoteproof") && inWorldTicks >= 1062 && inWorldTicks < 1080) {
                // Armoured walk shots before the emote strip.
                if (inWorldTicks == 1062) {
                    // Armoured walk for the emote proof, inside ticks 1062–1079, just before the
                    // emote strip.
                    mc.player.connection.sendCommand("tp @s 12 -60 45");
                } else if (inWorldTicks == 1064) {
                    mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                    // Yaw 180 faces north; with the front camera the player walks toward the
                    // viewer.
                    mc.player.setYRot(180f);
                    mc.player.setYBodyRot(180f);
                    // Forward is held from 1064 to 1078; the shots at 1069 and 1075 catch two
                    // points in the walk.
                    mc.options.keyUp.setDown(true);
                } else if (inWorldTicks == 1069) {
                    grab(mc, "dorlavio-armorwalk-a.png");
                } else if (inWorldTicks == 1075) {
                    grab(mc, "dorlavio-armorwalk-b.png");
                } else if (inWorldTicks == 1078) {
                    mc.options.keyUp.setDown(false);
                }
            } else if (inWorldTicks >= 1080 && Boolean.getBoolean("dorlavio.emoteproof")) {
                // Per-emote proof strip: every catalog pose played in sequence,
                // two shots each, with a yaw swing between them.
                int t = inWorldTicks - 1080;
                // Stays true only when every emote's block is already used up, that is, when the
                // strip has ended.
                boolean landed = true;
                for (Emote em : EmoteCatalog.all()) {
                    // At least 8 ticks, so very short or zero-length emotes still get room for
                    // both shots.
                    int dur = Math.max(8, (int) em.durationTicks());
                    // Block length is the duration plus 32 ticks, clamped to 50..146. For example,
                    // an emote of 40 ticks gets a block of 72.
                    int block = Math.clamp(dur + 32, 50, 146); // setup, shots and stop
                    if (t >= block) {
                        t -= block;
                        continue;
                    }
                    landed = false;
                    // First shot 14 ticks in plus 30 % of the duration, capped to stay inside the
                    // block. With 40 ticks: a = 14 + 12 = 26.
                    int a = 14 + Math.min((int) (dur * 0.30f), block - 26);
                    // Second shot at 85 % of the duration. With 40 ticks: b = 14 + 34 = 48, the
                    // yaw swing falls at 45, and the stop at 72 − 6 = 66.
                    int b = 14 + Math.min((int) (dur * 0.85f), block - 18);
                    // Local tick 0 puts the player back at the same spot for every emote.
                    if (t == 0) {
                        mc.player.connection.sendCommand("tp @s 12 -60 45");
                    } else if (t == 6) {
                        // Emotes that walk on their own face 180 (north); the rest face 0 (south).
                        float yaw = em.autoWalk() ? 180f : 0f;
                        mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                        mc.player.setYRot(yaw);
                        mc.player.setYBodyRot(yaw);
                        EmoteEngine.play(em);
                    } else if (t == a) {
                        grab(mc, "dorlavio-emote-" + em.id() + "-a.png");
                    } else if (t == b - 3 && b - 3 > a) {
                        // Turns 70 degrees from the starting yaw, so the second shot shows the
                        // pose from a new angle.
                        mc.player.setYRot(em.autoWalk() ? 250f : 70f);
                    } else if (t == b && b != a) {
                        grab(mc, "dorlavio-emote-" + em.id() + "-b.png");
                    } else if (t == block - 6) {
                        // Stops the emote six ticks before the block ends, so it does not carry
                        // into the next emote's setup.
                        EmoteEngine.stop();
                    }
                    // Only the emote whose block contains the current tick is handled on this
                    // tick.
                    break;
                }
                // When the loop used up every block and exactly nothing is left, this is the first
                // tick past the strip; the completion line logs once.
                if (landed && t == 0) {
                    DorlavioClient.LOGGER.info("Dorlavio e2e: emote strip complete");
                }
            } else if (inWorldTicks > 60 && inWorldTicks < 190) {
                // Walk forward and hop as the motion backdrop for the HUD shots.
                mc.options.keyUp.setDown(true);
                // Jump is held while the tick mod 70 is below 4, that is at ticks 70–73 and
                // 140–143 of this 61–189 window.
                mc.options.keyJump.setDown(inWorldTicks % 70 < 4);
            }
            // The in-world branch always returns here, so the world-opening code below never runs
            // once a player exists.
            return;
        }

        // Short-circuit order matters: once worldRequested is set, menuTicks stops counting. Until
        // then the world is requested only on the 60th tick without a player.
        if (worldRequested || ++menuTicks < MENU_SETTLE_TICKS) {
            return;
        }
        worldRequested = true;
        mc.options.pauseOnLostFocus = false;
        // Checks for level.dat to choose between opening the existing save and creating it.
        boolean exists = new File(mc.gameDirectory, "saves/" + WORLD + "/level.dat").exists();
        DorlavioClient.LOGGER.info("Dorlavio e2e: {} world '{}'", exists ? "opening" : "creating", WORLD);
        if (exists) {
            // Opens the existing save; the callback passed does nothing.
            mc.createWorldOpenFlows().openWorld(WORLD, () -> {});
        } else {
            // Empty flat creative world, no structures, fixed seed: the run looks
            // the same every time.
            LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE,
                    new LevelSettings.DifficultySettings(Difficulty.PEACEFUL, false, false),
                    true, WorldDataConfiguration.DEFAULT);
            WorldOptions options = new WorldOptions(1337L, false, false);
            // Dimensions come from the FLAT world preset looked up in the registry.
            mc.createWorldOpenFlows().createFreshLevel(WORLD, settings, options,
                    provider -> provider.lookupOrThrow(Registries.WORLD_PRESET)
                            .getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                    new TitleScreen());
        }
    }

    /** Whether the server policy's off-switch at tick 422 held the fps module off. */
    private static boolean policyGated;

    /** HUD modules switched on when the run enters the world. */
    private static final String[] E2E_MODULES = {
            "fps", "ping", "coords", "keystrokes", "cps", "armor", "effects", "session", "sprint", "zoom",
    };

    /** Window width, height and gui scale (0 = auto) for each step of the
     *  responsive matrix. */
    private static final int[][] RESPONSIVE_CONFIGS = {
            {1920, 1080, 0}, {1920, 1080, 3}, {1920, 1080, 2}, {1280, 720, 0}, {1366, 768, 2},
            {854, 480, 0}, {640, 480, 0}, {1024, 1024, 0}, {800, 1000, 0}, {2560, 1080, 0}, {1600, 900, 1},
    };
    /**
     * One shot per entry for each config, in this order. Each name picks a screen in the switch,
     * and "hud" opens none.
     */
    private static final String[] RESPONSIVE_SHOTS = {
            "hud", "menu-mods", "menu-emotes", "editor", "wheel", "video", "packs", "shaders", "pause",
    };
    /**
     * Ticks each shot slot lasts. Nine shots take 9 × 34 = 306 ticks.
     */
    private static final int SHOT_TICKS = 34;
    /**
     * Tick within a slot at which the screenshot is taken, giving the opened screen 30 ticks to
     * lay out.
     */
    private static final int SHOT_GRAB = 30;
    /**
     * Ticks after a resize before the first shot slot. The size is logged at 22, two ticks before
     * this.
     */
    private static final int CONFIG_SETTLE = 24;
    /**
     * Position in respOrder of the config being shot. It is -1 until staging ends at tick 60.
     */
    private static int respConfig = -1;
    /**
     * Tick within the current config, reset to 0 each time the run moves to the next config.
     */
    private static int respTick;
    private static int respStageTick;
    /**
     * Set at tick 60, after the setup commands at 20 have had 40 ticks to apply.
     */
    private static boolean respStaged;
    /**
     * Latch that makes the proof a no-op once the matrix has finished and restored its settings.
     */
    private static boolean respDone;
    /**
     * Indices into RESPONSIVE_CONFIGS to run, in order, filtered by dorlavio.e2e.responsive.only.
     */
    private static java.util.List<Integer> respOrder;

    /** Responsive matrix: for every config, set the gui scale, resize the window
     *  and screenshot the HUD and each themed screen. Limit the configs with
     *  dorlavio.e2e.responsive.only (comma-separated indices). */
    private static void responsiveProof(Minecraft mc) {
        // Once finished, every later tick returns at once.
        if (respDone) return;
        if (!respStaged) {
            // Staging: all setup commands go out at tick 20, and the matrix starts at 60.
            if (inWorldTicks == 20) {
                // Occupy every HUD surface at once: armour, hands, effects, a
                // bossbar, a sidebar and chat.
                String[] setup = {
                        "item replace entity @s armor.head with diamond_helmet",
                        "item replace entity @s armor.chest with diamond_chestplate",
                        "item replace entity @s armor.legs with iron_leggings",
                        "item replace entity @s armor.feet with golden_boots",
                        "item replace entity @s weapon.mainhand with diamond_sword",
                        "item replace entity @s weapon.offhand with shield",
                        "item replace entity @s hotbar.1 with cobweb 16",
                        "item replace entity @s hotbar.2 with arrow 64",
                        "give @s arrow 64",
                        "effect give @s speed 99999 1 true",
                        "effect give @s strength 99999 0 true",
                        "effect give @s night_vision 99999 0 true",
                        "bossbar add dorlavio:e2e \"Ender Dragon\"",
                        "bossbar set dorlavio:e2e players @s",
                        "scoreboard objectives add e2eside dummy \"Bedwars\"",
                        "scoreboard objectives setdisplay sidebar e2eside",
                        "scoreboard players set Beds e2eside 4",
                        "scoreboard players set Kills e2eside 12",
                        "scoreboard players set Final_kills e2eside 3",
                        "say responsive matrix — chat line one",
                        "say chat line two, a little longer than the first one",
                };
                // Sends every setup command in one tick; the server applies them over the
                // following ticks.
                for (String cmd : setup) {
                    mc.player.connection.sendCommand(cmd);
                }
                // Selects the first hotbar slot, so the same item sits in the main hand in every
                // shot.
                mc.player.getInventory().setSelectedSlot(0);
                // Enables every HUD module and clears its placement, so each one is drawn in its
                // default spot in every config.
                for (var m : dev.dorlavio.client.features.FeaturesManager.hudModules()) {
                    dev.dorlavio.client.features.FeaturesConfig.get().setEnabled(m.id(), true);
                    dev.dorlavio.client.features.FeaturesConfig.get().clearPlacement(m.id());
                }
                mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
                // Saves the current inactivity mode before forcing OFF; the mode is put back when
                // the matrix ends.
                respInactivityBefore = dev.dorlavio.client.video.InactivityFpsMode.current();
                dev.dorlavio.client.video.InactivityFpsMode.apply(
                        dev.dorlavio.client.video.InactivityFpsMode.OFF);
                // Comma-separated indices. With an empty value every config runs.
                String only = System.getProperty("dorlavio.e2e.responsive.only", "");
                respOrder = new java.util.ArrayList<>();
                for (int i = 0; i < RESPONSIVE_CONFIGS.length; i++) {
                    // Wrapping both sides in commas matches whole indices only. With only "1,10",
                    // the text ",1,10," contains ",1," and ",10," but not ",0,".
                    if (only.isEmpty() || ("," + only + ",").contains("," + i + ",")) {
                        respOrder.add(i);
                    }
                }
                DorlavioClient.LOGGER.info("Dorlavio e2e: responsive matrix armed ({} configs)",
                        respOrder.size());
            } else if (inWorldTicks == 60) {
                // Starts the matrix at the first entry of respOrder, tick 0.
                respStaged = true;
                respConfig = 0;
                respTick = 0;
            }
            return;
        }
        // Past the last config: close any screen, restore the inactivity mode and the gui scale,
        // and mark the proof done.
        if (respConfig >= respOrder.size()) {
            respDone = true;
            if (openedScreen != null) {
                mc.setScreenAndShow(null);
                openedScreen = null;
            }
            if (respInactivityBefore != null) {
                dev.dorlavio.client.video.InactivityFpsMode.apply(respInactivityBefore);
            }
            // Scale 0 is automatic; resizeGui applies it at once.
            mc.options.guiScale().set(0); // back to auto for the rest of the run
            mc.resizeGui();
            DorlavioClient.LOGGER.info("Dorlavio e2e: responsive matrix done");
            return;
        }
        // idx is the config's index in RESPONSIVE_CONFIGS, used in the log and file names;
        // respConfig is only its position in respOrder.
        final int idx = respOrder.get(respConfig);
        final int[] cfg = RESPONSIVE_CONFIGS[idx];
        final String[] shots = RESPONSIVE_SHOTS;
        com.mojang.blaze3d.platform.Window window = mc.getWindow();

        // Tick 0 of a config closes the previous screen and applies the scale and window size.
        if (respTick == 0) {
            if (openedScreen != null) {
                mc.setScreenAndShow(null);
                openedScreen = null;
            }
            // The gui scale is set before the resize, so resizeGui recomputes the layout with the
            // new scale.
            mc.options.guiScale().set(cfg[2]);
            // Resize only when the window isn't already at the asked size.
            if (window.getWidth() != cfg[0] || window.getHeight() != cfg[1]) {
                // Only a different size triggers setWindowed, which avoids a needless window
                // change when two configs share a size.
                window.setWindowed(cfg[0], cfg[1]);
            }
            mc.resizeGui();
        } else if (respTick == 22) {
            // Logs the size asked for next to the framebuffer size and scale the window actually
            // reports, which can differ.
            DorlavioClient.LOGGER.info("Dorlavio e2e: responsive config {} asked {}x{} gui {} "
                            + "-> framebuffer {}x{} gui scale {}",
                    idx, cfg[0], cfg[1], cfg[2], window.getWidth(), window.getHeight(),
                    window.getGuiScale());
        } else if (respTick >= CONFIG_SETTLE) {
            // Slot and local tick from the time since settling. For example, respTick 100 gives
            // (100 − 24) / 34 = 2, menu-emotes, at local tick 8.
            int shotTick = (respTick - CONFIG_SETTLE) / SHOT_TICKS;
            int local = (respTick - CONFIG_SETTLE) % SHOT_TICKS;
            // With nine shots the config ends at respTick 24 + 306 = 330. This branch resets to
            // tick 0 and returns before the increment.
            if (shotTick >= shots.length) {
                respConfig++;
                respTick = 0;
                return;
            }
            String shot = shots[shotTick];
            if (local == 0) {
                // Clears the previous shot's screen before the next one opens, so a hud slot shows
                // no screen.
                if (openedScreen != null) {
                    mc.setScreenAndShow(null);
                }
                // Maps the shot name to a fresh screen. Unknown names fall to null, which leaves
                // only the HUD on screen.
                openedScreen = switch (shot) {
                    case "menu-mods" -> DorlavioScreen.mods();
                    case "menu-emotes" -> DorlavioScreen.emotes();
                    case "editor" -> new HudEditorScreen(null);
                    case "wheel" -> new EmoteWheelScreen();
                    case "video" -> new DorlavioVideoScreen(null);
                    case "packs" -> DorlavioPacksScreen.standalone();
                    case "shaders" -> DorlavioShadersScreen.standalone();
                    case "pause" -> new net.minecraft.client.gui.screens.PauseScreen(true);
                    default -> null; // hud
                };
                if (openedScreen != null) {
                    mc.setScreenAndShow(openedScreen);
                }
            } else if (local == SHOT_GRAB) {
                // The file name holds the config index, the real window size, the asked gui scale
                // and the shot name, for example resp-03-1280x720-g0-hud.png.
                grab(mc, String.format("resp-%02d-%dx%d-g%d-%s.png",
                        idx, window.getWidth(), window.getHeight(), cfg[2], shot));
            }
        }
        // Skipped only on the tick that moves to the next config, so each config starts again at
        // respTick 0.
        respTick++;
    }

    /**
     * Plays one emote on the player in the world and shoots it three times, then opens the emotes
     * section and shoots its stage three times, so the two poses can be compared. It saves and
     * puts back the inactivity mode, in the field it shares with the responsive matrix.
     */
    private static void previewPoseProof(Minecraft mc) {
        if (inWorldTicks == 20) {
            // Only one timeline runs per session, so sharing respInactivityBefore with the
            // responsive matrix cannot mix their saved values.
            respInactivityBefore = dev.dorlavio.client.video.InactivityFpsMode.current();
            dev.dorlavio.client.video.InactivityFpsMode.apply(
                    dev.dorlavio.client.video.InactivityFpsMode.OFF);
            mc.player.setYRot(0f);
            StringBuilder packs = new StringBuilder();
            for (String pack : mc.options.resourcePacks) packs.append(pack).append(' ');
            DorlavioClient.LOGGER.info("Dorlavio e2e: preview-pose proof armed (packs: {})", packs);
        } else if (inWorldTicks == 26) {
            // The emote id comes from dorlavio.e2e.previewPose.emote and defaults to six_seven. A
            // missing emote is logged as MISSING and not played.
            Emote emote = EmoteCatalog.byId(System.getProperty("dorlavio.e2e.previewPose.emote", "six_seven"));
            if (emote != null) EmoteEngine.play(emote);
            DorlavioClient.LOGGER.info("Dorlavio e2e: world reference emote {} on entity {}",
                    emote == null ? "MISSING" : emote.id(), mc.player.getId());
        } else if (inWorldTicks >= 34 && inWorldTicks <= 42 && (inWorldTicks - 34) % 4 == 0) {
            // Shots at 34, 38 and 42 become preview-world-0, -1 and -2.
            grab(mc, String.format("preview-world-%d.png", (inWorldTicks - 34) / 4));
        } else if (inWorldTicks == 46) {
            openedScreen = DorlavioScreen.emotes();
            mc.setScreenAndShow(openedScreen);
            // The stage shots below run only after the screen has actually been opened.
            previewStaged = true;
            DorlavioClient.LOGGER.info("Dorlavio e2e: emote stage opened");
        } else if (previewStaged && inWorldTicks >= 58 && inWorldTicks <= 66 && (inWorldTicks - 58) % 4 == 0) {
            // Shots at 58, 62 and 66 become preview-stage-0, -1 and -2.
            grab(mc, String.format("preview-stage-%d.png", (inWorldTicks - 58) / 4));
        } else if (inWorldTicks == 74) {
            // Closes the stage screen and forgets it before the emote is stopped at 90.
            mc.setScreenAndShow(null);
            openedScreen = null;
        } else if (inWorldTicks == 90) {
            // Stops the emote and puts back the inactivity mode saved at tick 20.
            EmoteEngine.stop();
            if (respInactivityBefore != null) {
                dev.dorlavio.client.video.InactivityFpsMode.apply(respInactivityBefore);
            }
            DorlavioClient.LOGGER.info("Dorlavio e2e: preview pose proof done");
        }
    }
    /**
     * Set when the emotes stage opens at tick 46; it gates the stage shots.
     */
    private static boolean previewStaged;
    /**
     * Inactivity mode saved before forcing OFF, or null when none was saved.
     */
    private static dev.dorlavio.client.video.InactivityFpsMode respInactivityBefore;

    /** Presence emote proof: DorlavioPal's emote start and stop must reach this
     *  client, timed from publish, and a short dab must play and end. */
    private static void presenceProof(Minecraft mc) {
        // In this lane the player is injected before sign-in, so he is already in the level when
        // the first emote arrives.
        if (inWorldTicks == 40) {
            injectFakePlayer(mc);
        } else if (inWorldTicks == 80) {
            presenceCall(() -> {
                fakeSession = presenceSignIn("DorlavioPal", FAKE_UUID);
                DorlavioClient.LOGGER.info("Dorlavio e2e: fake session {}", fakeSession != null ? "OK" : "FAILED");
            });
        } else if (inWorldTicks == 120) {
            presenceCall(() -> {
                // The timestamp is taken on the same thread just before the publish, so the
                // measured delay includes the publish request itself.
                emoteSentAt = System.currentTimeMillis();
                presenceEmote("{\"id\":\"six_seven\"}");
            });
        } else if (inWorldTicks == 180) {
            grab(mc, "dorlavio-remote-emote.png");
        } else if (inWorldTicks == 200) {
            presenceCall(() -> {
                stopSentAt = System.currentTimeMillis();
                // Sends the literal JSON null as the emote, which ends his emote; stopSentAt is
                // the base for stopSeenMs.
                presenceEmote("null");
            });
        } else if (inWorldTicks == 260) {
            // A short dab starts at 260 and is cleared at 308; the watch window below runs
            // 263–329.
            presenceCall(() -> presenceEmote("{\"id\":\"dab\"}"));
        } else if (inWorldTicks == 308) {
            presenceCall(() -> presenceEmote("null"));
        } else if (inWorldTicks == 380) {
            // Seventy-two ticks after the last clear, nothing may still be playing for him.
            boolean completed = !RemoteEmotes.e2ePlaying(FAKE_UUID);
            DorlavioClient.LOGGER.info("Dorlavio e2e: presence proof {} (start {} ms, stop {} ms, dab seen {}, dab over {})",
                    (startSeenMs >= 0 && stopSeenMs >= 0 && dabSeen && completed) ? "OK" : "FAILED",
                    startSeenMs, stopSeenMs, dabSeen, completed);
        }

        // Polled on every tick of the lane, outside the step chain, so the start and stop times
        // are measured to within one tick.
        boolean playing = RemoteEmotes.e2ePlaying(FAKE_UUID);
        // The first tick he plays after the start publish fixes startSeenMs. For example, a
        // publish at 1000 ms seen at 1250 ms records 250.
        if (startSeenMs < 0 && emoteSentAt > 0 && playing) {
            startSeenMs = System.currentTimeMillis() - emoteSentAt;
            DorlavioClient.LOGGER.info("Dorlavio e2e: remote emote visible {} ms after publish", startSeenMs);
        }
        // A stop counts only after the start was seen and the stop was sent. A not-yet-started
        // emote can therefore not pass as a stop.
        if (stopSeenMs < 0 && startSeenMs >= 0 && stopSentAt > 0 && !playing) {
            stopSeenMs = System.currentTimeMillis() - stopSentAt;
            DorlavioClient.LOGGER.info("Dorlavio e2e: remote emote stop visible {} ms after publish", stopSeenMs);
        }
        // Any playing state inside the dab window counts as seeing the dab.
        if (inWorldTicks > 262 && inWorldTicks < 330 && playing) {
            dabSeen = true;
        }
    }

    /**
     * Runs the call on a new daemon thread and returns at once. The tick thread never waits on
     * HTTP, and a pending call cannot keep the JVM alive. Nothing joins the thread; later steps
     * rely on the tick gap being long enough.
     */
    private static void presenceCall(Runnable call) {
        Thread thread = new Thread(call, "dorlavio-e2e-presence");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Posts JSON to a route under the dorlavio.presence base URL with a five-second timeout and
     * returns the body. Unlike most helpers here, it throws on failure.
     */
    private static String presencePost(String route, String body) throws Exception {
        var req = java.net.http.HttpRequest.newBuilder(
                        java.net.URI.create(System.getProperty("dorlavio.presence") + route))
                .header("content-type", "application/json")
                .timeout(java.time.Duration.ofSeconds(5))
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body))
                .build();
        return E2EHttp.CLIENT.send(req, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * The emote JSON is pasted in as it is, so the text null becomes a JSON null. Failures are
     * logged and swallowed.
     */
    private static void presenceEmote(String emoteJson) {
        try {
            presencePost("/v1/emote", "{\"session\":\"" + fakeSession + "\",\"emote\":" + emoteJson + "}");
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: fake emote publish failed", e);
        }
    }

    /**
     * Two-step sign-in: fetch a challenge, then post name, UUID and challenge to /v1/session and
     * return the session token. Any failure, including a reply without the expected field, logs
     * and returns null.
     */
    private static String presenceSignIn(String name, java.util.UUID uuid) {
        try {
            var gson = new com.google.gson.Gson();
            String root = System.getProperty("dorlavio.presence");
            var client = E2EHttp.CLIENT;
            var challengeRes = client.send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(root + "/v1/challenge"))
                            .timeout(java.time.Duration.ofSeconds(5)).GET().build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            String challenge = gson.fromJson(challengeRes.body(), com.google.gson.JsonObject.class)
                    .get("challenge").getAsString();

            // Built through Gson from a map, so the values are escaped properly.
            String body = gson.toJson(java.util.Map.of(
                    "name", name, "uuid", uuid.toString(), "challenge", challenge));
            var sessionRes = client.send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(root + "/v1/session"))
                            .header("content-type", "application/json")
                            .timeout(java.time.Duration.ofSeconds(5))
                            .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body))
                            .build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            return gson.fromJson(sessionRes.body(), com.google.gson.JsonObject.class)
                    .get("session").getAsString();
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: fake sign-in failed", e);
            return null;
        }
    }

    /** Wave3 proof: the wave3 pack piece and emote list from the manifest, their
     *  bytes are refused without a right, the owner gets both on demand, and
     *  once the runner bans DorlavioPal his session and sign-in are refused and
     *  his possessions are gone. Runs with dorlavio.e2e.wave3. */
    private static void wave3Proof(Minecraft mc) {
        // Our own UUID, logged in the summary only.
        UUID own = mc.getUser().getProfileId();
        // Same sign-in-then-heartbeat start as the other presence lanes.
        if (inWorldTicks == 40) {
            presenceCall(() -> {
                fakeSession = presenceSignIn("DorlavioPal", FAKE_UUID);
                DorlavioClient.LOGGER.info("Dorlavio e2e: fake session {}", fakeSession != null ? "OK" : "FAILED");
                try {
                    presencePost("/v1/check", "{\"session\":\"" + fakeSession + "\",\"uuids\":[]}");
                } catch (Exception e) {
                    DorlavioClient.LOGGER.error("Dorlavio e2e: fake heartbeat failed", e);
                }
            });
        } else if (inWorldTicks == 80) {
            injectFakePlayer(mc);
        } else if (inWorldTicks == 140) {
            dev.dorlavio.client.api.cosmetics.Cosmetic gear = dev.dorlavio.client.cosmetics.CosmeticsCatalog.byId("comet_halo");
            dev.dorlavio.client.store.ContentManifest.PackMeta meta = dev.dorlavio.client.store.ContentManifest.pack("wave3");
            // The halo must be a stub listed in the wave3 pack, and the pack not installed yet.
            w3StubOk = gear != null && dev.dorlavio.client.cosmetics.CosmeticsCatalog.isStub(gear)
                    && meta != null && meta.items().contains("comet_halo")
                    && !dev.dorlavio.client.cosmetics.CosmeticsCatalog.isInstalled("wave3");
            // The pack's API level must not exceed 2, the level logged for the client.
            w3ApiOk = meta != null && meta.apiLevel() <= 2;
            dev.dorlavio.client.emotes.Emote emote = dev.dorlavio.client.emotes.EmoteCatalog.byId("shuffle");
            // The emote must come from the manifest, not be built in, and still be reported
            // available.
            w3EmoteListedOk = emote != null && !dev.dorlavio.client.emotes.EmoteCatalog.isBuiltin("shuffle")
                    && dev.dorlavio.client.emotes.EmoteCatalog.available("shuffle");
            DorlavioClient.LOGGER.info("Dorlavio e2e: wave3 listed — stub {} (pack {} v{} api {} vs client api {}, {} items), emote {} ({}), manifest v{}",
                    w3StubOk ? "OK" : "FAILED",
                    meta == null ? "-" : meta.id(),
                    meta == null ? 0 : meta.version(),
                    meta == null ? "-" : meta.apiLevel(),
                    2,
                    meta == null ? 0 : meta.items().size(),
                    w3EmoteListedOk ? "OK" : "FAILED",
                    emote == null ? "-" : emote.name(),
                    dev.dorlavio.client.store.ContentManifest.current() == null ? "-"
                    : dev.dorlavio.client.store.ContentManifest.current().version());
            // Both resets run on the tick thread before the two background fetch probes start.
            dev.dorlavio.client.cosmetics.packs.PackData.e2eReset();
            dev.dorlavio.client.emotes.EmoteData.e2eReset();
            presenceCall(() -> {
                // Both fetches are made without any right and must be refused with 403.
                w3PackBefore = DorlavioPresence.e2eFetchStatusPath("/v1/pack-data/wave3");
                w3EmoteBefore = DorlavioPresence.e2eFetchStatus("shuffle");
                DorlavioClient.LOGGER.info("Dorlavio e2e: wave3 fetch without any right -> pack {} emote {} {}",
                        w3PackBefore, w3EmoteBefore, (w3PackBefore == 403 && w3EmoteBefore == 403) ? "OK" : "FAILED");
            });
        } else if (inWorldTicks == 200) {
            presenceCall(() -> {
                // Both grants come before the publish and the emote start on one thread, so he
                // owns both when they go out.
                adminCall("/admin/grant", FAKE_UUID, "comet_halo");
                adminCall("/admin/grant", FAKE_UUID, "shuffle");
                presencePublish("{\"head\":\"comet_halo\"}");
                presenceEmote("{\"id\":\"shuffle\"}");
            });
        } else if (inWorldTicks == 340) {
            // A hundred and forty ticks after the grants, both the pack and the dance are checked
            // here.
            dev.dorlavio.client.cosmetics.Loadout seen = dev.dorlavio.client.cosmetics.RemoteLoadouts.loadoutFor(FAKE_UUID);
            w3WornOk = "comet_halo".equals(seen.idFor(dev.dorlavio.client.api.cosmetics.CosmeticSlot.HEAD));
            w3LoadedOk = dev.dorlavio.client.cosmetics.CosmeticsCatalog.isInstalled("wave3")
                    && dev.dorlavio.client.cosmetics.CosmeticsCatalog.byId("comet_halo")
                    instanceof dev.dorlavio.client.api.cosmetics.GeometryCosmetic;
            // The dance must be playing and its bytes loaded here.
            w3PlayingOk = dev.dorlavio.client.emotes.RemoteEmotes.e2ePlaying(FAKE_UUID)
                    && dev.dorlavio.client.emotes.EmoteData.isLoaded("shuffle");
            DorlavioClient.LOGGER.info("Dorlavio e2e: wave3 on the owner -> pack from memory {} (installed {}, geometry {}, worn {}, last status {}), dance {} (playing {}, loaded {}, last status {})",
                    (w3LoadedOk && w3WornOk) ? "OK" : "FAILED",
                    dev.dorlavio.client.cosmetics.CosmeticsCatalog.isInstalled("wave3"),
                    dev.dorlavio.client.cosmetics.CosmeticsCatalog.byId("comet_halo")
                    instanceof dev.dorlavio.client.api.cosmetics.GeometryCosmetic,
                    w3WornOk, dev.dorlavio.client.cosmetics.packs.PackData.e2eLastStatus(),
                    w3PlayingOk ? "OK" : "FAILED",
                    dev.dorlavio.client.emotes.RemoteEmotes.e2ePlaying(FAKE_UUID),
                    dev.dorlavio.client.emotes.EmoteData.isLoaded("shuffle"),
                    dev.dorlavio.client.emotes.EmoteData.e2eLastStatus());
        } else if (inWorldTicks == 360) {
            grab(mc, "dorlavio-wave3-ondemand.png");
        } else if (inWorldTicks == 380) {
            DorlavioClient.LOGGER.info("Dorlavio e2e: wave3 worn {} (pal {})",
                    (w3LoadedOk && w3WornOk && w3PlayingOk) ? "OK" : "FAILED", FAKE_UUID);
            // From here on, the branch below polls his session until the ban shows.
            w3Polling = true;
        } else if (w3Polling && !w3BanSeen && inWorldTicks % 20 == 0) {
            // Poll his session once a second until the runner bans him.
            if (inWorldTicks > 2180) {
                // Polling started at 380, so by 2180 it has run (2180 − 380) / 20 = 90 times,
                // about 90 seconds, before giving up.
                w3Polling = false;
                DorlavioClient.LOGGER.info("Dorlavio e2e: wave3 proof FAILED (no ban within 90 s — runner side?)");
                w3Reported = true;
                return;
            }
            // Each poll runs on its own thread. A slow reply can overlap the next poll, which is
            // why the result is guarded below.
            presenceCall(() -> {
                int status = presenceStatus("/v1/check", "{\"session\":\"" + fakeSession + "\",\"uuids\":[]}");
                // A 401 on his session is taken as the ban. The second test keeps two overlapping
                // polls from both recording it.
                if (status == 401 && !w3BanSeen) {
                    w3CheckAfter = status;
                    // A fresh sign-in after the ban must be refused; its status must be 403.
                    w3SignInAfter = presenceSignInStatus("DorlavioPal", FAKE_UUID);
                    w3BanSeen = true;
                    DorlavioClient.LOGGER.info("Dorlavio e2e: DorlavioPal is banned -> his session {} {}, a fresh sign-in {} {}",
                            status, status == 401 ? "OK" : "FAILED",
                            w3SignInAfter, w3SignInAfter == 403 ? "OK" : "FAILED");
                }
            });
        } else if (w3BanSeen && w3BanSeenAt < 0) {
            // The first tick after the ban is noticed fixes the base for the final report 160
            // ticks, about eight seconds, later.
            w3BanSeenAt = inWorldTicks;
        } else if (w3BanSeen && !w3Reported && inWorldTicks == w3BanSeenAt + 160) {
            // After the ban his head slot must be empty here and his dance no longer playing.
            dev.dorlavio.client.cosmetics.Loadout seen = dev.dorlavio.client.cosmetics.RemoteLoadouts.loadoutFor(FAKE_UUID);
            w3GoneOk = seen.idFor(dev.dorlavio.client.api.cosmetics.CosmeticSlot.HEAD) == null
                    && !dev.dorlavio.client.emotes.RemoteEmotes.e2ePlaying(FAKE_UUID);
            String owns = adminList(FAKE_UUID);
            // The admin list must be exactly [], with no possessions left; "error" also fails.
            w3EmptyOk = "[]".equals(owns);
            DorlavioClient.LOGGER.info("Dorlavio e2e: after the ban -> piece + dance gone from him {} (head {}, playing {}), possessions {} {}",
                    w3GoneOk ? "OK" : "FAILED",
                    seen.idFor(dev.dorlavio.client.api.cosmetics.CosmeticSlot.HEAD),
                    dev.dorlavio.client.emotes.RemoteEmotes.e2ePlaying(FAKE_UUID),
                    owns, w3EmptyOk ? "OK" : "FAILED");
            grab(mc, "dorlavio-wave3-banned.png");
            // Marks the lane as reported, so the poll timeout can no longer log a second verdict.
            w3Reported = true;
            DorlavioClient.LOGGER.info("Dorlavio e2e: wave3 proof {} (stub {}, api {}, emote listed {}, before {}/{}, loaded {}, worn {}, playing {}, banned check {}, sign-in {}, gone {}, empty {}, own uuid {})",
                    (w3StubOk && w3ApiOk && w3EmoteListedOk && w3PackBefore == 403 && w3EmoteBefore == 403
                    && w3LoadedOk && w3WornOk && w3PlayingOk && w3CheckAfter == 401
                    && w3SignInAfter == 403 && w3GoneOk && w3EmptyOk) ? "OK" : "FAILED",
                    w3StubOk, w3ApiOk, w3EmoteListedOk, w3PackBefore, w3EmoteBefore,
                    w3LoadedOk, w3WornOk, w3PlayingOk, w3CheckAfter, w3SignInAfter, w3GoneOk, w3EmptyOk, own);
        }
    }

    /**
     * -99 sentinels mean not yet measured and differ from every status and from -1.
     */
    private static volatile int w3PackBefore = -99;
    private static volatile int w3EmoteBefore = -99;
    private static volatile int w3SignInAfter = -99;
    private static volatile int w3CheckAfter = -99;
    private static volatile boolean w3StubOk;
    private static volatile boolean w3ApiOk;
    private static volatile boolean w3EmoteListedOk;
    private static volatile boolean w3LoadedOk;
    private static volatile boolean w3WornOk;
    private static volatile boolean w3PlayingOk;
    private static volatile boolean w3GoneOk;
    private static volatile boolean w3EmptyOk;
    /**
     * Written by a poll thread and read by the tick thread, hence volatile.
     */
    private static volatile boolean w3BanSeen;
    private static volatile boolean w3Polling;
    private static volatile boolean w3Reported;
    /**
     * Tick at which the ban was first noticed, or -1; only the tick thread uses it.
     */
    private static int w3BanSeenAt = -1;

    /** Status code of a presence POST, or -1 when the call itself fails. */
    private static int presenceStatus(String route, String body) {
        try {
            var req = java.net.http.HttpRequest.newBuilder(
                            java.net.URI.create(System.getProperty("dorlavio.presence") + route))
                    .header("content-type", "application/json")
                    .timeout(java.time.Duration.ofSeconds(5))
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body))
                    .build();
            // Only the status is used; the body is read and thrown away.
            return E2EHttp.CLIENT.send(req, java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode();
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: presence call failed", e);
            return -1;
        }
    }

    /** The full challenge -> session round, returning only the session call's status. */
    private static int presenceSignInStatus(String name, java.util.UUID uuid) {
        try {
            var gson = new com.google.gson.Gson();
            String root = System.getProperty("dorlavio.presence");
            var client = E2EHttp.CLIENT;
            var challengeRes = client.send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(root + "/v1/challenge"))
                            .timeout(java.time.Duration.ofSeconds(5)).GET().build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            String challenge = gson.fromJson(challengeRes.body(), com.google.gson.JsonObject.class)
                    .get("challenge").getAsString();
            String body = gson.toJson(java.util.Map.of(
                    "name", name, "uuid", uuid.toString(), "challenge", challenge));
            // The session step goes through presenceStatus, so a failure there also yields -1, the
            // same as a failed challenge.
            return presenceStatus("/v1/session", body);
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: sign-in status failed", e);
            return -1;
        }
    }

    /** Publish any loadout json for the fake player over his session. */
    private static void presencePublish(String loadoutJson) {
        try {
            // The loadout JSON is pasted in as it is, so "{}" publishes an empty loadout.
            String res = presencePost("/v1/publish",
                    "{\"session\":\"" + fakeSession + "\",\"loadout\":" + loadoutJson + "}");
            DorlavioClient.LOGGER.info("Dorlavio e2e: DorlavioPal published {} -> {}", loadoutJson, res);
            // An empty check right after, as a heartbeat.
            presencePost("/v1/check", "{\"session\":\"" + fakeSession + "\",\"uuids\":[]}");
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio e2e: fake publish failed", e);
        }
    }
}
