// Stand-in for the game's net.minecraft.world.level.chunk.LevelChunkSection: not the real game; a 16-high
// slice of the flat world: solid up to a height, air above it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** Local heights below this one are solid. */
    private final int solidBelow;

    public LevelChunkSection(int solidBelow) {
        this.solidBelow = solidBelow;
    }

    public boolean hasOnlyAir() {
        return solidBelow <= 0;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return y < solidBelow ? BlockState.SOLID : BlockState.AIR;
    }
}
