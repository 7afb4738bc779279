// Stand-in for the game's com.mojang.blaze3d.systems.GpuSurface: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.systems;

public class GpuSurface {
    public void present() {
    }
}
