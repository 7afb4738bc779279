// Stand-in for the game's net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives: not the real thing; named by the mod only.
package net.minecraft.client.renderer.gizmos;

public class DrawableGizmoPrimitives {
    public static class Group {
    }
}
