// Stand-in for the game's net.minecraft.world.item.component.AttackRange: not the real game; plain members the mod calls.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public record AttackRange(float minRange, float maxRange) {
    /** True when {@code target} lies between the two ranges from the entity's eyes. */
    public boolean isInRange(LivingEntity entity, Vec3 target) {
        Vec3 eye = entity.getEyePosition();
        double d = Math.sqrt(eye.distanceToSqr(target.x, target.y, target.z));
        return d >= minRange && d <= maxRange;
    }
}
