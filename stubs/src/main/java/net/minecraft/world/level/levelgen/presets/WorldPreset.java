// Stand-in for the game's net.minecraft.world.level.levelgen.presets.WorldPreset: not the real game; plain members the mod calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final String name;

    public WorldPreset(String name) {
        this.name = name;
    }

    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(name);
    }
}
