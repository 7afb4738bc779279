package dev.dorlavio.client.cosmetics;

import com.mojang.blaze3d.platform.NativeImage;

import dev.dorlavio.client.DorlavioClient;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Custom capes served by the cape service. The client mirrors a map of which
 * players wear a cape and at which version ({@link #sync}), disk-caches each
 * one's PNG, and registers one {@link DynamicTexture} per player.
 *
 * <p>Offline own cape: your own cached cape is shown from disk until the
 * first sync arrives; from then on the synced state decides.
 */
public final class CustomCapes {

    /** The largest cape download accepted. */
    private static final int MAX_BYTES = 256 * 1024;
    /** The largest accepted cape width; the height must be exactly half. */
    private static final int MAX_WIDTH = 512;
    /** Version stamp of the offline replay of your own cached cape. */
    private static final int OFFLINE = -1;
    /** Ticks between texture sweeps. */
    private static final int SWEEP_TICKS = 100;

    /**
     * The crc identifies the displayed bytes, so an identical re-download reuses the texture
     * instead of registering a new one.
     */
    private record Loaded(int version, Identifier id, long crc) {}

    /** Who wears a cape, at what version. */
    private static final Map<UUID, Integer> WORN = new ConcurrentHashMap<>();
    /** UUID → registered texture for the version currently on screen. */
    private static final Map<UUID, Loaded> TEXTURES = new ConcurrentHashMap<>();
    /** In-flight fetches, deduped off the render path. */
    private static final Set<UUID> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /** The version last confirmed by a successful download, per player. */
    private static final Map<UUID, Integer> VERIFIED = new ConcurrentHashMap<>();

    /**
     * Connect timeout is 8 seconds, and each request adds its own 15-second overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * A single daemon thread serializes downloads and cache I/O and never blocks client shutdown.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dorlavio-capes");
        t.setDaemon(true);
        return t;
    });

    private static volatile String base;
    private static volatile CapeDiskCache disk;

    /** This session's player: the offline own cape applies to this id only. */
    private static volatile UUID own;
    /** True once a sync arrived — from then on no offline replay. */
    private static volatile boolean serviceAnswered;
    /** Whether your own cape is in the disk cache. */
    private static volatile boolean ownOnDisk;
    private static int sinceSweep;

    private CustomCapes() {}

    /** Sets the service base, opens the disk cache, prunes it off-thread, and
     *  registers the tick. */
    public static void init(String serviceBase) {
        base = serviceBase;
        try {
            own = Minecraft.getInstance().getUser().getProfileId();
        } catch (RuntimeException noUserYet) {
            // With own null, offlineOwn is always false and the prune keeps nothing.
            own = null; // no user yet: no offline replay this session
        }
        CapeDiskCache cache = new CapeDiskCache(
                FabricLoader.getInstance().getConfigDir().resolve("dorlavio")
                        .resolve("cache").resolve("capes"), MAX_BYTES);
        disk = cache;
        UUID self = own;
        WORKER.submit(() -> {
            // Only your own cached cape is kept from the prune.
            int pruned = cache.prune(
                    self == null ? List.of() : List.of(self),
                    System.currentTimeMillis());
            if (pruned > 0) {
                DorlavioClient.LOGGER.debug("Dorlavio capes: {} unused cached cape(s) pruned", pruned);
            }
            // Set only after the prune, so a cape the prune deletes is not reported as present.
            ownOnDisk = self != null && cache.has(self);
        });
        ClientTickEvents.END_CLIENT_TICK.register(CustomCapes::tick);
    }

    // --- read path -------------------------------------------------------

    /** Whether the cape layer should render for {@code player} — true for
     *  any player known to wear one, or for your own cached cape before the
     *  first sync. */
    public static boolean isWearing(UUID player) {
        return WORN.containsKey(player) || offlineOwn(player);
    }

    /** True while your cached cape is replayed — until the first sync. */
    private static boolean offlineOwn(UUID player) {
        return !serviceAnswered && ownOnDisk && player.equals(own);
    }

    /** The cape texture for {@code player}, or null when it wears none or its
     *  PNG is still pending. Starts a fetch whenever the wanted version isn't
     *  shown; the previous texture stays up meanwhile. */
    public static Identifier textureFor(UUID player) {
        Integer wanted = WORN.get(player);
        if (wanted == null) {
            if (!offlineOwn(player)) return null;
            wanted = OFFLINE; // replay: the cached own cape
        }
        Loaded loaded = TEXTURES.get(player);
        // Version match is the only freshness check; a new version from sync triggers a refetch.
        if (loaded != null && loaded.version() == wanted) return loaded.id();
        // The disk cache is only shown when nothing is on screen yet.
        fetch(player, wanted, loaded == null);
        return loaded == null ? null : loaded.id();
    }

    /** Applies a sync: players in {@code scope} missing from {@code incoming}
     *  are taken off and their cached PNGs deleted. */
    public static void sync(Map<UUID, Integer> incoming, Collection<UUID> scope) {
        List<UUID> takenOff = new ArrayList<>();
        for (UUID player : scope) {
            Integer version = incoming.get(player);
            if (version == null) {
                // Your own offline replay counts as taken off even without a WORN entry, so its
                // cached PNG is deleted too.
                if (WORN.remove(player) != null || offlineOwn(player)) takenOff.add(player);
                continue;
            }
            WORN.put(player, version);
        }
        // Players outside scope are only added, never overwritten, so a partial sync cannot
        // downgrade versions it does not cover.
        incoming.forEach(WORN::putIfAbsent);
        serviceAnswered = true; // the server spoke: the replay ends
        UUID self = own;
        CapeDiskCache cache = disk;
        if (!takenOff.isEmpty() && cache != null) {
            WORKER.submit(() -> takenOff.forEach(cache::delete));
            // Cleared at once, not after the delete, so isWearing stops replaying before the
            // worker runs.
            if (takenOff.contains(self)) ownOnDisk = false;
        }
    }

    /** Drops every cape except your own and releases their textures. */
    public static void clear() {
        UUID self = own;
        // Your own entry survives a clear so the cape does not flicker off across server changes.
        WORN.keySet().removeIf(id -> !id.equals(self));
        List<Loaded> dropped = new ArrayList<>();
        // Your own texture is kept.
        TEXTURES.entrySet().removeIf(e -> {
            if (e.getKey().equals(self)) return false;
            dropped.add(e.getValue());
            return true;
        });
        release(dropped);
    }

    // --- lifecycle ------------------------------------------------------

    private static void tick(Minecraft mc) {
        // Skipped entirely while no textures exist; the counter only advances when there is
        // something to sweep.
        if (TEXTURES.isEmpty() || ++sinceSweep < SWEEP_TICKS) return;
        sinceSweep = 0;
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) return;
        // Your own texture lives while you wear a cape; anyone else's while
        // they wear one and are in the world or the player list.
        Set<UUID> inWorld = new HashSet<>();
        if (mc.level != null) {
            for (AbstractClientPlayer player : mc.level.players()) inWorld.add(player.getUUID());
        }
        UUID self = own;
        List<Loaded> dropped = new ArrayList<>();
        TEXTURES.entrySet().removeIf(e -> {
            UUID id = e.getKey();
            boolean keep = id.equals(self)
                    ? isWearing(id)
                    : WORN.containsKey(id) && (inWorld.contains(id) || connection.getPlayerInfo(id) != null);
            if (keep) return false;
            dropped.add(e.getValue());
            return true;
        });
        release(dropped);
    }

    /** Releases the given textures on the client thread. */
    private static void release(List<Loaded> textures) {
        if (textures.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Texture release touches GPU state, so it is queued onto the client thread.
        mc.execute(() -> textures.forEach(l -> mc.getTextureManager().release(l.id())));
    }

    private static void fetch(UUID player, int version, boolean blank) {
        // Dedupe by player: a second request for any version waits until the running fetch ends.
        if (!IN_FLIGHT.add(player)) return;
        String service = base;
        CapeDiskCache cache = disk;
        Minecraft mc = Minecraft.getInstance();
        WORKER.submit(() -> {
            // shown: the cached bytes this fetch registered, if any.
            byte[] shown = null;
            try {
                byte[] cached = cache == null ? null : cache.read(player);
                if (blank && cached != null) {
                    try {
                        register(player, version, cached);
                        shown = cached;
                    } catch (IOException unusable) {
                        // Undecodable bytes are dropped from the cache.
                        cache.delete(player);
                        cached = null;
                    }
                }
                // No download for the offline replay, without a service, or when
                // this version is already verified and shown.
                Integer verified = VERIFIED.get(player);
                if (version == OFFLINE || service == null
                        || verified != null && verified == version && shown != null) return;
                byte[] png = download(service + "/v1/cape/" + player);
                if (png == null) return; // non-200: no cape
                VERIFIED.put(player, version);
                // Writes only when the bytes differ, so an unchanged cape does not rewrite the
                // disk file.
                if (cache != null && (cached == null || !java.util.Arrays.equals(cached, png))) {
                    try { cache.write(player, png); }
                    catch (IOException e) {
                        DorlavioClient.LOGGER.debug("Dorlavio cape cache write failed for {}: {}", player, e.toString());
                    }
                }
                // Same bytes as already shown: no re-register.
                long crc = crc(png);
                Loaded current = TEXTURES.get(player);
                // Same bytes as the cached copy just registered, so the cached copy is kept.
                if (shown != null && crc(shown) == crc) return;
                if (current != null && current.crc() == crc) {
                    // Same image already on screen: only the version is bumped, on the client
                    // thread where TEXTURES is written.
                    mc.execute(() -> TEXTURES.put(player, new Loaded(version, current.id(), crc)));
                    return;
                }
                register(player, version, png);
            } catch (Exception e) {
                DorlavioClient.LOGGER.debug("Dorlavio cape fetch failed for {}: {}", player, e.toString());
            } finally {
                // Cleared on the client thread so it is ordered after any queued TEXTURES update
                // from this fetch.
                mc.execute(() -> IN_FLIGHT.remove(player));
            }
        });
    }

    /** Bounded download: stops reading past the cap; null for any non-200. */
    private static byte[] download(String url) throws Exception {
        HttpResponse<java.io.InputStream> res = HTTP.send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (java.io.InputStream in = res.body()) {
            if (res.statusCode() != 200) return null;
            // One byte over the cap lets the loop detect an oversize body without reading all of
            // it.
            byte[] buf = new byte[MAX_BYTES + 1];
            int total = 0;
            for (int n; total < buf.length && (n = in.read(buf, total, buf.length - total)) >= 0; ) total += n;
            // For example, a 262,145-byte body is rejected, while exactly 262,144 bytes is
            // accepted.
            if (total > MAX_BYTES) throw new IOException("cape exceeds " + MAX_BYTES + " bytes");
            return java.util.Arrays.copyOf(buf, total);
        }
    }

    private static long crc(byte[] bytes) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    private static void register(UUID player, int version, byte[] png) throws IOException {
        // The header check rejects oversized dimensions before the full decode allocates the
        // image.
        PngHeader.require(png, MAX_WIDTH, MAX_WIDTH / 2, "cape");
        NativeImage image = NativeImage.read(png); // throws on an undecodable PNG
        // OptiFine's cape convention: width is 2x the height. Gate before any
        // GPU allocation.
        if (image.getWidth() != image.getHeight() * 2
                || image.getWidth() > MAX_WIDTH || image.getWidth() < 64) {
            // The image is closed here because on success the DynamicTexture takes ownership of it
            // instead.
            image.close();
            throw new IOException(
                    "not a cape-shaped texture: " + image.getWidth() + "x" + image.getHeight());
        }
        long crc = crc(png); // the displayed bytes' cheap identity
        // One id per player, so a new version re-registers over the previous texture under the
        // same id.
        Identifier id = Identifier.fromNamespaceAndPath("cinder", "capes/" + player);
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            mc.getTextureManager().register(id, new DynamicTexture(id::toString, image));
            TEXTURES.put(player, new Loaded(version, id, crc));
        });
    }
}
