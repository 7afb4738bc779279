package dev.dorlavio.client.store;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.cosmetics.CosmeticsCatalog;
import dev.dorlavio.client.emotes.Emote;
import dev.dorlavio.client.emotes.EmoteCatalog;

import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Util;

/**
 * What the store sells: prices, packages and slots from the bundled
 * package table, overridden by the live manifest once it has arrived.
 */
public final class StoreCatalog {
    private StoreCatalog() {}

    /** Free items: never priced, never behind a checkout. */
    public static final Set<String> FREE =
            Set.of("wave", "sit", "t_pose", "facepalm", "six_seven");

    /** Default prices, cents. */
    public static final int GESTURE_CENTS = 149;
    public static final int DANCE_CENTS = 249;
    public static final int STANDARD_CENTS = 299;
    public static final int HERO_CENTS = 799;

    /** Our storefront. */
    public static final String STORE_URL = "https://shop.example";

    private static final Map<String, String> PACKAGE_BY_ITEM = new HashMap<>();
    /** Bundled price per item id, in cents. */
    private static final Map<String, Integer> PRICE_BY_ITEM = new HashMap<>();
    private static final Map<String, CosmeticSlot> SLOT_BY_ITEM = new LinkedHashMap<>();
    static {
        // A missing resource leaves every bundled map empty; prices then fall back to the catalog
        // defaults and storeUrl to the storefront.
        try (var in = StoreCatalog.class.getResourceAsStream(
                "/assets/cinder/store/tebex-packages.json")) {
            if (in != null) {
                var table = new Gson()
                        .fromJson(new InputStreamReader(
                                in, StandardCharsets.UTF_8), JsonObject.class);
                for (var entry : table.entrySet()) {
                    if (entry.getValue() instanceof JsonObject pkg && pkg.get("item") != null) {
                        var item = pkg.get("item").getAsString();
                        PACKAGE_BY_ITEM.put(item, entry.getKey());
                        if (pkg.get("priceCents") != null && pkg.get("priceCents").isJsonPrimitive()) {
                            // When two packages name the same item, the first one iterated keeps
                            // its price, while PACKAGE_BY_ITEM keeps the last one's key.
                            PRICE_BY_ITEM.putIfAbsent(item, pkg.get("priceCents").getAsInt());
                        }
                        // The slot from the bundled category, used before any manifest lands.
                        var slot = pkg.get("category") == null ? null
                                : slotOfCategory(pkg.get("category").getAsString());
                        if (slot != null) SLOT_BY_ITEM.putIfAbsent(item, slot);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading leaves the maps holding whatever entries were put in
            // before it; the class still loads.
            DorlavioClient.LOGGER.warn("Dorlavio store: package table unreadable: {}", e.toString());
        }
    }

    /** The slot a store category shelves an item under. */
    private static CosmeticSlot slotOfCategory(String category) {
        var c = category.toLowerCase(Locale.ROOT);
        // Any category starting with "companion" shelves under the companion slot; others are
        // looked up by their lowercased name.
        return CosmeticSlot.byKey(c.startsWith("companion") ? "companion" : c);
    }

    /** The bundled items and the slot each shelves them under. */
    public static Map<String, CosmeticSlot> fallbackCosmeticSlots() {
        return Collections.unmodifiableMap(SLOT_BY_ITEM);
    }

    /** The live manifest's items; they take precedence over the bundled table. */
    private static volatile Map<String, ContentManifest.Item> manifestItems = Map.of();

    static void applyManifest(ContentManifest.Manifest m) {
        // The whole map is replaced in one volatile write, so readers see either the old manifest
        // or the new one, never a mix.
        manifestItems = m.items();
    }

    private static ContentManifest.Item manifest(String id) {
        return id == null ? null : manifestItems.get(id);
    }

    public static boolean isFree(String id) {
        var item = manifest(id);
        // A manifest entry decides outright, even for ids in FREE; the bundled set applies only to
        // items the manifest doesn't list.
        return item != null ? item.free() : id != null && FREE.contains(id);
    }

    /** Known item prices, cents — -1 for a free or unlisted item. */
    public static int priceCents(String id) {
        var item = manifest(id);
        // The manifest price is returned as given, without checking it against the bundled table
        // or defaults.
        if (item != null) return item.free() ? -1 : item.priceCents();
        if (id == null || FREE.contains(id)) return -1;
        // Lookup order: manifest, FREE, bundled table, then the emote and cosmetic defaults; the
        // first hit wins.
        var listed = PRICE_BY_ITEM.get(id);
        if (listed != null) return listed;
        var emote = EmoteCatalog.byId(id);
        if (emote != null) {
            return emote.category() == Emote.Category.GESTURE
                    ? GESTURE_CENTS : DANCE_CENTS;
        }
        var cosmetic = CosmeticsCatalog.byId(id);
        if (cosmetic != null) {
            // Back and companion items take the higher price.
            var slot = cosmetic.slot();
            return (slot == CosmeticSlot.BACK
                    || slot == CosmeticSlot.COMPANION)
                    ? HERO_CENTS : STANDARD_CENTS;
        }
        return -1;
    }

    /** "2,99 €" — the formatted price, or null when the item has none. */
    public static String priceLabel(String id) {
        var cents = priceCents(id);
        if (cents < 0) return null;
        // Cents split into euros and a two-digit remainder: 299 gives "2,99 €", 805 gives "8,05
        // €", 1200 gives "12,00 €".
        return (cents / 100) + "," + (cents % 100 < 10 ? "0" : "") + (cents % 100) + " €";
    }

    /** An item's name from the live manifest (null: not delivered yet). */
    public static String displayName(String id) {
        var item = manifest(id);
        return item == null ? null : item.name();
    }

    /** An item's release tag from the live manifest (null: not delivered yet). */
    public static String release(String id) {
        var item = manifest(id);
        return item == null ? null : item.release();
    }

    /** Whether an item can be bought; items the manifest doesn't list count as available. */
    public static boolean available(String id) {
        var item = manifest(id);
        return item == null || item.available();
    }

    /** The page that sells an item — its package page when one is known,
     *  otherwise the storefront. */
    public static String storeUrl(String id) {
        var item = manifest(id);
        var pkg = item != null && item.packageId() != null
                ? item.packageId() : PACKAGE_BY_ITEM.get(id);
        return pkg == null ? STORE_URL : STORE_URL + "/package/" + pkg;
    }

    /** Where an open went. */
    public enum Route { LAUNCHER, BROWSER, STOREFRONT }

    public record Opened(String item, Route route, String ident, String url, int status) {}
    private static volatile Opened lastOpened;

    /** The last open's record — null until something was opened. */
    public static Opened lastOpened() {
        return lastOpened;
    }

    /** Open the store page for an item. */
    public static void openStore(String id) {
        var url = storeUrl(id);
        DorlavioClient.LOGGER.info("Dorlavio store: opening {} for {}", url, id);
        // Recorded before the open is attempted, so it also reflects opens that were skipped or
        // failed.
        lastOpened = new Opened(id, Route.STOREFRONT, null, url, 0);
        openUri(url);
    }

    private static void openUri(String url) {
        if (Boolean.getBoolean("dorlavio.e2e")) {
            // End-to-end runs only log the URL instead of opening a browser.
            DorlavioClient.LOGGER.info("Dorlavio store: e2e — not opening {}", url);
            return;
        }
        try {
            // A failing open is logged and swallowed, so a malformed URL or a missing browser
            // never reaches the caller.
            Util.getPlatform().openUri(URI.create(url));
        } catch (RuntimeException e) {
            DorlavioClient.LOGGER.warn("Dorlavio store: could not open the browser: {}", e.toString());
        }
    }
}
