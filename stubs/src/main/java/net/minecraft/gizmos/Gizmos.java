// Stand-in for the game's net.minecraft.gizmos.Gizmos: not the real game. The world is not drawn, so gizmos
// are accepted and dropped.
package net.minecraft.gizmos;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private static final GizmoProperties DROPPED = new GizmoProperties() {
        @Override
        public GizmoProperties setAlwaysOnTop() {
            return this;
        }
    };

    private Gizmos() {}

    public static GizmoProperties line(Vec3 from, Vec3 to, int color, float width) {
        return DROPPED;
    }

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        return DROPPED;
    }
}
