// Stand-in for the game's net.minecraft.client.PrioritizeChunkUpdates: not the real game; the option's values.
package net.minecraft.client;

public enum PrioritizeChunkUpdates {
    NONE,
    PLAYER_AFFECTED,
    NEARBY
}
