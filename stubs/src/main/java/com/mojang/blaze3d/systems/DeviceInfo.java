// Stand-in for the game's com.mojang.blaze3d.systems.DeviceInfo: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.systems;

public record DeviceInfo(String name, String type, String backendName, DeviceFeatures features) {
}
