package dev.dorlavio.client.cosmetics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Outfit presets ("fits") — saved whole loadouts that can be stored into a slot and re-applied
 * in one step.
 *
 * <p>Persistence mirrors {@link LocalFileSource}: a small JSON file, written on every change and
 * read once at init. A fit stores a cosmetic id per slot (the same shape a {@link Loadout} is);
 * ids that are unknown to the catalog or belong to another slot are dropped on load.</p>
 */
public final class OutfitPresets {

    /** How many preset slots there are. */
    public static final int COUNT = 4;

    private static final Gson GSON = new Gson();

    /**
     * Every slot always holds a Loadout, never null: filled with EMPTY here and guarded against
     * null in save.
     */
    private static final Loadout[] FITS = new Loadout[COUNT];
    static {
        Arrays.fill(FITS, Loadout.EMPTY);
    }

    /** The on-disk file, set by {@link #init}. */
    private static Path file;

    private OutfitPresets() {}

    /** Set the backing file and load the presets from it. */
    static void init(Path path) {
        file = path;
        // Slots the file does not cover keep their current value; they are not reset to EMPTY.
        load();
    }

    // ---- read --------------------------------------------------------------

    /** The fit stored in a slot, or {@link Loadout#EMPTY} if the slot is unfilled / out of range. */
    public static Loadout get(int index) {
        // Out-of-range indices fall back to EMPTY, so get never throws for a bad index.
        return index >= 0 && index < COUNT ? FITS[index] : Loadout.EMPTY;
    }

    /** Whether a slot has nothing stored (applying an empty slot is a no-op). */
    public static boolean isEmpty(int index) {
        return get(index).isEmpty();
    }

    // ---- write -------------------------------------------------------------

    /** Store an outfit into a slot and persist it; out-of-range indices are ignored. */
    public static void save(int index, Loadout loadout) {
        // Out-of-range saves return before persist, so the file is not rewritten.
        if (index < 0 || index >= COUNT) return;
        FITS[index] = loadout != null ? loadout : Loadout.EMPTY;
        persist();
    }

    /**
     * Equip a fit via {@link CosmeticsManager#setEquipped}. A no-op for an empty slot, so it never
     * strips the current outfit. Returns the number of slots worn.
     */
    public static int apply(int index) {
        Loadout fit = get(index);
        if (fit.isEmpty()) return 0;
        CosmeticsManager.setEquipped(fit);
        // The count is for the stored fit; fit ids were checked against the catalog on load but
        // not when saved.
        return size(fit);
    }

    /** The number of filled slots in a loadout. */
    public static int size(Loadout loadout) {
        int n = 0;
        for (CosmeticSlot slot : CosmeticSlot.values()) if (loadout.idFor(slot) != null) n++;
        return n;
    }

    // ---- persistence -------------------------------------------------------

    private static void persist() {
        // Before init the presets live only in memory; saves made then are lost.
        if (file == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        JsonArray fits = new JsonArray();
        // All COUNT entries are written, empty slots as {}, so array position always equals slot
        // index on reload.
        for (Loadout fit : FITS) {
            JsonObject entry = new JsonObject();
            for (CosmeticSlot slot : CosmeticSlot.values()) {
                String id = fit.idFor(slot);
                if (id != null) entry.addProperty(slot.key, id);
            }
            fits.add(entry);
        }
        root.add("fits", fits);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root));
        } catch (Exception e) {
            DorlavioClient.LOGGER.warn("fits.json write failed: {}", e.toString());
        }
    }

    private static void load() {
        if (file == null || !Files.exists(file)) return;
        try {
            JsonObject root = GSON.fromJson(Files.readString(file), JsonObject.class);
            // A missing or non-array "fits" leaves every slot unchanged.
            if (!(root.get("fits") instanceof JsonArray fits)) return;
            // Extra entries past COUNT are ignored; a shorter array leaves the later slots
            // untouched.
            for (int i = 0; i < COUNT && i < fits.size(); i++) {
                FITS[i] = parse(fits.get(i));
            }
        } catch (Exception e) {
            // A failure partway leaves the slots parsed before it in place.
            DorlavioClient.LOGGER.warn("fits.json unreadable — starting with no fits: {}", e.toString());
        }
    }

    /** Parse one fit entry, dropping slot keys this build doesn't know. */
    private static Loadout parse(JsonElement element) {
        if (!(element instanceof JsonObject obj)) return Loadout.EMPTY;
        Map<CosmeticSlot, String> map = new EnumMap<>(CosmeticSlot.class);
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            CosmeticSlot slot = CosmeticSlot.byKey(entry.getKey());
            if (slot == null || !entry.getValue().isJsonPrimitive()) continue;
            // Checked against the catalog: unknown id or wrong slot ⇒ drop.
            Cosmetic cosmetic = CosmeticsCatalog.byId(entry.getValue().getAsString());
            // A valid id stored under the wrong slot key is dropped rather than moved to its own
            // slot.
            if (cosmetic == null || cosmetic.slot() != slot) continue;
            // Stores the catalog's id rather than the raw string read from the file.
            map.put(slot, cosmetic.id());
        }
        return map.isEmpty() ? Loadout.EMPTY : new Loadout(map);
    }
}
