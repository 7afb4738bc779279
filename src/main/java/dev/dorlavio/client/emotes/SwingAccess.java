package dev.dorlavio.client.emotes;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.entity.LivingEntity;

/**
 * A by-name read of whether a {@link LivingEntity} is swinging its arm, through the
 * {@code swinging} field or, failing that, an {@code isSwinging()} method. Returns
 * {@code false} when neither is available or the read fails.
 */
public final class SwingAccess {

    /** The swing accessor, resolved once; {@code null} if none was found. */
    private static final MethodHandle SWINGING;

    static {
        // A public lookup finds only public members; a non-public field or method falls through to
        // the next attempt or to null.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        MethodHandle h = null;
        try {
            h = lookup.findGetter(LivingEntity.class, "swinging", boolean.class);
        } catch (ReflectiveOperationException noField) {
            try {
                h = lookup.findVirtual(
                    LivingEntity.class, "isSwinging", MethodType.methodType(boolean.class));
            } catch (ReflectiveOperationException e) {
                DorlavioClient.LOGGER.error(
                    "Dorlavio: no swing accessor on this drop — emotes ignore arm swings", e);
            }
        }
        // Resolved once per class load; a failed lookup leaves every later call returning false.
        SWINGING = h;
    }

    private SwingAccess() { }

    /** Is {@code entity}'s swing animation running? {@code false} also means "cannot tell". */
    public static boolean isSwinging(LivingEntity entity) {
        if (entity == null || SWINGING == null) return false;
        try {
            return (boolean) SWINGING.invoke(entity);
        } catch (Throwable t) {
            return false;
        }
    }
}
