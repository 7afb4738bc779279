// Stand-in for the game's net.minecraft.world.level.biome.Biome: not the real game; a marker type.
package net.minecraft.world.level.biome;

public final class Biome {
}
