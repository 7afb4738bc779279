// Stand-in for the game's net.minecraft.client.GraphicsPreset: not the real game; the option's values.
package net.minecraft.client;

public enum GraphicsPreset {
    FAST,
    FANCY,
    FABULOUS,
    CUSTOM
}
