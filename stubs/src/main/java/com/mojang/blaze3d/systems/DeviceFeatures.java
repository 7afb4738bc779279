// Stand-in for the game's com.mojang.blaze3d.systems.DeviceFeatures: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.systems;

public record DeviceFeatures(boolean multiDrawDirectSeparate, boolean shaderDrawParameters) {
}
