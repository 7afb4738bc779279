// Stand-in for the game's com.mojang.blaze3d.vertex.QuadInstance: not the real thing; named by the mod's mixin only.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
}
