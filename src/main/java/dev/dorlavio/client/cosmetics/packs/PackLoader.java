package dev.dorlavio.client.cosmetics.packs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.bedrock.particle.ParticleEffects;
import dev.dorlavio.client.cosmetics.data.DataCosmeticLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

/**
 * Parses and installs one cosmetic pack.
 *
 * The pack is one JAR of compiled classes + assets + a pack.json. Its classes load through a
 * {@link PackClassLoader} of its own, and every classed item must live under
 * {@code dev.dorlavio.packs.<id>.} and be defined by that loader, not resolved from the parent.
 *
 *  - {@code "data": true} items are JSON cosmetic definitions, loaded by
 *    {@code DataCosmeticLoader};
 *  - particle effects in the pack go to the {@code ParticleEffects} registry;
 *  - the session-mark stamp is excluded from the content hash, so every copy of one build
 *    hashes alike.
 */
public final class PackLoader {

    private PackLoader() {}

    /** One item as pack.json declares it: the id, whether it is a JSON data item, and —
     *  for classed items — the fully-qualified entry point (which must live under
     *  {@code dev.dorlavio.packs.<pack-id>.}). */
    public record ItemSpec(String id, String className, boolean data) {
        public ItemSpec(String id, String className) { this(id, className, false); }
    }

    /**
     * A fully-buffered pack. apiLevel and drops come from pack.json. contentHash is the SHA-256
     * over the sorted entries, excluding the session mark, so it is the same for every copy of
     * one build.
     */
    public record Parsed(String id, int version, int apiLevel, String drops,
                         List<ItemSpec> items, Map<String, byte[]> entries, String contentHash) {
        /** The raw per-copy session mark (META-INF/cinder/session.mark), or null if absent. */
        public String sessionMark() {
            byte[] mark = entries.get(STAMP_ENTRY);
            return mark == null ? null : new String(mark, StandardCharsets.US_ASCII).trim();
        }
    }

    /** Receives a pack texture by namespace and path. */
    @FunctionalInterface
    public interface TextureSink {
        void register(String namespace, String path, byte[] png) throws IOException;
    }

    // ── hard limits ─────────────────────────────────────────────────────────────────────

    private static final int MAX_ENTRY_BYTES = 8 << 20;
    private static final int MAX_TOTAL_BYTES = 24 << 20;
    private static final int MAX_ENTRIES = 2000;
    private static final String STAMP_PREFIX = "META-INF/cinder/";
    /** Path of the session mark; left out of the content hash and read by Parsed.sessionMark. */
    static final String STAMP_ENTRY = STAMP_PREFIX + "session.mark";

    /** Buffer every entry, enforcing size, path-traversal, and entry-count limits. */
    public static Map<String, byte[]> readJar(byte[] jar) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        int total = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            ZipEntry e;
            byte[] buf = new byte[16384];
            while ((e = in.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // Absolute paths, parent references and backslashes are rejected so every entry
                // name stays a plain relative path.
                if (name.startsWith("/") || name.contains("..") || name.contains("\\")) {
                    throw new IOException("bad entry name " + name);
                }
                // The count is checked before buffering, so at most MAX_ENTRIES (2000) entries are
                // kept; directories are skipped and do not count.
                if (out.size() >= MAX_ENTRIES) throw new IOException("too many entries");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                    total += n;
                    // Sizes are counted as data is inflated, not taken from the zip header, so a
                    // compressed bomb stops after 8 MiB for one entry or 24 MiB in total.
                    if (bytes.size() > MAX_ENTRY_BYTES || total > MAX_TOTAL_BYTES) {
                        throw new IOException("pack too large");
                    }
                }
                // A repeated entry name replaces the earlier bytes, so the hash and the loader see
                // only the last copy.
                out.put(name, bytes.toByteArray());
            }
        }
        return out;
    }

    /**
     * Per-entry SHA-256, then SHA-256 over the lines {@code "path\0hex\n"} of the sorted
     * entries, leaving out the session mark. The mark differs per copy, so this hash is the
     * same for every download of one build.
     */
    public static String contentHash(Map<String, byte[]> entries) {
        try {
            MessageDigest all = MessageDigest.getInstance("SHA-256");
            HexFormat hex = HexFormat.of();
            // A TreeMap sorts by path, so the hash does not depend on the order of entries in the
            // zip.
            for (Map.Entry<String, byte[]> e : new TreeMap<>(entries).entrySet()) {
                if (e.getKey().equals(STAMP_ENTRY)) continue;
                byte[] entryHash = MessageDigest.getInstance("SHA-256").digest(e.getValue());
                all.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                // The zero byte separates path from hash, so a boundary between the two cannot
                // move and still give the same line.
                all.update((byte) 0);
                all.update(hex.formatHex(entryHash).getBytes(StandardCharsets.US_ASCII));
                all.update((byte) '\n');
            }
            return hex.formatHex(all.digest());
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public static Parsed parse(byte[] jar) throws IOException {
        Map<String, byte[]> entries = readJar(jar);
        byte[] meta = entries.get("pack.json");
        if (meta == null) throw new IOException("no pack.json");
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(meta, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("pack.json malformed: " + e.getMessage());
        }
        String id = str(root, "id");
        // The id ends up in the package prefix below, so it is limited to 1 to 32 lowercase
        // letters, digits or underscores.
        if (id == null || !id.matches("[a-z0-9_]{1,32}")) throw new IOException("bad pack id");
        List<ItemSpec> items = new ArrayList<>();
        if (root.get("items") instanceof JsonArray arr) {
            for (JsonElement el : arr) {
                // A non-object element makes Gson throw an unchecked exception rather than an
                // IOException; accept's catch handles both.
                JsonObject o = el.getAsJsonObject();
                String itemId = str(o, "id");
                String cls = str(o, "class");
                boolean data = o.has("data") && o.get("data").getAsBoolean();
                if (itemId == null || !itemId.matches("[a-z0-9_]{1,64}")) {
                    throw new IOException("bad item entry " + itemId);
                }
                if (data) {
                    if (cls != null) throw new IOException("item " + itemId + " is both data and a class");
                    items.add(new ItemSpec(itemId, null, true));
                } else if (cls == null || !cls.startsWith("dev.dorlavio.packs." + id + ".")) {
                    throw new IOException("bad item entry " + itemId);
                } else {
                    items.add(new ItemSpec(itemId, cls));
                }
            }
        }
        // A pack with no items, or with no items array at all, is refused.
        if (items.isEmpty()) throw new IOException("pack lists no items");
        return new Parsed(id,
                root.has("version") ? root.get("version").getAsInt() : 0,
                root.has("apiLevel") ? root.get("apiLevel").getAsInt() : 0,
                str(root, "drops"), items,
                Collections.unmodifiableMap(entries), contentHash(entries));
    }

    // ── gates ────────────────────────────────────────────────────────────────────────────

    /** Reason this pack can't run here, or null: an API level above this client's (2), or a
     *  drops range that excludes the running Minecraft version. */
    public static String incompatibility(Parsed p) {
        // 2 is the highest API level this client supports; any lower or missing level (0) passes.
        if (p.apiLevel() > 2) {
            return "needs cosmetics API level " + p.apiLevel()
                    + ", this client has " + 2;
        }
        // A missing or blank drops range places no limit on the Minecraft version.
        if (p.drops() == null || p.drops().isBlank()) return null;
        try {
            Version mc = FabricLoader.getInstance().getModContainer("minecraft")
                    .map(c -> c.getMetadata().getVersion()).orElse(null);
            // If the Minecraft version cannot be found, the range is not enforced.
            if (mc != null && !VersionPredicate.parse(p.drops()).test(mc)) {
                return "built for Minecraft " + p.drops()
                        + ", running " + mc.getFriendlyString();
            }
        } catch (Exception e) {
            return "unreadable drops range " + p.drops();
        }
        return null;
    }

    // ── install ──────────────────────────────────────────────────────────────────────────

    /**
     * Load the pack's classes into its own loader and instantiate the declared entry points;
     * route its textures, JSON data items and particle effects into the host registries.
     */
    public static List<Cosmetic> install(Parsed p, TextureSink textures) throws Exception {
        Map<String, byte[]> classes = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> e : p.entries().entrySet()) {
            String name = e.getKey();
            // Files under the session-mark folder are never loaded as classes or assets.
            if (name.startsWith(STAMP_PREFIX)) continue;
            if (name.endsWith(".class")) {
                classes.put(name, e.getValue());
            } else if (name.startsWith("assets/cinder/cosmetics/") && name.endsWith(".png")) {
                // data-cosmetic thumbnails are not registered as textures
            } else if (ParticleEffects.idOfEntry(name) != null) {
                // a JSON particle effect
                installParticle(p.id(), name, e.getValue());
            } else if (name.startsWith("assets/") && name.endsWith(".png")) {
                String rel = name.substring("assets/".length());
                int slash = rel.indexOf('/');
                // A png directly under assets/, without a namespace folder, is skipped.
                if (slash > 0) {
                    textures.register(rel.substring(0, slash), rel.substring(slash + 1), e.getValue());
                }
            }
        }
        PackClassLoader loader = new PackClassLoader(
                p.id(), Collections.unmodifiableMap(classes), PackLoader.class.getClassLoader());
        List<Cosmetic> out = new ArrayList<>(p.items().size());
        for (ItemSpec spec : p.items()) {
            if (spec.data()) {
                out.add(DataCosmeticLoader.fromPack(spec.id(), p.entries()));
                continue;
            }
            // Initialising the class here runs its static code inside the pack's own loader.
            Class<?> cls = Class.forName(spec.className(), true, loader);
            // Blocks an item from naming a class the host already has, which would be found
            // through the parent loader.
            if (cls.getClassLoader() != loader) {
                // resolved from the parent loader, not defined by the pack
                throw new IllegalStateException(spec.className() + " is not a pack class");
            }
            Object piece = cls.getDeclaredConstructor().newInstance();
            // The instance must be a Cosmetic whose own id matches its pack.json entry, so a class
            // cannot claim a different item.
            if (!(piece instanceof Cosmetic cosmetic) || !spec.id().equals(cosmetic.id())) {
                throw new IllegalStateException(spec.className() + " is not the cosmetic " + spec.id());
            }
            out.add(cosmetic);
        }
        DorlavioClient.LOGGER.info("Dorlavio packs: {} v{} installed — {} pieces, {} classes, api {}",
                p.id(), p.version(), out.size(), classes.size(), p.apiLevel());
        return out;
    }

    /**
     * Register a JSON particle effect from a pack. An effect whose id is already registered
     * is kept and the pack's copy is skipped; a parse failure skips only that effect.
     */
    private static void installParticle(String packId, String entryName, byte[] bytes) {
        String id = ParticleEffects.idOfEntry(entryName);
        if (ParticleEffects.find(id) != null) {
            // an effect with this id is already registered — keep it
            DorlavioClient.LOGGER.info("Dorlavio packs: {} also carries particle effect '{}' — "
                    + "keeping the one already registered", packId, id);
            return;
        }
        try {
            // A parse error throws before registration, so a broken effect registers nothing.
            ParticleEffects.registerIfAbsent(id, ParticleEffects.parse(
                    new String(bytes, StandardCharsets.UTF_8), packId + "!" + entryName));
        } catch (RuntimeException broken) {
            DorlavioClient.LOGGER.error("Dorlavio packs: {} particle effect '{}' skipped — {}",
                    packId, id, broken.toString());
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }
}
