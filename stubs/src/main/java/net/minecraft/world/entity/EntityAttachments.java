// Stand-in for the game's net.minecraft.world.entity.EntityAttachments: not the real game; no attachment points.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return null;
    }
}
