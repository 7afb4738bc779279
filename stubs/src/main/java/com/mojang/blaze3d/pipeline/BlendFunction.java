// Stand-in for the game's com.mojang.blaze3d.pipeline.BlendFunction: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction INVERT = new BlendFunction("invert");
}
