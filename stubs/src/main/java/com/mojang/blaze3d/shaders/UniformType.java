// Stand-in for the game's com.mojang.blaze3d.shaders.UniformType: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER
}
