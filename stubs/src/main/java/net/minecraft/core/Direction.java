// Stand-in for the game's net.minecraft.core.Direction: not the real game; plain members the mod calls.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;
}
