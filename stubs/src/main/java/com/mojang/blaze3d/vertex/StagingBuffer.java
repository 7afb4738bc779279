// Stand-in for the game's com.mojang.blaze3d.vertex.StagingBuffer: not the real thing; named by the mod's mixin only.
package com.mojang.blaze3d.vertex;

public class StagingBuffer {
    public interface Uploader {
    }
}
