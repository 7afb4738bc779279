package dev.dorlavio.client.cosmetics;

import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;

/**
 * A listed cosmetic whose definition has not been installed yet. {@link CosmeticsCatalog}
 * uses it as a stand-in and replaces it once a registered pack supplies the real definition.
 */
public record CosmeticStub(String id, CosmeticSlot slot) implements Cosmetic {
}
