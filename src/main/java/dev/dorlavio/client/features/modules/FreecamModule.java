package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.cosmetics.CameraAccess;
import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.features.ModuleOption;

import java.util.List;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Freecam — fly the camera through the world freely while the player body stays put.
 * <ul>
 *   <li>Toggled by {@link #onKey} only when this module is enabled.</li>
 *   <li>Camera velocity is eased toward the WASD target with a frame-rate independent exponential blend.</li>
 *   <li>The camera state is what the renderer reads per frame, not the player entity.</li>
 *   <li>Dimension change, damage, health loss, death or disconnect exits and restores the view.</li>
 * </ul>
 * Meant for singleplayer and private servers — most public servers prohibit this.
 */
public final class FreecamModule extends Module {
    // ---- state ----------------------------------------------------------
    private static boolean active;

    // Camera position, velocity and rotation.
    private static double camX, camY, camZ, velX, velY, velZ;
    /**
     * The 8 b/s default matches the slider default. Scrolling can later move it anywhere in 1..60.
     */
    private static float camYaw, camPitch, flySpeed = 8f;
    private static long lastFrameNanos;

    // 0 means unlimited, otherwise it is a hard radius around the player eye.
    private static float range;
    // Developer harness override, see devPark().
    private static boolean parked;

    /**
     * Saved on entry and cleared by exit(). It is null while freecam is inactive or parked.
     */
    private static CameraType cameraTypeBefore;
    private static ResourceKey<Level> dimensionAtEntry;
    private static int lastHurtTime;
    private static float lastHealth;

    public FreecamModule() {
        super("freecam", "Freecam",
                "Fly the camera freely through your world; your body stays put. Meant for "
                        + "singleplayer and private servers — most public servers prohibit this.", Category.GAMEPLAY);
    }

    /** Safety net: exit freecam the moment the connection drops. */
    public static void hook() {
        // exit() on an inactive freecam only clears the saved camera mode, so this is harmless
        // when freecam is not in use.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> exit(client));
    }

    @Override public List<ModuleOption> options() {
        return List.of(ModuleOption.slider("speed", "Fly speed", 8f, 2f, 40f, 1f, " b/s"),
                // `unlimited` leaves the camera free, while a finite range clamps it to a sphere around the player.
                ModuleOption.choice("range", "Range", "unlimited", "16", "32", "unlimited"));
    }

    // ---- hotkey toggle --------------------------------------------------

    /** Toggles freecam. Entering only works while the module is enabled and a world is loaded. */
    public void onKey(Minecraft mc) {
        // Pressing the key while active always exits, even if the module has since been disabled.
        if (active) { exit(mc); return; }
        if (!enabled() || mc.level == null || mc.player == null) return;
        LocalPlayer p = mc.player;
        Camera camera = CameraAccess.camera();
        // Starting from the current camera pose keeps the view from jumping on entry.
        if (camera != null && camera.isInitialized()) {
            Vec3 currentCameraPosition = camera.position();
            camX = currentCameraPosition.x;
            camY = currentCameraPosition.y;
            camZ = currentCameraPosition.z;
            camYaw = camera.yRot();
            camPitch = camera.xRot();
        } else {
            // No usable camera yet: start at the player's eye.
            Vec3 eye = p.getEyePosition();
            camX = eye.x;
            camY = eye.y;
            camZ = eye.z;
            camYaw = p.getYRot();
            camPitch = p.getXRot();
        }
        velX = 0;
        velY = 0;
        velZ = 0;
        // 0 makes the first advance() use a fixed 16 ms step instead of the time since an earlier
        // session.
        lastFrameNanos = 0L;
        range = rangeBlocks();
        // Speed is read from the option only on entry. After that, scrolling changes it.
        flySpeed = floatOption("speed");

        cameraTypeBefore = mc.options.getCameraType();
        // Third person while flying, so the player's body stays visible.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // Remembered so a dimension change exits freecam.
        dimensionAtEntry = mc.level.dimension();

        // These are the baselines that tick() compares against to detect damage.
        lastHurtTime = p.hurtTime;
        lastHealth = p.getHealth();
        // Set last, after all camera state is filled in.
        active = true;
    }

    // ---- developer harness ----------------------------------------------
    /** Park the camera at a fixed pose: starts stationary, saves no camera mode, unlimited range,
     *  and tick()/advance() leave it alone until {@link #devRelease}. */
    public static void devPark(double x, double y, double z, float yaw, float pitch) {
        // Leaves cameraTypeBefore untouched, so a later exit() does not change the camera mode.
        camX = x; camY = y; camZ = z; camYaw = yaw; camPitch = pitch;
        velX = velY = velZ = 0;
        lastFrameNanos = 0L;
        range = 0f;
        parked = true;
        active = true;
    }

    public static void devRelease() {
        parked = false;
        active = false;
        velX = velY = velZ = 0;
        lastFrameNanos = 0L;
    }

    // ---- exit / safety --------------------------------------------------

    /** Restore the saved camera mode and clear transient state. */
    public static void exit(Minecraft mc) {
        if (!active) {
            cameraTypeBefore = null;
            return;
        }
        active = false;
        velX = velY = velZ = 0;
        lastFrameNanos = 0L;
        if (mc != null && mc.options != null && cameraTypeBefore != null) {
            mc.options.setCameraType(cameraTypeBefore);
        }
        cameraTypeBefore = null;
        dimensionAtEntry = null;
    }

    // ---- per-tick update ------------------------------------------------

    @Override public void tick(Minecraft mc) {
        if (parked) return; // developer harness pin — no exit, no range update (see devPark)
        // Pick up range changes every tick.
        range = rangeBlocks();
        if (!active) return;
        LocalPlayer player = mc.player;
        if (!enabled() || player == null || mc.level == null) { exit(mc); return; }
        if (!player.isAlive() || player.isDeadOrDying()) { exit(mc); return; }
        if (!Objects.equals(dimensionAtEntry, mc.level.dimension())) { exit(mc); return; }
        // Exit on a new hurt animation or any health loss.
        if (player.hurtTime > lastHurtTime || player.getHealth() < lastHealth) { exit(mc); return; }
        // The baselines follow the player every tick, so damage after healing is still caught.
        lastHurtTime = player.hurtTime;
        lastHealth = player.getHealth();
        // Keep the view out of first person while freecam is active.
        if (mc.options.getCameraType().isFirstPerson()) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
    }

    @Override public void onToggled(boolean on, Minecraft mc) {
        if (!on) exit(mc);
    }

    /** Configured range in blocks. `range = 0` means no clamp at all. */
    private float rangeBlocks() {
        return switch (option("range")) {
            case "16" -> 16f;
            case "32" -> 32f;
            default -> 0f; // unlimited
        };
    }

    public static boolean active() { return active; }

    // ---- camera movement ------------------------------------------------

    /**
     * Moves the camera one frame. Velocity approaches the WASD target via an exponential blend
     * (`1 - e^(-dt*k)`), giving the same easing regardless of frame rate.
     */
    public static void advance() {
        if (parked) return; // pose was pinned by devPark — do not integrate movement over it
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a long hitch cannot throw the camera far in one frame.
        float dt = lastFrameNanos == 0L ? 0.016f : Math.min(0.1f, (now - lastFrameNanos) / 1_000_000_000f);
        lastFrameNanos = now;
        Minecraft mc = Minecraft.getInstance();
        // WASD reads only while the mouse is grabbed — without this a key still held when a
        // menu opens would keep flying the camera behind it.
        boolean grabbed = mc.mouseHandler.isMouseGrabbed();

        double tdx = 0, tdy = 0, tdz = 0;
        // Harness override: with the dorlavio.e2e system property set, keys are read even without a grabbed mouse.
        if (grabbed || Boolean.getBoolean("dorlavio.e2e")) {
            Options keys = mc.options;
            float fwd = (keys.keyUp.isDown() ? 1f : 0f) - (keys.keyDown.isDown() ? 1f : 0f);
            float side = (keys.keyLeft.isDown() ? 1f : 0f) - (keys.keyRight.isDown() ? 1f : 0f);
            float vert = (keys.keyJump.isDown() ? 1f : 0f) - (keys.keyShift.isDown() ? 1f : 0f);

            double yaw = Math.toRadians(camYaw), pitch = Math.toRadians(camPitch);
            double sy = Math.sin(yaw), cy = Math.cos(yaw), cp = Math.cos(pitch);

            // Minecraft yaw 0 faces +Z, pitch is positive looking down. W follows the aim, while
            // Space and Shift always move along world up/down.
            tdx = fwd * (-sy) * cp + side * cy;
            tdy = fwd * (-Math.sin(pitch)) + vert;
            tdz = fwd * cy * cp + side * sy;

            // Diagonals do not become \sqrt2 faster than travelling along one axis.
            double horiz = Math.sqrt(tdx * tdx + tdy * tdy + tdz * tdz);
            if (horiz > 1.0) {
                tdx /= horiz;
                tdy /= horiz;
                tdz /= horiz;
            }

            // Approach the target velocity instead of setting position directly, so a release
            // decelerates smoothly.
        }
        // At 60 fps, dt 0.016 gives a blend of about 0.175, closing about 17.5% of the gap per
        // frame. With no input the target is zero, so the camera coasts to a stop.
        float blend = 1f - (float) Math.exp(-dt * 12.0);
        velX += (tdx * flySpeed - velX) * blend;
        velY += (tdy * flySpeed - velY) * blend;
        velZ += (tdz * flySpeed - velZ) * blend;
        camX += velX * dt;
        camY += velY * dt;
        camZ += velZ * dt;
        // Limit by distance alone and slide tangentially along the sphere.
        clampToRange(mc);
    }

    /** Keep the camera on or inside the configured sphere around the player. Called after `advance()`
     *  moves it; no-op when `range` is 0 (unlimited) or there is no player. Only ever pulls the camera
     *  back toward the centre, never pushes it out. */
    private static void clampToRange(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (range <= 0f || p == null) return;
        Vec3 eye = p.getEyePosition();
        double dx = camX - eye.x, dy = camY - eye.y, dz = camZ - eye.z;
        double distSq = dx * dx + dy * dy + dz * dz;
        // Skips the cases that are inside the sphere or too close to the eye to normalise.
        if (distSq <= range * range || distSq <= 1e-6) return;
        double dist = Math.sqrt(distSq);
        double nx = dx / dist, ny = dy / dist, nz = dz / dist;
        // Projects the camera onto the sphere surface along the line from the eye.
        camX = eye.x + nx * range;
        camY = eye.y + ny * range;
        camZ = eye.z + nz * range;
        // Drop outward velocity along the surface normal and keep only the tangential component.
        double outward = velX * nx + velY * ny + velZ * nz;
        if (outward > 0) {
            velX -= outward * nx;
            velY -= outward * ny;
            velZ -= outward * nz;
        }
    }

    // ---- accessors ------------------------------------------------------

    public static double x() { return camX; }
    public static double y() { return camY; }
    public static double z() { return camZ; }
    public static float yaw() { return camYaw; }
    public static float pitch() { return camPitch; }

    // ---- mouse input ----------------------------------------------------

    /**
     * If Freecam is active, consume the accumulated mouse deltas, rotate the camera yaw/pitch, and
     * return true; otherwise return false.
     */
    public static boolean turnCamera(double accumulatedDX, double accumulatedDY) {
        if (!active) return false;
        Options opts = Minecraft.getInstance().options;
        //   sensitivity = option * 0.6 + 0.2  in [0.2, 0.8]
        //   coef        = sensitivity^3 * 8.0 in [0.064, 4.096]
        //   delta       = mouseDelta * coef * invert
        double sensitivity = opts.sensitivity().get() * 0.6 + 0.2;
        // For example, option 0.5 gives sensitivity 0.5 and coef 1.0, so one unit of mouse
        // movement turns the camera 0.15°.
        double coef = sensitivity * sensitivity * sensitivity * 8.0;
        double dx = accumulatedDX * coef;
        double dy = accumulatedDY * coef;
        if (opts.invertMouseX().get()) dx = -dx;
        if (opts.invertMouseY().get()) dy = -dy;
        // 0.15 degrees per scaled unit of mouse movement.
        camYaw = (float) ((camYaw + dx * 0.15) % 360.0);
        // Pitch is held between straight up (-90) and straight down (90).
        camPitch = Math.clamp(camPitch + (float) (dy * 0.15), -90f, 90f);
        return true;
    }

    /**
     * Scroll wheel adjusts the fly speed while Freecam is active. A multiplicative step keeps
     * the steps even on a log scale across the 1..60 b/s range. Returns true when the scroll
     * was consumed.
     */
    public static boolean consumeScroll(double scrollY) {
        if (!active) return false;
        // Each notch multiplies the speed by 1.18, so 8 goes to 9.44. A negative scroll divides by
        // 1.18.
        flySpeed = (float) Math.clamp(flySpeed * Math.pow(1.18, scrollY), 1.0, 60.0);
        return true;
    }
}
