// Stand-in for the game's net.minecraft.client.renderer.texture.TextureAtlas: not the real game.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    // An atlas always has a texture (an empty one here), as the level's draw lists read its size.
    private final GpuTextureView textureView = new GpuTextureView(new GpuTexture(1, 1));

    @Override
    public GpuTextureView getTextureView() {
        return textureView;
    }
}
