// Stand-in for the game's net.minecraft.client.renderer.rendertype.RenderTypes: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    /**
     * Each call makes a new object here, while the game reuses one per texture.
     */
    private static RenderType textured(String name, Identifier texture) {
        return new RenderType(name, new RenderSetup(Map.of("Sampler0", new RenderSetup.TextureBinding(texture))));
    }

    public static RenderType entitySolid(Identifier texture) {
        return textured("entity_solid", texture);
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return textured("eyes", texture);
    }
}
