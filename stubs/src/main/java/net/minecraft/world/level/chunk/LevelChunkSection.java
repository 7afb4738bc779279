// Stand-in for the game's net.minecraft.world.level.chunk.LevelChunkSection: not the real game; an all-air section.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    public boolean hasOnlyAir() {
        return true;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return BlockState.AIR;
    }
}
