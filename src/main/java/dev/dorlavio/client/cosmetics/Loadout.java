package dev.dorlavio.client.cosmetics;

import dev.dorlavio.client.api.cosmetics.CosmeticSlot;

import java.util.EnumMap;
import java.util.Map;

/** The set of equipped cosmetics for one player — at most one per {@link CosmeticSlot}.
 *  Immutable; an absent slot means that slot is empty for this player. */
public final class Loadout {

    public static final Loadout EMPTY = new Loadout(Map.of());

    private final Map<CosmeticSlot, String> equipped;

    public Loadout(Map<CosmeticSlot, String> equipped) {
        // Map.copyOf makes the loadout immutable; going through EnumMap rejects a null key at
        // construction.
        this.equipped = equipped.isEmpty() ? Map.of() : Map.copyOf(new EnumMap<>(equipped));
    }

    /** The cosmetic id equipped in {@code slot}, or null when the slot is empty. */
    public String idFor(CosmeticSlot slot) {
        return equipped.get(slot);
    }

    public boolean isEmpty() {
        return equipped.isEmpty();
    }

    /** Whether any slot equips {@code id}. */
    public boolean contains(String id) {
        // A null id is never contained, and returns false instead of reaching the map.
        return id != null && equipped.containsValue(id);
    }
}
