// Stand-in for the game's net.minecraft.client.particle.SpriteSet: not the real thing; plain members the mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    TextureAtlasSprite first();
}
