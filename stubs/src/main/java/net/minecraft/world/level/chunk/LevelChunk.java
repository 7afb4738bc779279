// Stand-in for the game's net.minecraft.world.level.chunk.LevelChunk: not the real game; a column of sections.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private final LevelChunkSection[] sections = new LevelChunkSection[0];

    public LevelChunkSection[] getSections() {
        return sections;
    }
}
