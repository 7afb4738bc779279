package dev.dorlavio.client.api.cosmetics;

/**
 * The slots a cosmetic can occupy.
 */
public enum CosmeticSlot {
    HEAD("head"),
    BACK("back"),
    WAIST("waist"),
    FEET("feet"),
    COMPANION("companion");

    public final String key;

    CosmeticSlot(String key) {
        this.key = key;
    }

    /** Parse a slot key; null for unknown. */
    public static CosmeticSlot byKey(String key) {
        // A linear scan is fine for five slots; the match is exact and case-sensitive, and a null
        // key gives null.
        for (CosmeticSlot s : values()) {
            if (s.key.equals(key)) {
                return s;
            }
        }
        return null;
    }
}
