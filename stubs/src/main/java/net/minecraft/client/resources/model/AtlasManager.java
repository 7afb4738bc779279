// Stand-in for the game's net.minecraft.client.resources.model.AtlasManager: not the real game.
package net.minecraft.client.resources.model;

public class AtlasManager {
}
