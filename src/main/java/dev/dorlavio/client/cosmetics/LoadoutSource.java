package dev.dorlavio.client.cosmetics;

import java.util.UUID;

/**
 * Where loadouts come from. {@link LocalFileSource} is the implementation set up
 * in {@link CosmeticsManager#init}.
 */
public interface LoadoutSource {

    /** Per-client-tick upkeep. Called even when the subsystem is disabled. */
    void tick();

    /** A player's equipped-cosmetic state; an empty {@link Loadout} when nothing
     *  is equipped. {@code localPlayer} is the connected player's own UUID. */
    Loadout loadoutFor(UUID player, UUID localPlayer);
}
