// Stand-in for the game's net.minecraft.client.renderer.texture.TextureManager: not the real game;
// a plain map from id to texture.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager implements AutoCloseable {
    private static final AbstractTexture MISSING = new AbstractTexture() {
    };
    private final Map<Identifier, AbstractTexture> byId = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) old.close();
    }

    /** The registered texture, or a stand-in "missing" texture (never null, as in the game). */
    public AbstractTexture getTexture(Identifier id) {
        return byId.getOrDefault(id, MISSING);
    }

    @Override
    public void close() {
        byId.values().forEach(AbstractTexture::close);
        byId.clear();
    }
}
