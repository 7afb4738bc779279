// Stand-in for the game's com.mojang.blaze3d.shaders.ShaderType: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.shaders;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}
