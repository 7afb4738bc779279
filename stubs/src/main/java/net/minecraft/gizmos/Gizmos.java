// Stand-in for the game's net.minecraft.gizmos.Gizmos: not the real game. The world is not drawn: the
// gizmos of the current frame are only kept (GameRenderer starts a new frame's collection).
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private static final List<Object> FRAME = new ArrayList<>();

    public record Line(Vec3 from, Vec3 to, int color, float width) { }

    public record Cuboid(AABB box, GizmoStyle style) { }

    private static final GizmoProperties PROPERTIES = new GizmoProperties() {
        @Override
        public GizmoProperties setAlwaysOnTop() {
            return this;
        }
    };

    private Gizmos() {}

    public static void newFrame() {
        FRAME.clear();
    }

    /** The gizmos emitted since the frame's collection began. */
    public static List<Object> collected() {
        return List.copyOf(FRAME);
    }

    public static GizmoProperties line(Vec3 from, Vec3 to, int color, float width) {
        FRAME.add(new Line(from, to, color, width));
        return PROPERTIES;
    }

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        FRAME.add(new Cuboid(box, style));
        return PROPERTIES;
    }
}
