package dev.dorlavio.client.cosmetics.packs;

import com.mojang.blaze3d.platform.NativeImage;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.cosmetics.CosmeticsCatalog;
import dev.dorlavio.client.cosmetics.CosmeticsManager;
import dev.dorlavio.client.cosmetics.PngHeader;
import dev.dorlavio.client.cosmetics.RemoteLoadouts;
import dev.dorlavio.client.presence.DorlavioPresence;
import dev.dorlavio.client.store.ContentManifest;
import dev.dorlavio.client.store.Entitlements;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Downloads cosmetic packs on demand.
 *
 *  - a pack is only fetched when one of its items is unlocked or worn by another player;
 *  - requests are memoized until a pack lands, is refused, or is denied; denials and
 *    refusals block the pack for a while and are then retried;
 *  - a pack is verified against the manifest before any of its classes load.
 */
public final class PackData {

    private PackData() {}

    /** Retry delay after a fetch denied with an HTTP status (e.g. 403 = not entitled). */
    private static final long DENY_MS = 10_000L;
    /** Retry delay after a fetch that got no status (offline). */
    private static final long OFFLINE_MS = 3_000L;

    private static final Map<String, Long> DENIED_UNTIL = new ConcurrentHashMap<>();
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    /** Whether any item of this pack is unlocked or worn remotely. */
    private static boolean wanted(ContentManifest.PackMeta pack) {
        for (String item : pack.items()) {
            if (Entitlements.unlocked(item) || RemoteLoadouts.isRemotelyWorn(item)) return true;
        }
        return false;
    }

    /** Fetch this pack if it is wanted, not installed, not pending and not recently denied. */
    public static void ensure(String packId) {
        // Disabled cosmetics or a null id end here before the pending set or denial map is
        // touched, so no entry is ever keyed by null.
        if (!CosmeticsManager.ENABLED || packId == null) return;
        // An installed pack is never refetched; a pending one already has a request in flight
        // whose outcome will clear it through accept or denied.
        if (CosmeticsCatalog.isInstalled(packId) || PENDING.contains(packId)) return;
        ContentManifest.PackMeta pack = ContentManifest.pack(packId);
        if (pack == null || !pack.available() || !wanted(pack)) return;
        Long until = DENIED_UNTIL.get(packId);
        // A denial only delays the pack: once the stored time passes, the next call fetches again
        // without removing the old entry first.
        if (until != null && System.currentTimeMillis() < until) return;
        // The add result is the real guard, since two threads can both pass the contains check
        // above; only the one that inserts the id issues the fetch.
        if (PENDING.add(packId)) DorlavioPresence.fetchPackData(packId, pack.dataUrl());
    }

    /** Run {@link #ensure} for every pack in the current manifest. */
    public static void ensureAll() {
        ContentManifest.Manifest m = ContentManifest.current();
        if (m == null) return;
        // Each pack still passes every check in ensure, so calling this often is cheap for packs
        // that are installed, pending or blocked.
        for (ContentManifest.PackMeta pack : m.packs()) ensure(pack.id());
    }

    /** The pack an item ships in, or null. */
    public static String packOf(String itemId) {
        ContentManifest.Manifest m = ContentManifest.current();
        if (m == null || itemId == null) return null;
        for (ContentManifest.PackMeta pack : m.packs()) {
            // The first pack listing the item wins if two packs declare the same item id.
            if (pack.items().contains(itemId)) return pack.id();
        }
        return null;
    }

    /** Log a refused pack and block it for a minute. */
    private static void refuse(String packId, String why) {
        DorlavioClient.LOGGER.warn("Dorlavio packs: {} refused — {}", packId, why);
        // A refusal blocks for 60 seconds, longer than either DENY_MS (10 s) or OFFLINE_MS (3 s),
        // since refetching the same bytes would be refused again.
        DENIED_UNTIL.put(packId, System.currentTimeMillis() + 60_000L);
    }

    /** Status of the most recent fetch outcome. */
    private static volatile int lastStatus;

    // ── fetch outcomes ───────────────────────────────────────────────────────────────────

    /** Pack bytes arrived: verify before any class loads (it names itself, its content hash
     *  matches the manifest, its API level and drops range fit), then install on the render
     *  thread. A pack that fails verification installs nothing. */
    public static void accept(String packId, byte[] jar) {
        // Pending is cleared first so that every early return below leaves the pack free to be
        // retried once its block expires.
        PENDING.remove(packId);
        // Records 200 even if verification then refuses the pack, because it reflects the fetch
        // and not the install.
        lastStatus = 200;
        ContentManifest.PackMeta meta = ContentManifest.pack(packId);
        final PackLoader.Parsed parsed;
        try {
            parsed = PackLoader.parse(jar);
        } catch (Exception e) {
            refuse(packId, "unreadable: " + e.getMessage()); return;
        }
        // A pack missing from the manifest is refused too, so a pack without a manifest hash can
        // never install.
        if (meta == null || !packId.equals(parsed.id())) {
            refuse(packId, "names itself " + parsed.id()); return;
        }
        // the content hash leaves out the session mark, so every copy of one build hashes alike
        if (!parsed.contentHash().equalsIgnoreCase(meta.contentHash())) {
            refuse(packId, "content hash " + parsed.contentHash()
                    + " does not match the manifest's " + meta.contentHash());
            return;
        }
        String why = PackLoader.incompatibility(parsed);
        if (why != null) { refuse(packId, why); return; }
        DorlavioClient.LOGGER.info("Dorlavio packs: {} v{} received ({} KB, session copy{})",
                packId, parsed.version(), jar.length / 1024,
                parsed.sessionMark() == null ? "" : ", stamped");
        // Installing textures and catalog entries must run on the client thread, so only verified
        // packs are handed over to it.
        Minecraft.getInstance().execute(() -> {
            try {
                List<Cosmetic> items = PackLoader.install(parsed, PackData::registerTexture);
                CosmeticsCatalog.installPack(packId, items);
                // A successful install also lifts any block left by an earlier attempt.
                DENIED_UNTIL.remove(packId);
            } catch (Throwable t) {
                DorlavioClient.LOGGER.error("Dorlavio packs: {} failed to install", packId, t);
                // Any install failure, including a failing class constructor, blocks the pack for
                // the same 60 seconds as a refusal.
                DENIED_UNTIL.put(packId, System.currentTimeMillis() + 60_000L);
            }
        });
    }

    /** A fetch failed: 403 = not entitled, 0 = offline. The pack is retried after a delay. */
    public static void denied(String packId, int status) {
        PENDING.remove(packId);
        lastStatus = status;
        DENIED_UNTIL.put(packId, System.currentTimeMillis()
                + (status > 0 ? DENY_MS : OFFLINE_MS));
        if (status == 403) {
            DorlavioClient.LOGGER.debug("Dorlavio packs: {} not entitled (403)", packId);
        } else if (status > 0) {
            DorlavioClient.LOGGER.info("Dorlavio packs: {} fetch -> {}", packId, status);
        }
    }

    // ── texture sink ─────────────────────────────────────────────────────────────────────

    private static void registerTexture(String namespace, String path, byte[] png) throws IOException {
        Identifier id = Identifier.fromNamespaceAndPath(namespace, path);
        // gate the dimensions before the image is decoded
        PngHeader.require(png, 4096, 4096, "pack texture " + namespace + ":" + path);
        NativeImage image = NativeImage.read(png);
        Minecraft.getInstance().getTextureManager()
                .register(id, new DynamicTexture(id::toString, image));
    }

    // ── dev-only: load a staged copy straight from disk, unverified ─────────────────────

    /** {@code -Ddorlavio.packs.dir}: load every .jar in a directory with the same loader but
     *  without hash verification. Only allowed with the dev marker. */
    public static void devLoadDir(java.nio.file.Path dir) {
        // Without the dev marker this path returns before any directory access, so unverified jars
        // can only load in a development setup.
        if (!DorlavioPresence.devMarker()) {
            DorlavioClient.LOGGER.warn("Dorlavio packs: -Ddorlavio.packs.dir ignored — loading "
                    + "unverified packs needs a development environment (or -Ddorlavio.dev=true)");
            return;
        }
        if (!java.nio.file.Files.isDirectory(dir)) {
            DorlavioClient.LOGGER.warn("Dorlavio packs: DEV dir {} does not exist", dir);
            return;
        }
        try (java.util.stream.Stream<java.nio.file.Path> jars = java.nio.file.Files.list(dir)) {
            // Sorting by path makes the load order repeatable; a later jar with the same pack id
            // installs after the earlier one.
            for (java.nio.file.Path jar : jars.filter(p -> p.toString().endsWith(".jar"))
                    .sorted().toList()) {
                PackLoader.Parsed parsed = PackLoader.parse(
                        java.nio.file.Files.readAllBytes(jar));
                DorlavioClient.LOGGER.warn("Dorlavio packs: DEV load of {} from disk "
                        + "(unverified) — {}", parsed.id(), jar);
                List<Cosmetic> items = PackLoader.install(parsed, PackData::registerTexture);
                CosmeticsCatalog.installPack(parsed.id(), items);
            }
        } catch (Exception e) {
            DorlavioClient.LOGGER.error("Dorlavio packs: DEV load failed", e);
        }
    }

    // ── live-E2E probes ─────────────────────────────────────────────────────────────────

    /** The most recent pack-fetch outcome: 200 = received, otherwise the denial status;
     *  0 = nothing since the last reset. */
    public static int e2eLastStatus() { return lastStatus; }

    /** Forget denials, pending fetches and the last status. */
    public static void e2eReset() { DENIED_UNTIL.clear(); PENDING.clear(); lastStatus = 0; }
}
