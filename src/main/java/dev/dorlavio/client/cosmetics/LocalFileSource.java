package dev.dorlavio.client.cosmetics;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Loadouts from a local {@code cosmetics.json}. The own loadout is the {@code loadout} object;
 * per-friend loadouts are listed under {@code friends}, keyed by UUID, and per-item option
 * overrides under {@code options}.
 *
 * <pre>{@code
 * { "schema": 1,
 *   "loadout": { "<slot>": "<cosmetic id>" },
 *   "options": { "<cosmetic id>": { "<key>": "<value>" } },
 *   "friends": { "<uuid>": { "<slot>": "<cosmetic id>" } } }
 * }</pre>
 *
 * <p>Own loadout changes are written back to the same file. The file is watched by mtime and
 * reloaded within a second, so it can also be hand-edited; an unreadable file is ignored and the
 * previous state kept.</p>
 */
public final class LocalFileSource implements LoadoutSource {

    private static final Gson GSON = new Gson();
    /** Poll interval — a stat call, cheap, but no need to hit the disk every frame. */
    private static final long POLL_MS = 1_000L;

    private final Path file;
    private long lastPollAt;
    /**
     * -1 is never a real mtime, so the first tick after construction always runs reload, even when
     * the file is missing (a missing file also reads as -1, but reload still runs once because
     * lastPollAt starts at 0).
     */
    private long lastMtime = -1;

    private Loadout own = Loadout.EMPTY;
    private Map<UUID, Loadout> friends = Map.of();
    /** Per-item option overrides, cosmetic id → {key → value}. */
    private Map<String, Map<String, String>> options = Map.of();

    public LocalFileSource(Path file) {
        this.file = file;
    }

    @Override
    public void tick() {
        long now = System.currentTimeMillis();
        // With lastPollAt starting at 0, the first call always polls; later calls within 1000 ms
        // return at once, e.g. polled at 5000, a call at 5999 is skipped and one at 6000 polls.
        if (now - lastPollAt < POLL_MS) return;
        lastPollAt = now;

        long mtime;
        try {
            mtime = Files.getLastModifiedTime(file).toMillis();
        } catch (Exception missing) {
            mtime = -1;  // no file yet: stays EMPTY, and lastMtime==-1 means a later create triggers
        }
        // Any change of mtime, including a file going from present to missing (→ -1), triggers a
        // reload; a missing file then reloads as EMPTY with no friends or options.
        if (mtime == lastMtime) return;
        lastMtime = mtime;
        reload();
    }

    @Override
    public Loadout loadoutFor(UUID player, UUID localPlayer) {
        // The local player never looks up the friends map, so a friends entry under the player's
        // own UUID is never drawn.
        return player.equals(localPlayer) ? own : friends.getOrDefault(player, Loadout.EMPTY);
    }

    /** The local player's own loadout. */
    public Loadout ownLoadout() {
        return own;
    }

    // ---- authoring (wardrobe → disk) ---------------------------------------

    /**
     * The set value of {@code key} for {@code cosmeticId}, or {@code null} if unset. Reads the
     * current {@code options} reference, which is only ever replaced whole, never mutated.
     */
    public String ownOption(String cosmeticId, String key) {
        Map<String, String> perItem = options.get(cosmeticId);
        return perItem == null ? null : perItem.get(key);
    }

    /**
     * Record an option value and persist it. Options are keyed by cosmetic id and written to a
     * top-level {@code options} block, untouched by loadout changes.
     */
    public void setOwnOption(String cosmeticId, String key, String value) {
        // Copy-on-write, so a reader holding the old reference is safe.
        Map<String, Map<String, String>> next = new HashMap<>();
        // Each inner map is copied too, because the maps held by options may be ones built by
        // reload and shared with earlier readers.
        options.forEach((id, kv) -> next.put(id, new HashMap<>(kv)));
        next.computeIfAbsent(cosmeticId, k -> new HashMap<>()).put(key, value);
        this.options = next;
        persist();
    }

    /**
     * Set one slot of the local loadout ({@code null} clears it) and persist it immediately.
     * Friends' loadouts are left untouched.
     */
    public void setOwn(CosmeticSlot slot, String cosmeticId) {
        Map<CosmeticSlot, String> map = new EnumMap<>(CosmeticSlot.class);
        for (CosmeticSlot s : CosmeticSlot.values()) {
            // Rebuilt from own slot by slot, because the Loadout is only read here through idFor.
            String id = own.idFor(s);
            if (id != null) map.put(s, id);
        }
        if (cosmeticId == null) map.remove(slot); else map.put(slot, cosmeticId);
        // An all-cleared loadout collapses to the shared EMPTY instance rather than an empty
        // Loadout.
        this.own = map.isEmpty() ? Loadout.EMPTY : new Loadout(map);
        persist();
    }

    /** Replace the local loadout wholesale and persist it. */
    public void setOwn(Loadout loadout) {
        this.own = loadout != null ? loadout : Loadout.EMPTY;
        persist();
    }

    /** Write the current state back over the file, preserving the other authored maps. */
    private void persist() {
        JsonObject root = new JsonObject();
        // Friends are written back from memory as last loaded, so friends edited by hand since the
        // last reload are overwritten by this write.
        root.addProperty("schema", 1);

        JsonObject loadout = new JsonObject();
        for (CosmeticSlot s : CosmeticSlot.values()) {
            String id = own.idFor(s);
            if (id != null) loadout.addProperty(s.key, id);
        }
        root.add("loadout", loadout);

        JsonObject optionsObj = new JsonObject();
        for (Map.Entry<String, Map<String, String>> perItem : options.entrySet()) {
            JsonObject kv = new JsonObject();
            perItem.getValue().forEach(kv::addProperty);      // String values → JSON strings
            optionsObj.add(perItem.getKey(), kv);
        }
        root.add("options", optionsObj);

        JsonObject friendsObj = new JsonObject();
        for (Map.Entry<UUID, Loadout> entry : friends.entrySet()) {
            JsonObject f = new JsonObject();
            for (CosmeticSlot s : CosmeticSlot.values()) {
                String id = entry.getValue().idFor(s);
                if (id != null) f.addProperty(s.key, id);
            }
            friendsObj.add(entry.getKey().toString(), f);
        }
        root.add("friends", friendsObj);

        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root));
            // Recording the new mtime makes the next tick see no change, so the state just written
            // is not parsed back in.
            lastMtime = Files.getLastModifiedTime(file).toMillis();  // our own write — don't re-read it
        } catch (Exception e) {
            DorlavioClient.LOGGER.warn("cosmetics.json write failed: {}", e.toString());
        }
    }

    private void reload() {
        Loadout newOwn = Loadout.EMPTY;
        Map<UUID, Loadout> newFriends = new HashMap<>();
        Map<String, Map<String, String>> newOptions = new HashMap<>();
        try {
            if (Files.exists(file)) {
                // A file holding the JSON literal null parses to null here and throws on root.get,
                // which lands in the catch and keeps the old state.
                JsonObject root = GSON.fromJson(Files.readString(file), JsonObject.class);
                newOwn = parseLoadout(root.get("loadout"));
                if (root.get("options") instanceof JsonObject optionsObj) {
                    for (Map.Entry<String, JsonElement> perItem : optionsObj.entrySet()) {
                        if (!(perItem.getValue() instanceof JsonObject kv)) continue;
                        Map<String, String> map = new HashMap<>();
                        for (Map.Entry<String, JsonElement> entry : kv.entrySet()) {
                            // Non-primitive option values (objects, arrays, null) are skipped;
                            // numbers and booleans are kept as their string form.
                            if (entry.getValue().isJsonPrimitive()) map.put(entry.getKey(), entry.getValue().getAsString());
                        }
                        // An option block with no usable values is still kept as an empty map, so
                        // the id stays present with no keys.
                        newOptions.put(perItem.getKey(), map);
                    }
                }
                if (root.get("friends") instanceof JsonObject friendsObj) {
                    for (Map.Entry<String, JsonElement> entry : friendsObj.entrySet()) {
                        try {
                            // A friend entry that is not an object parses to EMPTY and is still
                            // stored.
                            newFriends.put(UUID.fromString(entry.getKey()), parseLoadout(entry.getValue()));
                        } catch (IllegalArgumentException badUuid) {
                            DorlavioClient.LOGGER.warn("cosmetics.json: ignoring bad friend uuid '{}'", entry.getKey());
                        }
                    }
                }
            }
        } catch (Exception e) {
            DorlavioClient.LOGGER.warn("cosmetics.json unreadable — keeping previous loadout: {}", e.toString());
            return;   // a half-edited file must not wipe the loadout the user was wearing
        }
        // Only a fully parsed file replaces the current state.
        this.own = newOwn;
        this.friends = newFriends;
        this.options = newOptions;
        // The own count is logged only as 0 or "some".
        DorlavioClient.LOGGER.info("cosmetics.json reloaded (own {} slots, {} friends)", newOwn.isEmpty() ? 0 : "some", newFriends.size());
    }

    /** Parse one loadout object, silently dropping unknown slot keys and blank ids. */
    private static Loadout parseLoadout(JsonElement el) {
        if (!(el instanceof JsonObject obj)) return Loadout.EMPTY;
        Map<CosmeticSlot, String> map = new EnumMap<>(CosmeticSlot.class);
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            CosmeticSlot slot = CosmeticSlot.byKey(entry.getKey());
            if (slot == null || !entry.getValue().isJsonPrimitive()) continue;
            String id = entry.getValue().getAsString();
            // Blank ids are dropped, so a slot written as "" or "  " reads as empty.
            if (!id.isBlank()) map.put(slot, id);
        }
        return map.isEmpty() ? Loadout.EMPTY : new Loadout(map);
    }
}
