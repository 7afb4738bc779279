// Stand-in for the game's com.mojang.blaze3d.PrimitiveTopology: not the real thing; plain members the mod calls.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    QUADS
}
