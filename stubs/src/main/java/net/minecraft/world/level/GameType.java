// Stand-in for the game's net.minecraft.world.level.GameType: not the real game; plain members the mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
}
