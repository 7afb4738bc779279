// Stand-in for the game's net.minecraft.client.renderer.texture.OverlayTexture: not the real game.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed overlay coordinates (u 0, v 10): no hurt tint, no white flash. */
    public static final int NO_OVERLAY = 10 << 16;
}
