// Stand-in for the game's com.mojang.blaze3d.pipeline.ColorTargetState: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty());
}
