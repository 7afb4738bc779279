// Stand-in for the game's net.minecraft.gizmos.GizmoProperties: not the real game; options of one drawn gizmo.
package net.minecraft.gizmos;

public interface GizmoProperties {
    GizmoProperties setAlwaysOnTop();
}
