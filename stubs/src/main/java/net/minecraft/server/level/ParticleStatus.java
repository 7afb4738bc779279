// Stand-in for the game's net.minecraft.server.level.ParticleStatus: not the real game; plain members the mod calls.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL;
}
