// Stand-in for the game's net.minecraft.core.registries.Registries: not the real game; plain members the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

public final class Registries {
    public static final ResourceKey<Registry<WorldPreset>> WORLD_PRESET =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/world_preset"));

    private Registries() {}
}
