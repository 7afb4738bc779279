// Stand-in for the game's net.minecraft.world.Difficulty: not the real game; plain members the mod calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;
}
