package dev.dorlavio.client.cosmetics;

import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A themed set of cosmetics that are worn together.
 *
 * <p>Each bundle lists member ids that are resolved through the catalog. Wearing one goes
 * through {@link CosmeticsManager#setEquipped}.
 */
public enum CosmeticBundle {
	;

	private final String title;
	private final String blurb;
	private final String[] memberIds;

	/** Which bundle, if any, a cosmetic belongs to — every member points here. */
	private static final Map<String, CosmeticBundle> BY_COSMETIC;

	static {
		// Built during class init after the constants, so members are checked for overlap before
		// any lookup.
		BY_COSMETIC = new HashMap<>();
		for (final CosmeticBundle bundle : values()) {
			for (final String id : bundle.memberIds) {
				// A duplicate id fails class init, which makes every later use of the enum throw.
				final CosmeticBundle previous = BY_COSMETIC.put(id, bundle);
				if (previous != null) {
					// A piece may belong to one bundle only.
					throw new IllegalStateException(id + " is in both " + previous + " and " + bundle);
				}
			}
		}
	}

	CosmeticBundle(final String title, final String blurb, final String... memberIds) {
		this.title = title;
		this.blurb = blurb;
		this.memberIds = memberIds;
	}

	/** The bundle's display name. */
	public String title() {
		return this.title;
	}

	/** One line describing the set. */
	public String blurb() {
		return this.blurb;
	}

    /**
     * @return the bundle this cosmetic belongs to, or null if it belongs to none
     */
    public static CosmeticBundle of(final Cosmetic cosmetic) {
        return cosmetic == null ? null : BY_COSMETIC.get(cosmetic.id());
    }

    /** By id, for code that holds only a cosmetic id. */
    public static CosmeticBundle of(final String cosmeticId) {
        return BY_COSMETIC.get(cosmeticId);
    }

    /**
     * Resolves each member id through {@link CosmeticsCatalog#byId}.
     *
     * @return the bundle members, in declared order, with ids missing from the catalog dropped
     */
    public List<Cosmetic> members() {
        final List<Cosmetic> out = new ArrayList<>(this.memberIds.length);
        for (final String id : this.memberIds) {
            final Cosmetic cosmetic = CosmeticsCatalog.byId(id);
            if (cosmetic != null) {
                out.add(cosmetic);
            }
        }
        return out;
    }

    /** Whether the bundle fills every cosmetic slot, read off the live catalog. */
    public boolean isComplete() {
        // The count comes from the live catalog, so ids missing from it are not counted, and the
        // answer can change after installs.
        return this.loadout().size() == CosmeticSlot.values().length;
    }

    /**
     * The bundle as a slot → cosmetic-id map, using each slot's first member.
     * Only slots some member actually occupies are present.
     */
    public Map<CosmeticSlot, String> loadout() {
        final Map<CosmeticSlot, String> map = new EnumMap<>(CosmeticSlot.class);
        for (final String id : this.memberIds) {
            final Cosmetic cosmetic = CosmeticsCatalog.byId(id);
            if (cosmetic != null) {
                // putIfAbsent keeps the first member in declared order for each slot; later
                // members for the same slot are dropped.
                map.putIfAbsent(cosmetic.slot(), cosmetic.id());
            }
        }
        return map;
    }

    /** How many of this bundle's pieces {@code loadout} wears right now. */
    public int wornIn(final Loadout loadout) {
        int worn = 0;
        for (final CosmeticSlot slot : CosmeticSlot.values()) {
            final String id = loadout.idFor(slot);
            // Only pieces whose id maps back to this exact bundle are counted.
            if (id != null && this == BY_COSMETIC.get(id)) {
                worn++;
            }
        }
        return worn;
    }

    /** How many slots {@link #wear()} fills. */
    public int slotCount() {
        return this.loadout().size();
    }

    /**
     * Equip this bundle's loadout.
     *
     * @return the number of slots filled
     */
    public int wear() {
        final Map<CosmeticSlot, String> map = this.loadout();
        // This replaces the whole equipped loadout, so slots the bundle does not fill end up
        // empty.
        CosmeticsManager.setEquipped(new Loadout(map));
        return map.size();
    }
}
