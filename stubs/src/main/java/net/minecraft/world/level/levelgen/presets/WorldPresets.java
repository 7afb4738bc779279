// Stand-in for the game's net.minecraft.world.level.levelgen.presets.WorldPresets: not the real game; plain members the mod calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldPresets {
    public static final ResourceKey<WorldPreset> NORMAL =
            ResourceKey.create(Registries.WORLD_PRESET, Identifier.withDefaultNamespace("normal"));
    public static final ResourceKey<WorldPreset> FLAT =
            ResourceKey.create(Registries.WORLD_PRESET, Identifier.withDefaultNamespace("flat"));

    private WorldPresets() {}
}
