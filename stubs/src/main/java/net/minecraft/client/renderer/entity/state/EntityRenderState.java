// Stand-in for the game's net.minecraft.client.renderer.entity.state.EntityRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public boolean isInvisible;
    public int outlineColor;
    public Component nameTag;
    public Vec3 nameTagAttachment;

    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }

    public static class LeashState {
    }
}
