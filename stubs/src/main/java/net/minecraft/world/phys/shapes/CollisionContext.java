// Stand-in for the game's net.minecraft.world.phys.shapes.CollisionContext: not the real game; carries the entity, if any.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    Entity entity();

    static CollisionContext empty() {
        return () -> null;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }
}
