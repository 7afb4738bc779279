// Stand-in for the game's net.minecraft.server.packs.repository.PackCompatibility: not the real game.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD, TOO_NEW, COMPATIBLE;

    public boolean isCompatible() {
        return this == COMPATIBLE;
    }
}
