// Stand-in for the game's net.minecraft.client.multiplayer.ClientChunkCache: not the real game; the flat
// world has every column present, and all columns are the same chunk.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final LevelChunk flat;

    public ClientChunkCache(ClientLevel level) {
        int minSection = level.getMinSectionY();
        flat = new LevelChunk(minSection, (level.getMaxY() >> 4) - minSection + 1, (int) ClientLevel.SURFACE_Y);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return flat;
    }
}
