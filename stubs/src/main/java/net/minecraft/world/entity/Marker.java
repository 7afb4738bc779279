// Stand-in for the game's net.minecraft.world.entity.Marker: not the real game; a plain entity with no looks,
// used for entities the server spawns.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Marker extends Entity {
    public Marker(Level level) {
        super(level);
    }
}
