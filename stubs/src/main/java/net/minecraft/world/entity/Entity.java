// Stand-in for the game's net.minecraft.world.entity.Entity: not the real game; plain stored state the mod
// reads and writes (position, rotation, motion, flags), no physics.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public int tickCount;
    public double xOld;
    public double yOld;
    public double zOld;
    public double fallDistance;

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final Level level;
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private Entity vehicle;
    private final EntityAttachments attachments = new EntityAttachments();

    protected Entity(Level level) {
        this.level = level;
    }

    /** Ages the entity by one tick; no movement or physics. */
    public void tick() {
        tickCount++;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves to the position and sets the rotation, with the old position following along. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void setOldPosAndRot() {
        xOld = x;
        yOld = y;
        zOld = z;
    }

    public float getEyeHeight() {
        // Fixed at 1.62 for every entity; the game takes the eye height from the entity's type and
        // pose.
        return 1.62f;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public AABB getBoundingBox() {
        // Always a 0.6 by 1.8 box around the position; the game sizes the box from the entity's
        // dimensions.
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        // The partial tick is ignored; the game blends the previous and current yaw.
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    /** The horizontal direction the yaw points at. */
    public Direction getDirection() {
        int quarter = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public boolean onGround() {
        // Fixed false here, as are the crouching, swimming and water checks below; the game works
        // these out from the entity's state.
        return false;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void setRemainingFireTicks(int remainingFireTicks) {
        this.remainingFireTicks = remainingFireTicks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public boolean isCrouching() {
        return false;
    }

    public boolean isSwimming() {
        return false;
    }

    public boolean isVisuallySwimming() {
        return false;
    }

    public boolean isInWater() {
        return false;
    }

    public boolean isUnderWater() {
        return false;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean startRiding(Entity vehicle) {
        // Always succeeds and only records the vehicle; the game checks whether riding is allowed
        // and adds this entity to the vehicle's passengers.
        this.vehicle = vehicle;
        return true;
    }

    public boolean isRemoved() {
        return false;
    }

    public boolean isAlive() {
        return true;
    }

    public boolean isSpectator() {
        return false;
    }

    public int getAirSupply() {
        // Fixed at 300; the game stores and changes the air supply.
        return 300;
    }

    public EntityAttachments getAttachments() {
        return attachments;
    }
}
