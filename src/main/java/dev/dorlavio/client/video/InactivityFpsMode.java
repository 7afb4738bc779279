package dev.dorlavio.client.video;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.features.FeaturesConfig;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;

/**
 * The "Background FPS" panel row: the vanilla inactivity FPS limit plus the
 * Dynamic FPS steering of {@link DynamicFpsCompat}. {@link #OFF} bypasses
 * our own {@code DorlavioIdleThrottle} (which reads {@link #bypassesThrottles()})
 * and steers Dynamic FPS disabled.
 */
public enum InactivityFpsMode {
    /** No Dorlavio or Dynamic FPS throttling when backgrounded. */
    OFF("off"),
    /** Vanilla's "minimized" inactivity limit. */
    MINIMIZED("minimized"),
    /** Vanilla's "AFK" inactivity limit. */
    AFK("afk");

    public final String key;

    private static final String MODULE = "video";
    private static final String OPTION = "inactivityFps";

    /**
     * Null until the first tick settles it. current() reads the config directly until then.
     */
    private static volatile InactivityFpsMode mode;
    private static volatile boolean bypass;

    InactivityFpsMode(String key) { this.key = key; }

    /** Our throttles consult this each frame. */
    public static boolean bypassesThrottles() {
        return bypass;
    }

    /** Initializes the idle throttle and settles the mode on the first client tick. */
    public static void init() {
        DorlavioIdleThrottle.init();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The listener stays registered, but after the first settle it returns at once.
            if (mode != null) return;
            // First tick: settle the mode from the config or the current
            // vanilla / Dynamic FPS state.
            var stored = load(client);
            mode = stored;
            bypass = stored == OFF;
            // Only OFF is pushed to Dynamic FPS at startup. The background modes leave the mod's
            // switch as it is.
            if (stored == OFF) DynamicFpsCompat.setEnabled(false);
        });
    }

    public static InactivityFpsMode current() {
        InactivityFpsMode m = mode;
        // Before the first tick this re-reads the stored value on every call without caching it.
        return m != null ? m : load(Minecraft.getInstance());
    }

    /** Apply a row choice everywhere it lives: our cache, the vanilla option,
     * the config, and Dynamic FPS's own switch. */
    public static void apply(InactivityFpsMode next) {
        mode = next;
        bypass = next == OFF;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.options != null) {
            // OFF has no vanilla counterpart, so it writes MINIMIZED.
            mc.options.inactivityFpsLimit().set(next == AFK ? InactivityFpsLimit.AFK : InactivityFpsLimit.MINIMIZED);
        }
        if (FeaturesConfig.get() != null) {
            FeaturesConfig.get().setOption(MODULE, OPTION, next.key);
        }
        // Dynamic FPS stays on for the background modes, off for OFF.
        DynamicFpsCompat.setEnabled(next != OFF);
        DorlavioClient.LOGGER.info("Dorlavio video: background FPS limit = {}", next.key);
    }

    private static InactivityFpsMode load(Minecraft mc) {
        String raw = FeaturesConfig.get() == null ? "" : FeaturesConfig.get().optionRaw(MODULE, OPTION, "");
        for (InactivityFpsMode m : values()) {
            if (m.key.equals(raw)) return m;
        }
        // Nothing stored: OFF when Dynamic FPS is installed but disabled,
        // otherwise follow the vanilla option.
        if (DynamicFpsCompat.present() && !DynamicFpsCompat.enabled()) return OFF;
        return mc != null && mc.options != null && mc.options.inactivityFpsLimit().get() == InactivityFpsLimit.AFK
                ? AFK : MINIMIZED;
    }
}
