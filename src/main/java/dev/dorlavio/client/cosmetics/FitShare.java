package dev.dorlavio.client.cosmetics;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Fit codes — the self-describing string a player sends, pastes, or bookmarks to
 * carry their outfit. A code is
 * {@code dorlavio-fit/1:} + {@code Base64URL} of {@code deflate(json)}. The JSON
 * is a flat object, {@code { "<slotKey>": "<cosmeticId>", ... }}, listing only the
 * slots that are filled.
 */
public final class FitShare {

    /** The code's version prefix. The legacy prefix is still accepted when decoding. */
    public static final String PREFIX = "dorlavio-fit/1:";
    /**
     * Only decoded; export always writes PREFIX.
     */
    private static final String LEGACY_PREFIX = "cinder-fit/1:";

    /** A malformed or unrecognized code. */
    public static final int NOT_A_CODE = -1;
    /** A recognized code that references a slot or piece this client doesn't have. */
    public static final int UNKNOWN_PIECE = -2;

    private static final Gson GSON = new Gson();
    /** A cap on the inflated JSON size. */
    private static final int MAX_INFLATED = 8 * 1024;

    private FitShare() {}

    /** Exports the local player's worn outfit as a fit code (empty slots omitted). */
    public static String export() {
        return export(CosmeticsManager.ownLoadout());
    }

    /** Encodes a loadout as a fit code; a null loadout encodes as empty. */
    public static String export(Loadout loadout) {
        JsonObject o = new JsonObject();
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            String id = loadout == null ? null : loadout.idFor(slot);
            // Empty slots are left out, so an empty loadout encodes as "{}".
            if (id != null) o.addProperty(slot.key, id);
        }
        byte[] deflated = deflate(GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(deflated);
    }

    /**
     * Validates a fit code and installs every piece at once through
     * {@link CosmeticsManager#setEquipped}; unknown pieces fail the whole code.
     * Returns the piece count on success, {@link #UNKNOWN_PIECE} when any
     * referenced slot or id is unavailable here, or {@link #NOT_A_CODE} for a
     * malformed code.
     */
    public static int apply(String code) {
        Map<CosmeticSlot, String> equipped = new EnumMap<>(CosmeticSlot.class);
        // Decoding fills a scratch map, so a failing code never equips part of an outfit.
        int outcome = validate(code, equipped);
        if (outcome < 0) return outcome;
        // Applying a valid code replaces the entire loadout, so slots the code leaves out become
        // empty.
        CosmeticsManager.setEquipped(equipped.isEmpty()
                ? Loadout.EMPTY : new Loadout(equipped));
        DorlavioClient.LOGGER.info("Fit code applied ({} piece(s))", equipped.size());
        return equipped.size();
    }

    /** Decodes {@code code} into {@code out} (slot → cosmetic id).
     *  {@code 0} on success; {@link #UNKNOWN_PIECE} when any referenced slot or id
     *  isn't available; {@link #NOT_A_CODE} for a malformed code. */
    private static int validate(String code, Map<CosmeticSlot, String> out) {
        if (code == null) return NOT_A_CODE;
        code = code.trim();
        String body = code.startsWith(PREFIX)
                ? code.substring(PREFIX.length())
                : code.startsWith(LEGACY_PREFIX) ? code.substring(LEGACY_PREFIX.length()) : null;
        if (body == null) return NOT_A_CODE;
        JsonObject json;
        try {
            // Any Base64, inflate or JSON failure, including the size cap, turns into NOT_A_CODE.
            json = GSON.fromJson(new String(inflate(Base64.getUrlDecoder().decode(body)),
                    StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception e) {
            return NOT_A_CODE; // bad base64 / bad deflate / bad json
        }
        if (json == null) return NOT_A_CODE;
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            // Nested values mean a malformed code, not an unknown piece.
            if (!e.getValue().isJsonPrimitive()) return NOT_A_CODE;
            CosmeticSlot slot = CosmeticSlot.byKey(e.getKey());
            if (slot == null) return UNKNOWN_PIECE; // a slot this client lacks
            Cosmetic c = CosmeticsCatalog.byId(e.getValue().getAsString());
            // An id that exists but belongs to another slot counts as unavailable.
            if (c == null || c.slot() != slot) return UNKNOWN_PIECE;
            out.put(slot, c.id());
        }
        return 0;
    }

    // --- codec ----------------------------------------------------------

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        // The initial capacity is only a size hint; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2);
        byte[] buf = new byte[256];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return out.toByteArray();
    }

    /** Inflates {@code data}, refusing anything that grows past {@link #MAX_INFLATED}. */
    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // The initial buffer is capped, so a tiny input claiming huge output does not pre-allocate
        // memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(data.length * 4, MAX_INFLATED));
        byte[] buf = new byte[256];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            // A truncated stream, or a corrupt one asking for a dictionary, returns what was
            // inflated so far, which the JSON parse then rejects.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            out.write(buf, 0, n);
            // Checked after each 256-byte chunk, so output stops at most 256 bytes past 8 KiB.
            if (out.size() > MAX_INFLATED) throw new IllegalArgumentException("fit code too large");
        }
        inflater.end();
        return out.toByteArray();
    }
}
