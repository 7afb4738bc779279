// Stand-in for the game's net.minecraft.world.entity.player.Abilities: not the real game; plain flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
}
