// Stand-in for the game's net.minecraft.client.gui.render.TextureSetup: not the real game; the
// texture and sampler a GUI element draws with.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0) {
    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}
