package dev.dorlavio.client.video;

import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.DorlavioClient;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

/**
 * The idle throttle: a visible but unfocused window is capped to 1 fps and ducks the sound
 * categories, resuming the moment focus returns.
 *
 * Stands down when Dynamic FPS is loaded, so the two never fight over the background window.
 */
public final class DorlavioIdleThrottle {

    private static final int UNFOCUSED_FPS = 1;
    private static final float UNFOCUSED_GAIN = 0.25f;
    private static final float FULL_GAIN = 1.0f;

    private static boolean armed;
    /** Whether this mod currently holds the categories ducked. */
    private static boolean ducked;

    private DorlavioIdleThrottle() {}

    public static void init() {
        // Decided once, at init. When it stands down no tick is registered, so ducked stays false
        // and framerateLimit() always returns 0.
        armed = !FabricLoader.getInstance().isModLoaded("dynamic_fps");
        if (!armed) {
            DorlavioClient.LOGGER.info("Dorlavio video: idle throttle stands down — dynamic_fps owns the background window");
            return;
        }
        ClientTickEvents.END_CLIENT_TICK.register(DorlavioIdleThrottle::tick);
    }

    /** The throttle's frame cap, or 0 when it does not apply. */
    public static int framerateLimit() {
        if (!armed || InactivityFpsMode.bypassesThrottles()) {
            return 0;
        }
        // Returns 0 when focused or minimised, so the cap applies only to the background-but-shown
        // state.
        return unfocusedButVisible() ? UNFOCUSED_FPS : 0;
    }

    /** Visible but not focused — exactly the window state this throttle exists for. */
    private static boolean unfocusedButVisible() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return false;
        }
        Window window = mc.getWindow();
        // An iconified window is excluded even though it is unfocused, so a minimised game is
        // neither capped nor ducked.
        return window != null && !window.isFocused() && !window.isIconified();
    }

    private static void tick(Minecraft mc) {
        // Yields to the inactivity mode exactly as the frame cap does.
        boolean wanted = !InactivityFpsMode.bypassesThrottles() && unfocusedButVisible();
        // Acts only on transitions, so the volume calls run once per focus change rather than
        // every tick.
        if (wanted == ducked) {
            return;
        }
        // ducked flips only when the gain actually went out. With no sound manager yet, the same
        // transition is retried next tick.
        if (applyGain(mc, wanted ? UNFOCUSED_GAIN : FULL_GAIN)) {
            ducked = wanted;
        }
    }

    /** Applies the gain to every sound category, not just MASTER. */
    private static boolean applyGain(Minecraft mc, float gain) {
        SoundManager sounds = mc == null ? null : mc.getSoundManager();
        if (sounds == null) {
            return false;
        }
        for (SoundSource source : SoundSource.values()) {
            sounds.updateCategoryVolume(source, gain * mc.options.getSoundSourceVolume(source));
        }
        return true;
    }
}
