// Stand-in for the game's net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

public enum ChunkSectionLayerGroup {
    OPAQUE(ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT),
    TRANSLUCENT(ChunkSectionLayer.TRANSLUCENT);

    private final ChunkSectionLayer[] layers;

    ChunkSectionLayerGroup(ChunkSectionLayer... layers) {
        this.layers = layers;
    }

    public ChunkSectionLayer[] layers() {
        return layers;
    }

    public String label() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The main target is always used here; the game's translucent group may use a separate one.
     */
    public RenderTarget outputTarget() {
        return Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }
}
