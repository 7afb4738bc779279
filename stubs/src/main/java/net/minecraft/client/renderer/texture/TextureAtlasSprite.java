// Stand-in for the game's net.minecraft.client.renderer.texture.TextureAtlasSprite: not the real game.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }
}
