// Stand-in for the game's net.minecraft.world.level.levelgen.WorldOptions: not the real game; seed and switches.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
