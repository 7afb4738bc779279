// Stand-in for the game's net.minecraft.client.model.geom.PartPose: not the real thing; plain members the mod calls.
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot,
        float xScale, float yScale, float zScale) {
    public static final PartPose ZERO = offset(0.0F, 0.0F, 0.0F);

    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
    }
}
