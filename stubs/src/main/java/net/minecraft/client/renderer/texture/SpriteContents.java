// Stand-in for the game's net.minecraft.client.renderer.texture.SpriteContents: not the real game.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;

    public SpriteContents(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }
}
