// Stand-in for the game's net.minecraft.client.InactivityFpsLimit: not the real game; the option's values.
package net.minecraft.client;

public enum InactivityFpsLimit {
    MINIMIZED,
    AFK
}
