// Stand-in for the game's net.minecraft.client.Camera: not the real game; it keeps the pose it was
// last placed at (at the camera entity's eyes) and a fixed field of view.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private boolean initialized;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera at the camera entity's eyes, facing where it faces. */
    public void alignWithEntity(float partialTicks) {
        // partialTicks is ignored, so there is no interpolation between ticks, unlike the game's
        // camera.
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = minecraft == null ? null : minecraft.getCameraEntity();
        if (entity == null) {
            return;
        }
        initialized = true;
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    /** The field of view option, in degrees. */
    public float calculateFov(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? 70.0F : minecraft.options.fov().get().floatValue();
    }

    protected void setPosition(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public boolean isPanoramicMode() {
        return false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }
}
