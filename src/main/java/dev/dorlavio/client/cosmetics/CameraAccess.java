package dev.dorlavio.client.cosmetics;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

/**
 * One reader for the camera. The accessor is looked up under either of two names, resolved
 * once, and a miss is remembered rather than rethrown into a frame loop.
 */
public final class CameraAccess {
    /**
     * Resolved once at class load; a null here means both names were missing, and every read then
     * returns null.
     */
    private static final MethodHandle GETTER = resolve();

    private CameraAccess() {
    }

    private static MethodHandle resolve() {
        final MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        final MethodType type = MethodType.methodType(Camera.class);
        try {
            // The newer accessor name is tried first; on a miss the lookup falls through to the
            // older name.
            return lookup.findVirtual(GameRenderer.class, "mainCamera", type);
        } catch (final ReflectiveOperationException primaryMissing) {
            // fall through to the older name
        }
        try {
            return lookup.findVirtual(GameRenderer.class, "getMainCamera", type);
        } catch (final ReflectiveOperationException fatal) {
            DorlavioClient.LOGGER.error("No camera accessor found — camera fades disabled");
            return null;
        }
    }

    /** @return the main camera, or null if it cannot be read. */
    public static Camera camera() {
        if (GETTER == null) return null;
        try {
            // Any failure from the invoke, including a missing game renderer, is reported as no
            // camera.
            return (Camera) GETTER.invoke((GameRenderer) Minecraft.getInstance().gameRenderer);
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /** @return the camera position, or null if there is no camera. */
    public static Vec3 position() {
        final Camera camera = camera();
        return camera == null ? null : camera.position();
    }
}
