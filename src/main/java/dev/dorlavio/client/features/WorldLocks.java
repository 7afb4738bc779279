package dev.dorlavio.client.features;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorlavio.client.DorlavioClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.util.Util;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Per-save module locks: {@code dorlavio-locks.json} in a singleplayer world's save folder holds the
 * module ids that stay off for this save ({@code {"blocked": [...]}}).
 *
 * <p>Denylist semantics: an absent, malformed or oversize file locks nothing; ids that aren't
 * module ids are ignored; the file is re-read on every join and the locks are cleared on
 * disconnect. The read runs on a background thread.
 */
public final class WorldLocks {

    private static final String FILE = "dorlavio-locks.json";
    /** The older file name — checked second so locks written by older builds keep working. */
    private static final String LEGACY_FILE = "cinder-locks.json";
    /** A lock file is a short id list — anything bigger is ignored. */
    private static final long MAX_BYTES = 64 * 1024;
    /** At most this many ids are read. */
    private static final int MAX_IDS = 64;

    /** Immutable snapshot — readable from any thread, swapped wholesale on connect/disconnect. */
    private static volatile Set<String> blocked = Set.of();
    /** Ticked on every join AND disconnect: a background read only commits if nothing happened since. */
    private static final AtomicInteger generation = new AtomicInteger();

    private WorldLocks() {}

    public static void init() {
        // A disconnect bumps the generation (in-flight reads can't restore a closed world's locks)
        // and clears the set on the main thread.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The captured generation lets a slow read from an earlier join be dropped when a
            // later join or a disconnect has happened since.
            int gen = generation.incrementAndGet();
            Util.backgroundExecutor().execute(() -> {
                // File IO stays off the main thread; the result is applied back on the client
                // thread.
                Set<String> next = read(client); // singleplayer only
                client.execute(() -> {
                    // The check and apply both run on the client thread, so they can't interleave
                    // with a disconnect's clear.
                    if (generation.get() == gen) apply(client, next);
                });
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            generation.incrementAndGet();
            // Disconnect goes through the same apply path, so locked modules that are enabled in
            // config come back on.
            client.execute(() -> apply(client, Set.of()));
        });
    }

    /** True while {@code moduleId} is held off by a file in this save's folder. */
    public static boolean blocked(String moduleId) {
        return blocked.contains(moduleId);
    }

    /**
     * Adopt a fresh read and settle only the modules whose lock state actually changed —
     * newly locked modules are switched off before lifted ones are switched back on.
     */
    private static void apply(Minecraft mc, Set<String> next) {
        Set<String> before = blocked;
        // An unchanged set leaves modules untouched, so a rejoin with the same file doesn't
        // re-toggle anything.
        if (before.equals(next)) return;
        // The new set is published before toggling, so blocked() already reflects the new locks
        // inside onToggled.
        blocked = next;
        for (String id : next) {
            if (!before.contains(id)) settle(id, false, mc);
        }
        for (String id : before) {
            if (!next.contains(id)) settle(id, true, mc);
        }
        if (!next.isEmpty()) {
            DorlavioClient.LOGGER.info("World locks: {} module(s) held off by this save's {}",
                    next.size(), FILE);
        } else if (!before.isEmpty()) {
            DorlavioClient.LOGGER.info("World locks lifted — everything follows user config again");
        }
    }

    private static void settle(String id, boolean live, Minecraft mc) {
        Module module = FeaturesManager.byId(id);
        // Only modules that are enabled in config are toggled; disabled ones stay off regardless.
        if (module == null || !FeaturesConfig.get().enabled(id)) return; // unknown or already off
        // A module held off by server policy or server rules stays off either way, so its state doesn't change.
        if (ServerPolicy.disabled(id) || ServerRules.blocked(id)) return;
        module.onToggled(live, mc);
    }

    /** Background-thread read of this world's denylist (singleplayer only — no save folder otherwise). */
    private static Set<String> read(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) return Set.of();
        Path save = server.getWorldPath(LevelResource.ROOT);
        Path file = save.resolve(FILE);
        // The newer file name wins when both exist; the legacy file is read only when the new one
        // is missing.
        if (!Files.isRegularFile(file)) file = save.resolve(LEGACY_FILE);
        try {
            if (!Files.isRegularFile(file)) return Set.of();
            long size = Files.size(file);
            if (size > MAX_BYTES) {
                DorlavioClient.LOGGER.warn("World locks: {} is {} bytes — ignoring (a lock file is a short list of module ids)", file, size);
                return Set.of();
            }
            JsonElement root = JsonParser.parseString(Files.readString(file));
            // Any other shape, such as a top-level array or a missing "blocked" key, locks
            // nothing.
            if (!(root instanceof JsonObject obj) || !(obj.get("blocked") instanceof JsonArray list)) return Set.of();
            Set<String> ids = new HashSet<>();
            for (JsonElement entry : list) {
                // Non-string entries are skipped, and once MAX_IDS ids are collected the rest are
                // ignored.
                if (entry.isJsonPrimitive() && ids.size() < MAX_IDS) {
                    String id = entry.getAsString();
                    // Only strings ServerPolicy recognises as module ids are kept.
                    if (ServerPolicy.isModuleId(id)) ids.add(id);
                }
            }
            // The copy is immutable, so the set can be published to other threads through the
            // volatile field.
            return Set.copyOf(ids);
        } catch (Throwable t) {
            DorlavioClient.LOGGER.warn("World locks: could not read {} — ignoring ({})", file, t.toString());
            return Set.of();
        }
    }
}
