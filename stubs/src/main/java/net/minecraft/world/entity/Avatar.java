// Stand-in for the game's net.minecraft.world.entity.Avatar: not the real game; the humanoid base of players.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    protected Avatar(Level level) {
        super(level);
    }
}
