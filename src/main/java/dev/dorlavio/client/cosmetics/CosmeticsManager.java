package dev.dorlavio.client.cosmetics;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.api.cosmetics.TickingCosmetic;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/** The cosmetics subsystem's single owner: composes the pieces, routes
 *  reads to the current {@link LoadoutSource}, and ticks the source plus
 *  players' and previewed cosmetics. The source is {@link LocalFileSource}, set
 *  up in {@link #init}. The killswitch gates every read. */
public final class CosmeticsManager {

    /** The runtime killswitch, read once: defaults on, `-Ddorlavio.cosmetics=false`
     *  disables the subsystem entirely. */
    public static final boolean ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("dorlavio.cosmetics", "true"));

    /**
     * Null until init runs; every read and the tick treat a null source as "subsystem not ready"
     * and return empty or skip.
     */
    private static LoadoutSource source;

    /** Sentinel state-ids at or below this identify a preview render:
     *  {@link #previewLoadout} resolves them. */
    public static final int PREVIEW_ID_BASE = -1_000_000;

    /** Locally-synthesized loadouts for preview renders, keyed by sentinel id. */
    private static final java.util.Map<Integer, Loadout> PREVIEWS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Cached once so the per-player, per-slot loop in the tick does not copy the enum array every
     * frame.
     */
    private static final CosmeticSlot[] SLOTS = CosmeticSlot.values();

    /**
     * Volatile because the flag is set from UI code and read on the client tick.
     */
    private static volatile boolean previewTicking;

    /**
     * At 20 client ticks per second, 200 ticks reconcile the animation maps about every ten
     * seconds.
     */
    private static final int SWEEP_TICKS = 200;
    /**
     * Counts only in-world, unpaused ticks, since the tick returns before the increment otherwise.
     */
    private static int sinceSweep;
    /** Local packs directory override (`-Ddorlavio.packs.dir=<folder>`), loaded once
     *  on the first tick; null in normal play. */
    private static Path devPacksDir;
    /** The data-driven loader reads the jar once, on the first tick. */
    private static boolean dataInstalled;
    /** The outfit presets file, read once the jar's data cosmetics are in the catalog. */
    private static Path fitsFile;

    private CosmeticsManager() {}

    /** Builds the default local source, parses the dev packs-dir override, and
     *  registers the tick, which loads the outfit presets after the data cosmetics. */
    public static void init() {
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("dorlavio");
        source = new LocalFileSource(dir.resolve("cosmetics.json"));
        fitsFile = dir.resolve("fits.json");
        String devPacks = System.getProperty("dorlavio.packs.dir", "");
        devPacksDir = devPacks.isBlank() ? null : Path.of(devPacks);
        ClientTickEvents.END_CLIENT_TICK.register(CosmeticsManager::tick);
    }

    /** The data cosmetics bundled in the jar, or nothing on any failure:
     *  built-in content missing must degrade to "no built-ins", never a dead mod. */
    private static java.util.List<dev.dorlavio.client.api.cosmetics.Cosmetic> installData() {
        try {
            java.util.List<dev.dorlavio.client.api.cosmetics.Cosmetic> items =
                    dev.dorlavio.client.cosmetics.data.DataCosmeticLoader.fromJar();
            // A cosmetic with a hidden descriptor is marked hidden in the catalog.
            for (dev.dorlavio.client.api.cosmetics.Cosmetic c : items) {
                if (c instanceof dev.dorlavio.client.cosmetics.data.DataCosmetic d
                        && d.descriptor().hidden()) CosmeticsCatalog.markHidden(c.id());
            }
            return items;
        } catch (Throwable t) {
            // OutOfMemoryError is rethrown because swallowing it would leave the client running in
            // a broken state.
            if (t instanceof OutOfMemoryError) throw t;
            DorlavioClient.LOGGER.error("Dorlavio data cosmetics: none installed \u2014 {}", t.toString());
            return java.util.List.of();
        }
    }

    // ---- read API ----

    /** The loadout to render for a player: the local source first, the server
     *  relay for anyone else's when the source has nothing ({@link RemoteLoadouts}) —
     *  else empty, if the subsystem is off or the client hasn't joined. Never returns null. */
    public static Loadout loadoutFor(UUID player) {
        Minecraft mc = Minecraft.getInstance();
        // The local player's UUID is needed by the source, so no loadout resolves before joining a
        // world.
        if (!ENABLED || source == null || mc.player == null) return Loadout.EMPTY;
        Loadout local = source.loadoutFor(player, mc.player.getUUID());
        // Your own empty loadout stays empty; only other players fall through to the relay.
        if (local.isEmpty() && !player.equals(mc.player.getUUID()))
            return RemoteLoadouts.loadoutFor(player);
        return local;
    }

    /** The cosmetic equipped in {@code slot} for a player, or null when the slot
     *  is empty. */
    public static Cosmetic equipped(UUID player, CosmeticSlot slot) {
        return CosmeticsCatalog.byId(loadoutFor(player).idFor(slot));
    }

    /** Your own outfit — what the wardrobe edits; the local source only by
     *  construction, so remote cosmetics can never reach the write path. */
    public static Loadout ownLoadout() {
        return ENABLED && source instanceof LocalFileSource fs
                ? fs.ownLoadout() : Loadout.EMPTY;
    }

    /** Equips/unequips a slot on the local player and persists. No-op when the
     *  source isn't the local file source. */
    public static void setEquipped(CosmeticSlot slot, String cosmeticId) {
        if (source instanceof LocalFileSource fs) fs.setOwn(slot, cosmeticId);
    }

    /** Replaces the entire local loadout at once and persists. */
    public static void setEquipped(Loadout loadout) {
        if (source instanceof LocalFileSource fs) fs.setOwn(loadout);
    }

    /** A persisted per-cosmetic option of your own item, or null. */
    public static String ownOption(String cosmeticId, String key) {
        return source instanceof LocalFileSource fs ? fs.ownOption(cosmeticId, key) : null;
    }

    /** Persists a per-cosmetic option on your own item. */
    public static void setOwnOption(String cosmeticId, String key, String value) {
        if (source instanceof LocalFileSource fs) fs.setOwnOption(cosmeticId, key, value);
    }

    /** The persisted option {@code key} for the cosmetic {@code cosmeticId} on a
     *  given state — only for preview sentinels and your own entity; null otherwise. */
    public static String optionForState(int stateId, String cosmeticId, String key) {
        Minecraft mc = Minecraft.getInstance();
        // The preview sentinel check comes first, so a preview still reads your options with no
        // player loaded.
        if (isPreviewId(stateId) || mc.player != null && mc.player.getId() == stateId)
            return ownOption(cosmeticId, key);
        return null;
    }

    /** Synthesizes a loadout for a preview render; replaces any previous
     *  loadout under the same sentinel. */
    public static void setPreview(int sentinelId, Loadout loadout) {
        PREVIEWS.put(sentinelId, loadout);
    }

    /** The synthesized loadout behind a preview sentinel id, else empty. */
    public static Loadout previewLoadout(int sentinelId) {
        return ENABLED ? PREVIEWS.getOrDefault(sentinelId, Loadout.EMPTY) : Loadout.EMPTY;
    }

    public static boolean isPreviewId(int stateId) {
        // For example, -1_000_000 and -1_000_005 are previews, while -999_999 and every real
        // entity id are not.
        return stateId <= PREVIEW_ID_BASE;
    }

    /** The id animation maps are keyed by for a state: preview sentinels collapse
     *  to your real entity id, so animation state persists across frames. */
    public static int animId(int stateId) {
        if (!isPreviewId(stateId)) return stateId;
        Minecraft mc = Minecraft.getInstance();
        // Before joining, the sentinel is kept as the key so animation state still has a stable
        // id.
        return mc.player == null ? stateId : mc.player.getId();
    }

    /** The resolved cosmetic a state wears in a slot in the current frame —
     *  sentinels resolve the synthesized loadout, real ids resolve through the
     *  live entity's player (a vanished entity resolves null). */
    public static Cosmetic equippedForState(int stateId, CosmeticSlot slot) {
        if (isPreviewId(stateId))
            return CosmeticsCatalog.byId(previewLoadout(stateId).idFor(slot));
        Minecraft mc = Minecraft.getInstance();
        // Real state ids are entity ids and only resolve while the entity is loaded and is a
        // player.
        if (mc.level == null || !(mc.level.getEntity(stateId) instanceof AbstractClientPlayer p))
            return null;
        return equipped(p.getUUID(), slot);
    }

    /** While true, previewed cosmetics also tick; turning it off drops every
     *  preview loadout. */
    public static void setPreviewTicking(boolean active) {
        previewTicking = active;
        if (active) {
            // Resolve preview states through the local player's avatar context.
            net.minecraft.client.player.AbstractClientPlayer p =
                    Minecraft.getInstance().player;
            if (p != null) dev.dorlavio.client.avatar.AvatarContexts.preview(p);
        } else {
            // Dropping previews here means a sentinel resolves to empty once the preview UI
            // closes.
            PREVIEWS.clear();
            dev.dorlavio.client.avatar.AvatarContexts.clearPreview();
        }
    }

    // ---- tick ----

    private static void tick(Minecraft mc) {
        if (source == null) return;
        if (!ENABLED) {
            // The source keeps ticking even switched off.
            source.tick();
            return;
        }
        // The field is nulled before loading so the dev pack directory loads once even if the load
        // throws.
        if (devPacksDir != null) {
            Path dir = devPacksDir;
            devPacksDir = null;
            dev.dorlavio.client.cosmetics.packs.PackData.devLoadDir(dir);
        }
        // Data cosmetics install once per boot.
        if (!dataInstalled) {
            // The flag is set before installing, so a failing install is never retried on later
            // ticks.
            dataInstalled = true;
            CosmeticsCatalog.installBuiltinData(installData());
            // Presets drop ids the catalog does not know, so they load only now.
            OutfitPresets.init(fitsFile);
        }
        source.tick();
        // Tick only on a running, unpaused in-world frame.
        if (mc.level == null || mc.player == null || mc.isPaused()) return;

        // Periodic sweep: the anim maps are reconciled against the world.
        if (++sinceSweep >= SWEEP_TICKS) {
            sinceSweep = 0;
            dev.dorlavio.client.api.cosmetics.AnimMaps.sweep(mc.level);
        }

        // Live play: tick the cosmetics equipped on each player.
        for (AbstractClientPlayer p : mc.level.players()) {
            for (CosmeticSlot slot : SLOTS) {
                Cosmetic c = equipped(p.getUUID(), slot);
                // Each cosmetic tick runs under ContentGuard, so one failing cosmetic does not
                // stop the others.
                if (c instanceof TickingCosmetic t)
                    ContentGuard.run(
                            "cosmetic " + t.id() + " (tick)", () -> t.tick(p, mc.level));
            }
        }

        // Preview: tick the rest of the catalog (the worn piece already ticks live)
        // with particles suppressed.
        if (previewTicking) {
            Loadout own = ownLoadout();
            dev.dorlavio.client.api.cosmetics.Particles.suppress(true);
            try {
                for (Cosmetic c : CosmeticsCatalog.all()) {
                    // A piece you are wearing already ticked in the player loop, and ticking it
                    // again would double its per-tick effects.
                    if (!(c instanceof TickingCosmetic t) || c.id().equals(own.idFor(c.slot())))
                        continue;
                    ContentGuard.run(
                            "cosmetic " + c.id() + " (preview tick)", () -> t.tick(mc.player, mc.level));
                }
            } finally {
                // Restoring in finally keeps particles from staying suppressed if the catalog walk
                // throws.
                dev.dorlavio.client.api.cosmetics.Particles.suppress(false);
            }
        }
    }
}
