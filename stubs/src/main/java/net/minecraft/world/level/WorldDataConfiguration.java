// Stand-in for the game's net.minecraft.world.level.WorldDataConfiguration: not the real game; plain members the mod calls.
package net.minecraft.world.level;

public record WorldDataConfiguration() {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
