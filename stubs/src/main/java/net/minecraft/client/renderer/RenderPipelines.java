// Stand-in for the game's net.minecraft.client.renderer.RenderPipelines: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = named("pipeline/gui_textured");
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = named("pipeline/gui_textured_premultiplied_alpha");
    public static final RenderPipeline CROSSHAIR = named("pipeline/crosshair");
    public static final RenderPipeline TRACY_BLIT = named("pipeline/tracy_blit");
    public static final RenderPipeline WIREFRAME = named("pipeline/wireframe");

    /**
     * Each pipeline carries only its location, with no shaders, vertex format or blend state,
     * unlike the game's.
     */
    private static RenderPipeline named(String path) {
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace(path)).build();
    }
}
