package dev.dorlavio.client.api.cosmetics;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * A cosmetic that needs a per-game-tick update.
 */
public interface TickingCosmetic extends Cosmetic {
    /**
     * Advance this cosmetic one game tick.
     *
     * @param wearer the player wearing the cosmetic
     * @param level  the client's current level
     */
    void tick(AbstractClientPlayer wearer, ClientLevel level);
}
