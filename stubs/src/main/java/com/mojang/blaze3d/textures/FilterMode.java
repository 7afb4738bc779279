// Stand-in for the game's com.mojang.blaze3d.textures.FilterMode: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
