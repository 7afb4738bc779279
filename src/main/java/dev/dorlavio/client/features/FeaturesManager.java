/*
 * Builds the client's feature registry and drives it every tick. init loads the config, then fills
 * an id-keyed map in registration order, installs the freecam and crosshair hooks, and adds the
 * vanilla-HUD modules. It then binds seven keys under one category, adds one HUD element, and
 * registers the tick and client-started callbacks. Each end-of-tick pass first drains key presses,
 * routing them to screens or to the freecam and stopwatch modules. Only when a level and player
 * exist does it tick every module in that same order. hudModules derives a cached HUD-only view
 * that each register call throws away.
 */
package dev.dorlavio.client.features;

import com.mojang.blaze3d.platform.InputConstants;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.analytics.SessionSummary;
import dev.dorlavio.client.features.modules.ArmorHudModule;
import dev.dorlavio.client.features.modules.BlockOverlayModule;
import dev.dorlavio.client.features.modules.ChunkBordersModule;
import dev.dorlavio.client.features.modules.ClockModule;
import dev.dorlavio.client.features.modules.CoordsModule;
import dev.dorlavio.client.features.modules.CpsModule;
import dev.dorlavio.client.features.modules.CrosshairModule;
import dev.dorlavio.client.features.modules.DayCounterModule;
import dev.dorlavio.client.features.modules.DirectionModule;
import dev.dorlavio.client.features.modules.DiscordModule;
import dev.dorlavio.client.features.modules.FpsModule;
import dev.dorlavio.client.features.modules.FreecamModule;
import dev.dorlavio.client.features.modules.FullbrightModule;
import dev.dorlavio.client.features.modules.InfoHudModule;
import dev.dorlavio.client.features.modules.InventorySortModule;
import dev.dorlavio.client.features.modules.ItemCounterModule;
import dev.dorlavio.client.features.modules.ItemInfoModule;
import dev.dorlavio.client.features.modules.KeystrokesModule;
import dev.dorlavio.client.features.modules.LowFireModule;
import dev.dorlavio.client.features.modules.LowShieldModule;
import dev.dorlavio.client.features.modules.MemoryModule;
import dev.dorlavio.client.features.modules.MlgCobwebModule;
import dev.dorlavio.client.features.modules.NameBadgeModule;
import dev.dorlavio.client.features.modules.PackDisplayModule;
import dev.dorlavio.client.features.modules.PingModule;
import dev.dorlavio.client.features.modules.PotionHudModule;
import dev.dorlavio.client.features.modules.PresenceModule;
import dev.dorlavio.client.features.modules.SaturationModule;
import dev.dorlavio.client.features.modules.ScreenshotsModule;
import dev.dorlavio.client.features.modules.SelfTagModule;
import dev.dorlavio.client.features.modules.ServerAddressModule;
import dev.dorlavio.client.features.modules.SessionModule;
import dev.dorlavio.client.features.modules.StopwatchModule;
import dev.dorlavio.client.features.modules.TntTimerModule;
import dev.dorlavio.client.features.modules.ToggleSprintModule;
import dev.dorlavio.client.features.modules.ZoomModule;
import dev.dorlavio.client.ui.EmoteWheelScreen;
import dev.dorlavio.client.ui.DorlavioScreen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** The module registry: registers every HUD and utility module, the Dorlavio HUD element, the
 *  {@code cinder} keymap category with its keys, and the per-tick key handling. */
public final class FeaturesManager {
    /**
     * Insertion-ordered, so iteration (ticking, all(), hudModules) follows registration order;
     * registering a second module with an existing id replaces the value but keeps the first one's
     * position.
     */
    private static final Map<String, Module> MODULES = new LinkedHashMap<>();

    /** Modules that start enabled; everything else starts off. */
    private static final Set<String> DEFAULT_ON = Set.of("fps", "coords", "zoom", "keystrokes", "screenshots",
            "discord", "namebadge",
            "bossbar", "sidebar", "actionbar", "title", "presence");

    /** Rebindable keys: toggle menu (right shift), zoom, emote wheel, freecam, stopwatch and inventory sort. */
    public static KeyMapping menuKey;
    public static KeyMapping zoomKey;
    public static KeyMapping emoteKey;
    public static KeyMapping freecamKey;
    public static KeyMapping stopwatchKey;
    public static KeyMapping stopwatchResetKey;
    public static KeyMapping sortKey;

    /**
     * Kept outside the map so tick can call their key handlers directly; both are assigned in init
     * before the tick callback is registered.
     */
    private static FreecamModule freecam;
    private static StopwatchModule stopwatch;

    /** The HUD slice of {@link #MODULES}, cached until the next registration. */
    private static List<HudModule> hudModulesCache;

    private FeaturesManager() {}

    public static void init() {
        // Done before anything is registered; the tick callback added at the end of init reads
        // FeaturesConfig.get().
        FeaturesConfig.init();
        // ── Core (HUD) ──
        register(new FpsModule());
        register(new PingModule());
        register(new CoordsModule());
        // ── Info (HUD) ──
        register(new KeystrokesModule());
        register(new CpsModule());
        register(new ArmorHudModule());
        register(new PotionHudModule());
        register(new SessionModule());
        register(new InfoHudModule());
        register(new DirectionModule());
        register(new ClockModule());
        register(new DayCounterModule());
        // Held in a field as well as registered, so tick can forward the stopwatch key presses to
        // this instance.
        stopwatch = new StopwatchModule();
        register(stopwatch);
        register(new MemoryModule());
        register(new ServerAddressModule());
        register(new PackDisplayModule());
        register(new SaturationModule());
        register(new ItemInfoModule());
        register(new ItemCounterModule());
        // ── Utility ──
        register(new MlgCobwebModule());
        register(new ZoomModule());
        register(new ToggleSprintModule());
        register(new FullbrightModule());
        register(new LowFireModule());
        register(new LowShieldModule());
        register(new InventorySortModule());
        freecam = new FreecamModule();
        register(freecam);
        // The hook is a static install, called only after the instance is in the map.
        FreecamModule.hook();
        register(new TntTimerModule());
        register(new ChunkBordersModule());
        register(new BlockOverlayModule());
        // ── Render extras ──
        register(new SelfTagModule());
        register(new NameBadgeModule());
        // the crosshair module is registered only if its hook installs
        CrosshairModule crosshair = new CrosshairModule();
        // When hook returns false the module is never registered, so it is not ticked, not listed
        // by all(), and byId returns null for its id.
        if (CrosshairModule.hook(crosshair))
            register(crosshair);
        // ── Privacy + companion ──
        register(new ScreenshotsModule());
        register(new DiscordModule());
        register(new PresenceModule());
        // modules over the vanilla HUD elements
        for (VanillaHudModule module : VanillaWidgets.createAndHook())
            register(module);

        // ── Keys: one category, the menu on RIGHT SHIFT ──
        var cinder = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("cinder", "cinder"));
        // Each default comes from keyCode, so a key name this game build doesn't know yields an
        // unbound mapping instead of failing init.
        menuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dorlavio.menu",
                keyCode("key.keyboard.right.shift"), cinder));
        zoomKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dorlavio.zoom",
                keyCode("key.keyboard.c"), cinder));
        emoteKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dorlavio.emotes",
                keyCode("key.keyboard.b"), cinder));
        freecamKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dorlavio.freecam",
                keyCode("key.keyboard.k"), cinder));
        stopwatchKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dorlavio.stopwatch",
                keyCode("key.keyboard.j"), cinder));
        // Reset starts unbound and only works once the player assigns a key.
        stopwatchResetKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dorlavio.stopwatch.reset",
                InputConstants.UNKNOWN.getValue(), cinder));
        sortKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dorlavio.inventorysort",
                keyCode("key.keyboard.r"), cinder));

        // ── HUD: one Dorlavio element, added last ──
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("cinder", "hud"),
                new DorlavioHud());

        // Registered only after every field above is set, since tick uses the key fields and the
        // freecam and stopwatch fields directly.
        ClientTickEvents.END_CLIENT_TICK.register(FeaturesManager::tick);
        ClientLifecycleEvents.CLIENT_STARTED.register(ChatDefaults::apply);

        DorlavioClient.LOGGER.info("Dorlavio features initialized ({} modules)", MODULES.size());
    }

    private static void register(Module module) {
        MODULES.put(module.id(), module);
        // Any later registration, including one replacing an existing id, forces hudModules to
        // rebuild.
        hudModulesCache = null; // re-derive on next read
    }

    public static Module byId(String id) {
        // Returns null for an id that was never registered.
        return MODULES.get(id);
    }

    public static boolean defaultEnabled(Module module) {
        // Matches by id only, so listed ids with no registered module have no effect.
        return DEFAULT_ON.contains(module.id());
    }

    public static List<Module> all() {
        // An unmodifiable snapshot; callers cannot add or remove modules through it.
        return List.copyOf(MODULES.values());
    }

    /** The HUD modules in registration order, built once per registration wave. */
    public static List<HudModule> hudModules() {
        // Reads the field once, so the returned list is the one checked or built here even if a
        // registration clears the field in between.
        List<HudModule> cached = hudModulesCache;
        if (cached == null) {
            // toList gives an unmodifiable list, so the shared cached copy cannot be changed by a
            // caller.
            cached = MODULES.values().stream()
                    .filter(m -> m instanceof HudModule)
                    .map(m -> (HudModule) m)
                    .toList();
            hudModulesCache = cached;
        }
        return cached;
    }

    /** Toggle + persist. Modules with resources or listeners react via onToggled. */
    public static void setEnabled(Module module, boolean enabled) {
        // The new state is stored before the module is notified, so onToggled sees the config
        // already updated.
        FeaturesConfig.get().setEnabled(module.id(), enabled);
        module.onToggled(enabled, Minecraft.getInstance());
    }

    private static int keyCode(String optionsName) {
        try {
            // An unknown key name makes getKey throw; the catch maps it to the unbound code and
            // logs it.
            return InputConstants.getKey(optionsName).getValue();
        } catch (RuntimeException e) {
            DorlavioClient.LOGGER.warn("Dorlavio: no key named {} on this drop — left unbound", optionsName);
            return InputConstants.UNKNOWN.getValue();
        }
    }

    private static void tick(Minecraft mc) {
        // Draining with while handles every press queued since the last tick, so two presses open
        // the screen twice.
        while (menuKey.consumeClick()) {
            SessionSummary.feature("menu");
            mc.setScreenAndShow(new DorlavioScreen());
        }
        // once per zoom PRESS, not per tick held (rising edge)
        if (SessionSummary.ENABLED) {
            // Counts presses, not ticks held: isDown over four ticks true, true, false, true
            // records zoom at the first and fourth ticks. zoomWasDown is only updated while
            // SessionSummary.ENABLED holds.
            boolean zoomDown = zoomKey.isDown();
            if (zoomDown && !zoomWasDown && FeaturesConfig.get().enabled("zoom"))
                SessionSummary.feature("zoom");
            zoomWasDown = zoomDown;
        }
        // emote wheel: opens only in a world, when not suppressed and not already showing;
        // suppression is cleared once the key is released
        while (emoteKey.consumeClick()) {
            // Opening is skipped without a player, while reopening is suppressed, or while the
            // wheel is already showing; the press is still consumed.
            if (mc.player != null && !EmoteWheelScreen.reopenSuppressed()
                    && !EmoteWheelScreen.isShowing())
                { SessionSummary.feature("emote_wheel"); mc.setScreenAndShow(new EmoteWheelScreen()); }
        }
        // Runs every tick, including when no world is loaded.
        ServerRules.tick(mc);
        // Checked after the emote loop, so a press this tick is tested against suppression before
        // a released key clears it.
        if (!emoteKey.isDown()) EmoteWheelScreen.clearReopenSuppression();
        // The freecam and stopwatch keys are drained even outside a world, so presses never pile
        // up for later.
        while (freecamKey.consumeClick()) {
            SessionSummary.feature("freecam");
            freecam.onKey(mc);
        }
        while (stopwatchKey.consumeClick()) {
            SessionSummary.feature("stopwatch");
            stopwatch.onToggleKey();
        }
        while (stopwatchResetKey.consumeClick())
            stopwatch.onResetKey();
        // sort presses are only drained here
        while (sortKey.consumeClick()) { }
        // Key handling above also works in menus; module ticks need both a level and a player.
        if (mc.level == null || mc.player == null)
            return;
        // Ticked in registration order, one call per module per tick.
        for (Module module : MODULES.values())
            module.tick(mc);
    }

    /** Whether the zoom key was down on the previous tick, for rising-edge detection. */
    private static boolean zoomWasDown = false;
}
