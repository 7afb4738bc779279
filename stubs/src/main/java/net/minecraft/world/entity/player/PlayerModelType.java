// Stand-in for the game's net.minecraft.world.entity.player.PlayerModelType: not the real game; plain members the mod calls.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE, SLIM;
}
