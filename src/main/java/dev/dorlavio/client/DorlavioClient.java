/*
 * Client entrypoint that calls each subsystem's setup once, in a fixed order, when the client
 * initializes. It then wires shared hooks. A resource-reload listener empties two perf caches. An
 * end-of-tick callback drives per-tick perf work. Chat and game message events signal the HUD
 * compositor. After that it starts the profiling, end-to-end and bench hooks, begins loading the
 * slate typeface on a background thread, and logs the resolved mod version.
 */
package dev.dorlavio.client;

import dev.dorlavio.client.analytics.SessionSummary;
import dev.dorlavio.client.avatar.AvatarContexts;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.particle.DorlavioParticles;
import dev.dorlavio.client.devtools.ModelExport;
import dev.dorlavio.client.devtools.PhotoBooth;
import dev.dorlavio.client.discord.DiscordRpc;
import dev.dorlavio.client.emotes.EmoteEngine;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.ServerPolicy;
import dev.dorlavio.client.features.ServerRules;
import dev.dorlavio.client.features.WorldLocks;
import dev.dorlavio.client.perf.GuiItemResolveCache;
import dev.dorlavio.client.perf.HudCompositorSignals;
import dev.dorlavio.client.perf.JoinSpan;
import dev.dorlavio.client.perf.DorlavioJfr;
import dev.dorlavio.client.perf.PerfTweaks;
import dev.dorlavio.client.perf.PunchyScanCache;
import dev.dorlavio.client.presence.DorlavioPresence;
import dev.dorlavio.client.presence.DorlavioUsers;
import dev.dorlavio.client.store.ContentManifest;
import dev.dorlavio.client.store.Entitlements;
import dev.dorlavio.client.ui.PauseMenuHook;
import dev.dorlavio.client.ui.slate.Typeface;
import dev.dorlavio.client.video.InactivityFpsMode;
import dev.dorlavio.client.video.VoxyGeometryBudget;
import dev.dorlavio.client.video.WindowMode;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entrypoint — it only wires up the subsystems; all the real work
 * lives in their own packages.
 */
public final class DorlavioClient implements ClientModInitializer {
    /**
     * Shared logger under the "dorlavio" name; other classes, including the pre-launch entrypoint,
     * log through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("dorlavio");

    @Override
    public void onInitializeClient() {
        // Setup runs in this exact order on the initializing thread. Moving a call changes which
        // subsystems are already set up when a later one runs.
        DorlavioParticles.register();
        PhotoBooth.init();
        ModelExport.init();
        AvatarContexts.init();
        CosmeticsManager.init();
        Entitlements.init();
        ContentManifest.init();
        EmoteEngine.init();
        FeaturesManager.init();
        SessionSummary.init();
        ServerPolicy.init();
        ServerRules.init();
        WorldLocks.init();
        JoinSpan.init();
        DorlavioUsers.init();
        DorlavioPresence.init();
        DiscordRpc.init();
        PauseMenuHook.init();
        WindowMode.init();
        InactivityFpsMode.init();
        VoxyGeometryBudget.init();

        // Drop the perf caches whenever client resources reload.
        net.fabricmc.fabric.api.resource.v1.ResourceLoader.get(net.minecraft.server.packs.PackType.CLIENT_RESOURCES)
                .registerReloadListener(
                        net.minecraft.resources.Identifier.fromNamespaceAndPath("cinder", "perf-caches"),
                        new net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener<Void>() {
                            // Nothing is loaded in the background phase, so prepare yields null.
                            // The Void result carries no data into apply.
                            @Override
                            protected Void prepare(net.minecraft.server.packs.resources.PreparableReloadListener.SharedState s) {
                                return null;
                            }

                            // Runs on every client resource reload, after prepare. Both caches are
                            // emptied so entries built from the previous resources are not reused.
                            @Override
                            protected void apply(Void nothing, net.minecraft.server.packs.resources.PreparableReloadListener.SharedState s) {
                                PunchyScanCache.invalidate();
                                GuiItemResolveCache.invalidate();
                            }
                        });

        // Fires after every client tick, whether or not a world is loaded. PerfTweaks.tick
        // therefore runs at tick rate, not frame rate.
        ClientTickEvents.END_CLIENT_TICK.register(client -> PerfTweaks.tick());

        // Chat and game messages signal the HUD compositor.
        ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, ts) ->
                HudCompositorSignals.signal());
        // The overlay flag is ignored, so action-bar messages signal the compositor just like
        // ordinary game messages.
        ClientReceiveMessageEvents.GAME.register((message, overlay) ->
                HudCompositorSignals.signal());

        // These start only after every listener above is registered.
        DorlavioJfr.init();
        DorlavioE2E.init();
        DorlavioBench.init();

        // Warm the slate typeface off the render thread so the first Dorlavio
        // screen does not pay for loading it.
        Thread slateWarmup = new Thread(Typeface::load, "dorlavio-slate-warmup");
        // As a daemon, the warm-up thread cannot keep the JVM alive at shutdown if loading is
        // still in progress.
        slateWarmup.setDaemon(true);
        // Loading proceeds concurrently with the rest of startup, so the first screen finds the
        // typeface already loaded or still loading.
        slateWarmup.start();

        // Falls back to "?" when no mod container with id "dorlavio" is found.
        String version = FabricLoader.getInstance().getModContainer("dorlavio")
                .map(ModContainer::getMetadata)
                .map(m -> m.getVersion().getFriendlyString())
                .orElse("?");
        // With no matching container the line reads, for example, "Dorlavio mod ? initialized".
        LOGGER.info("Dorlavio mod {} initialized", version);
    }
}
