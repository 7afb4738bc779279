// Stand-in for the game's net.minecraft.client.renderer.BindGroupLayouts: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = BindGroupLayout.builder().build();
    public static final BindGroupLayout FOG = BindGroupLayout.builder().build();
    public static final BindGroupLayout PROJECTION = BindGroupLayout.builder().build();
    public static final BindGroupLayout SAMPLER0_SAMPLER2 = BindGroupLayout.builder().build();
    public static final BindGroupLayout CHUNK_SECTION = BindGroupLayout.builder().build();

    private BindGroupLayouts() {}
}
