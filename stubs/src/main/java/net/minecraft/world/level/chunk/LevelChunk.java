// Stand-in for the game's net.minecraft.world.level.chunk.LevelChunk: not the real game; a column of
// sections of the flat world, solid below the surface height.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private final LevelChunkSection[] sections;

    /** Sections from {@code minSectionY} upwards, each solid below {@code surfaceY}. */
    public LevelChunk(int minSectionY, int sectionCount, int surfaceY) {
        sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            int base = (minSectionY + i) * 16;
            sections[i] = new LevelChunkSection(Math.clamp(surfaceY - base, 0, 16));
        }
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }
}
