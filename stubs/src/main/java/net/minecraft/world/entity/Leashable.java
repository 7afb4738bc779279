// Stand-in for the game's net.minecraft.world.entity.Leashable: not the real game; a marker for leashable entities.
package net.minecraft.world.entity;

public interface Leashable {
}
