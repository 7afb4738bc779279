package dev.dorlavio.packs.host;

import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;

/** A class the host already has, in a pack's package: a pack naming it is refused (PacksTest). */
public class HostPiece implements Cosmetic {
    @Override
    public String id() {
        return "host_piece";
    }

    @Override
    public CosmeticSlot slot() {
        return CosmeticSlot.HEAD;
    }
}
