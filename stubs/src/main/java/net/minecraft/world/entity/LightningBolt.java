// Stand-in for the game's net.minecraft.world.entity.LightningBolt: not the real game; an entity type the mod checks for.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public LightningBolt(Level level) {
        super(level);
    }
}
