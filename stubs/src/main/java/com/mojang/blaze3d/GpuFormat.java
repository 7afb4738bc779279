// Stand-in for the game's com.mojang.blaze3d.GpuFormat: not the real thing; plain members the mod calls.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM,
    RGBA32_SINT
}
