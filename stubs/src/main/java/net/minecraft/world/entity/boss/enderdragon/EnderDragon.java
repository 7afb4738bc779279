// Stand-in for the game's net.minecraft.world.entity.boss.enderdragon.EnderDragon: not the real game; an entity type the mod checks for.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EnderDragon extends LivingEntity {
    public EnderDragon(Level level) {
        super(level);
    }
}
