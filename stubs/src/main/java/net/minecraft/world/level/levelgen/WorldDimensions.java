// Stand-in for the game's net.minecraft.world.level.levelgen.WorldDimensions: not the real game; it only names the preset it came from.
package net.minecraft.world.level.levelgen;

public record WorldDimensions(String preset) {
}
