// Stand-in for the game's net.minecraft.client.renderer.rendertype.RenderSetup: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RenderSetup {
    private final Map<String, TextureBinding> textures;

    RenderSetup(Map<String, TextureBinding> textures) {
        this.textures = textures;
    }

    record TextureBinding(Identifier location) {
    }
}
