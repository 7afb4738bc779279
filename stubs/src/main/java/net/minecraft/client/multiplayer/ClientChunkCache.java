// Stand-in for the game's net.minecraft.client.multiplayer.ClientChunkCache: not the real game; no chunks are
// ever loaded, as there is no world generation.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    public LevelChunk getChunkNow(int x, int z) {
        return null;
    }
}
