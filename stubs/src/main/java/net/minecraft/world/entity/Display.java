// Stand-in for the game's net.minecraft.world.entity.Display: not the real game; an entity type the mod checks for.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    protected Display(Level level) {
        super(level);
    }
}
