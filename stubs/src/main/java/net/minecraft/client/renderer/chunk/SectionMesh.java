// Stand-in for the game's net.minecraft.client.renderer.chunk.SectionMesh: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.IndexType;

import java.util.EnumMap;
import java.util.Map;

public class SectionMesh {
    private final Map<ChunkSectionLayer, SectionDraw> draws = new EnumMap<>(ChunkSectionLayer.class);

    /**
     * Nothing fills the map here, so this is always null, unlike the game's built meshes.
     */
    public SectionDraw getSectionDraw(ChunkSectionLayer layer) {
        return draws.get(layer);
    }

    public record SectionDraw(int indexCount, IndexType indexType, boolean hasCustomIndexBuffer) {
    }
}
