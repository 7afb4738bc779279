// Stand-in for the game's net.minecraft.world.level.storage.LevelData: not the real game; plain members the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    record RespawnData(BlockPos pos, float yaw, float pitch) {
    }
}
