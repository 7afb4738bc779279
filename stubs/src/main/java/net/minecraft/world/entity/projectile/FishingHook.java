// Stand-in for the game's net.minecraft.world.entity.projectile.FishingHook: not the real game; an entity type the mod checks for.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class FishingHook extends Entity {
    public FishingHook(Level level) {
        super(level);
    }
}
