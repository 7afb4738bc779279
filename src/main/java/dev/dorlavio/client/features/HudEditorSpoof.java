package dev.dorlavio.client.features;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Temporarily clears {@code Minecraft.screen} while the HUD editor pass renders, so HUD
 * elements draw as if no screen were open, then restores it afterwards.
 */
public final class HudEditorSpoof {
    private HudEditorSpoof() {}

    private static boolean active;
    private static Screen stashed;

    public static boolean active() {
        return active;
    }

    /** Opens the spoof for the duration of one HUD element's render callback. */
    public static void begin(Minecraft mc) {
        // Only one spoof can be open at a time; a nested begin is ignored so the first stashed
        // screen is never overwritten.
        if (!DorlavioHud.editorPass || active) return;
        // Set before the handle check so end() still clears the flag when the spoof could not swap
        // anything.
        active = true;
        // Without resolved handles the spoof is a no-op, so rendering never throws.
        if (SCREEN_SET == null) return;
        try {
            stashed = (Screen) SCREEN_GET.invoke(mc);
            SCREEN_SET.invoke(mc, (Screen) null);
        } catch (Throwable t) {
            // Clearing the stash means end() will not write back a screen the getter may never
            // have returned.
            stashed = null; // don't strand a stashed screen if the swap half-failed
            DorlavioClient.LOGGER.warn("Dorlavio: HUD-editor screen spoof failed", t);
        }
    }

    /** Closes the spoof after the render callback, restoring the stashed screen. */
    public static void end(Minecraft mc) {
        if (!active) return;
        active = false;
        // The stash is taken and cleared before restoring, so a failed restore cannot leave a
        // stale screen for the next pass.
        Screen restore = stashed;
        stashed = null;
        // A null restore means no screen was open at begin(), so there is nothing to put back.
        if (SCREEN_SET == null || restore == null) return;
        try {
            // Only restore if nothing set a new screen in the meantime.
            if ((Screen) SCREEN_GET.invoke(mc) == null) SCREEN_SET.invoke(mc, restore);
        } catch (Throwable t) {
            DorlavioClient.LOGGER.warn("Dorlavio: HUD-editor screen restore failed", t);
        }
    }

    private static final MethodHandle SCREEN_GET;
    private static final MethodHandle SCREEN_SET;

    static {
        MethodHandle get = null, set = null;
        try {
            // A failed lookup leaves both handles null, which disables the spoof.
            MethodHandles.Lookup look = MethodHandles.publicLookup();
            get = look.findGetter(Minecraft.class, "screen", Screen.class);
            set = look.findSetter(Minecraft.class, "screen", Screen.class);
        } catch (ReflectiveOperationException ignored) {
            get = null;
            set = null;
        }
        // The spoof needs both halves; a getter without a setter would stash a screen it could
        // never restore.
        if (get == null || set == null) {
            get = null;
            set = null;
        }
        SCREEN_GET = get;
        SCREEN_SET = set;
    }
}
