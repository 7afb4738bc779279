// Stand-in for the game's net.minecraft.world.level.LightLayer: not the real game; plain members the mod calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK;
}
