// Stand-in for the game's net.minecraft.world.scores.DisplaySlot: not the real game; plain members the mod calls.
package net.minecraft.world.scores;

public enum DisplaySlot {
    LIST, SIDEBAR, BELOW_NAME;
}
