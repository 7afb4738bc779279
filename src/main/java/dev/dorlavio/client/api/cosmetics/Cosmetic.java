package dev.dorlavio.client.api.cosmetics;

/**
 * Base type of an equippable cosmetic.
 */
public interface Cosmetic {
    /** The cosmetic's id. */
    String id();

    /** The slot this cosmetic occupies. */
    CosmeticSlot slot();
}
