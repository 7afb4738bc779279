// Stand-in for the game's net.minecraft.client.CloudStatus: not the real game; the option's values.
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    FAST,
    FANCY
}
