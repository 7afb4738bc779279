// Stand-in for the game's net.minecraft.gizmos.GizmoStyle: not the real game; stroke and fill colours.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle stroke(int color, float width) {
        return new GizmoStyle(color, width, 0);
    }

    public static GizmoStyle fill(int color) {
        return new GizmoStyle(0, 0f, color);
    }

    public static GizmoStyle strokeAndFill(int stroke, float width, int fill) {
        return new GizmoStyle(stroke, width, fill);
    }
}
