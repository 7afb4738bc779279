// Stand-in for the game's net.minecraft.client.resources.model.geometry.BakedQuad: not the real thing; plain members the mod calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record BakedQuad(MaterialInfo materialInfo) {
    public record MaterialInfo(TextureAtlasSprite sprite) {
    }
}
