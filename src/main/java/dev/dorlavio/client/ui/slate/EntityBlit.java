package dev.dorlavio.client.ui.slate;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The live-entity GUI blit. {@code GuiGraphicsExtractor.entity} is declared either with
 * {@code Vector3fc}/{@code Quaternionfc} or with {@code Vector3f}/{@code Quaternionf}
 * parameters depending on the game version, so it is resolved reflectively once and
 * invoked through a {@link MethodHandle}.
 */
public final class EntityBlit {

    /**
     * {@code GuiGraphicsExtractor.entity(state, scale, offset, rot1, rot2, x0, y0, x1, y1)} for
     * whichever parameter types this version declares, or {@code null} if neither resolves
     * (the preview then renders nothing).
     */
    private static final MethodHandle ENTITY = resolve();

    private EntityBlit() {}

    private static MethodHandle resolve() {
        // A public lookup only finds public members, which is enough for this public API method.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        try {
            // The interface-typed overload is tried first. If it fails, the concrete JOML types
            // are tried.
            return lookup.findVirtual(GuiGraphicsExtractor.class, "entity", MethodType.methodType(
                    void.class, EntityRenderState.class, float.class, Vector3fc.class,
                    Quaternionfc.class, Quaternionfc.class, int.class, int.class, int.class, int.class));
        } catch (ReflectiveOperationException first) {
            try {
                return lookup.findVirtual(GuiGraphicsExtractor.class, "entity", MethodType.methodType(
                        void.class, EntityRenderState.class, float.class, Vector3f.class,
                        Quaternionf.class, Quaternionf.class, int.class, int.class, int.class, int.class));
            } catch (ReflectiveOperationException fatal) {
                // Neither signature: leave the preview blank rather than crash the whole menu.
                DorlavioClient.LOGGER.error("No GUI entity renderer found — avatar preview disabled");
                // A null here is checked on every call, so failing once costs nothing later.
                return null;
            }
        }
    }

    /** The partial tick a live preview animates on, or {@code 1.0f} if no delta tracker is available. */
    public static float partialTick() {
        DeltaTracker tracker = Minecraft.getInstance().getDeltaTracker();
        // A missing tracker falls back to a full tick, so the figure renders at its end-of-tick
        // pose.
        return tracker == null ? 1.0f : tracker.getGameTimeDeltaPartialTick(false);
    }

    /**
     * Draw {@code state} as a live {@code scale}-sized figure with the given offset and
     * rotations into the {@code x0,y0,x1,y1} region. Any failure is logged and swallowed
     * so a mismatched signature only disables the preview.
     */
    public static void entity(GuiGraphicsExtractor gfx, EntityRenderState state, float scale, Vector3f offset, Quaternionf rotation1, Quaternionf rotation2,
                       int x0, int y0, int x1, int y1) {
        // The null check is needed because resolve() returns null when neither signature exists.
        if (ENTITY == null) return; // unresolved at class-init — render nothing rather than crash.
        try {
            // invoke, unlike invokeExact, adapts the Vector3f and Quaternionf arguments to
            // whichever parameter types were resolved.
            ENTITY.invoke(gfx, state, scale, offset, rotation1, rotation2, x0, y0, x1, y1);
        } catch (Throwable t) {
            // Catching Throwable also covers errors thrown inside the renderer, so a single bad
            // frame doesn't bring down the menu.
            DorlavioClient.LOGGER.error("avatar preview failed", t);
        }
    }
}
