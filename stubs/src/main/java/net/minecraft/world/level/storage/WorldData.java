// Stand-in for the game's net.minecraft.world.level.storage.WorldData: not the real game; a saved world's name.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
