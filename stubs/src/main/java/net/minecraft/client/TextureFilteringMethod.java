// Stand-in for the game's net.minecraft.client.TextureFilteringMethod: not the real game; the option's values.
package net.minecraft.client;

public enum TextureFilteringMethod {
    NONE,
    RGSS,
    ANISOTROPIC
}
