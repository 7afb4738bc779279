package dev.dorlavio.client.cosmetics;

import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.avatar.AvatarContexts;
import dev.dorlavio.client.store.StoreCatalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one place every live {@link Cosmetic} in the loader is resolved.
 *
 * <p>It composes three sources:
 * <ul>
 *   <li>{@link #BUILTIN} — pieces installed through {@link #installBuiltinData}.</li>
 *   <li>{@link #listed} — the shop listing of id to slot, installed through
 *       {@link #applyListing}; a listed id with no definition is represented by a
 *       {@link CosmeticStub}.</li>
 *   <li>{@link #PACKS} — definitions installed per pack.</li>
 * </ul>
 * Separately, {@link #HIDDEN} records ids marked hidden; they still resolve through
 * {@link #byId}. Re-installing a pack clears the script parser's cache.
 */
public final class CosmeticsCatalog {
    private static final Map<String, Cosmetic> BUILTIN = new LinkedHashMap<>();
    /** packId -> that pack's definitions, kept so re-installing replaces the old ones. */
    private static final Map<String, List<Cosmetic>> PACKS = new LinkedHashMap<>();

    private static volatile Map<String, CosmeticSlot> listed = Map.of(); // listed id -> slot
    private static volatile Map<String, Cosmetic> byId = Map.of();   // every resolvable definition
    private static volatile Collection<Cosmetic> all = List.of();    // values of byId, in order

    static {
        // Start from the bundled fallback listing until applyListing replaces it.
        listed = StoreCatalog.fallbackCosmeticSlots();
        // The fallback listing is in place before the first rebuild, so stubs exist from class
        // load.
        rebuild();
    }

    private CosmeticsCatalog() {
    }

    /** Install the shop listing, replacing the previous one. */
    public static synchronized void applyListing(final Map<String, CosmeticSlot> ids) {
        // A defensive copy is made so later changes to the caller's map do not reach the catalog.
        listed = Collections.unmodifiableMap(new LinkedHashMap<>(ids));
        rebuild();
    }

    /**
     * Installs data definitions as built-ins. The first install of an id wins.
     */
    public static synchronized void installBuiltinData(final List<Cosmetic> items) {
        for (final Cosmetic cosmetic : items) {
            // A later install cannot override a built-in id, since the first install keeps its
            // place.
            BUILTIN.putIfAbsent(cosmetic.id(), cosmetic);
        }
        rebuild();
    }

    /** Ids marked hidden. */
    private static final Set<String> HIDDEN = ConcurrentHashMap.newKeySet();

    /**
     * Marks a piece as hidden. It stays {@link #byId resolvable}.
     */
    public static void markHidden(final String id) {
        if (id != null) {
            HIDDEN.add(id);
        }
    }

    /** @return whether this piece was marked hidden. */
    public static boolean isHidden(final String id) {
        return id != null && HIDDEN.contains(id);
    }

    /** Install a pack's definitions, replacing any earlier install of the same pack. */
    public static synchronized void installPack(final String packId, final List<Cosmetic> items) {
        final boolean reinstall = PACKS.containsKey(packId);
        // put on an existing key keeps that pack's original position, so the priority among packs
        // does not change on reinstall.
        PACKS.put(packId, List.copyOf(items));
        rebuild();
        if (reinstall) {
            // A re-installed pack may change what cached scripts describe.
            AvatarContexts.scripts().parser().clearCache();
        }
    }

    /**
     * @return whether the pack has been installed in this session
     */
    public static boolean isInstalled(final String packId) {
        return packId != null && PACKS.containsKey(packId);
    }

    // Priority: builtin, then each listed id (the pack definition if one exists,
    // otherwise a stub), then any remaining pack pieces.
    private static void rebuild() {
        final Map<String, Cosmetic> fromPacks = new LinkedHashMap<>(); // first wins among packs
        for (final List<Cosmetic> items : PACKS.values()) {
            for (final Cosmetic c : items) {
                // Among packs, the earliest-installed pack wins for a shared id.
                fromPacks.putIfAbsent(c.id(), c);
            }
        }
        final Map<String, Cosmetic> out = new LinkedHashMap<>(BUILTIN);
        for (final Map.Entry<String, CosmeticSlot> e : listed.entrySet()) {
            // A built-in id is never replaced by a listing, and a listed id with a null slot is
            // skipped.
            if (!out.containsKey(e.getKey()) && e.getValue() != null) {
                final Cosmetic real = fromPacks.get(e.getKey());
                out.put(e.getKey(), real != null ? real : new CosmeticStub(e.getKey(), e.getValue()));
            }
        }
        for (final Cosmetic c : fromPacks.values()) {
            out.putIfAbsent(c.id(), c);   // built-ins and listed entries keep priority
        }
        // Both views are swapped as separate volatile writes, so a reader may briefly see the new
        // byId with the old all.
        byId = Collections.unmodifiableMap(out);
        all = Collections.unmodifiableCollection(new ArrayList<>(out.values()));
    }

    /** @return the cosmetic with the given id, or null. */
    public static Cosmetic byId(final String id) {
        return id == null ? null : byId.get(id);
    }

    /** Whether a cosmetic is a listing stub with no definition installed. */
    public static boolean isStub(final Cosmetic cosmetic) {
        return cosmetic instanceof CosmeticStub;
    }

    /** @return whether an id resolves to a real definition (not a listing stub). */
    public static boolean hasCode(final String id) {
        final Cosmetic c = byId(id);
        return c != null && !(c instanceof CosmeticStub);
    }

    /**
     * Every cosmetic in the catalog — built-ins, one entry per listed id (a pack
     * definition or a stub), and the remaining pack pieces.
     */
    public static Collection<Cosmetic> all() {
        return all;
    }
}
