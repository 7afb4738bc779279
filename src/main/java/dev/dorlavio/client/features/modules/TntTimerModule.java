package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.features.ModuleOption;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Primed-TNT fuse countdown above each block. Some servers count a fuse readout as an advantage,
 * so the "flagged" option picks what happens there.
 */
public final class TntTimerModule extends Module {

    public TntTimerModule() {
        super("tnttimer", "TNT Timer",
                "Fuse countdown above primed TNT. Some servers count a fuse readout as an advantage "
                        + "— pick what happens there.",
                Category.GAMEPLAY);
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(ModuleOption.choice("flagged", "On flagged servers", "off", "off", "keep"));
    }

    private static final int CALM = 0xFBFBFB; // above 1s — near-white
    private static final int NOW = 0xF45B5B;  // ≤1s — red

    /** Memoized labels, one per tenth of a second, so repeated renders don't rebuild them. */
    private static final Map<Integer, Component> LABELS = new HashMap<>();
    /** Above this tenth-count (60s+) the cache is bypassed to keep it bounded. */
    private static final int CACHE_MAX_TENTHS = 600;

    /** The fuse readout for a primed block, in tenths of a second ("3.2"). */
    public static Component label(float fuseTicks) {
        // Fuse ticks run at 20 per second, and negative fuses are clamped to 0.
        float seconds = Math.max(0f, fuseTicks / 20f);
        // Adding 0.5 before the cast rounds to the nearest tenth. For example, 63 ticks is 3.15s,
        // which becomes 32 tenths and shows "3.2".
        int tenths = (int) (seconds * 10f + 0.5f);
        // Values above 600 tenths are built fresh each time. This keeps the shared map to at most
        // 601 entries.
        if (tenths > CACHE_MAX_TENTHS) return make(tenths);
        return LABELS.computeIfAbsent(tenths, TntTimerModule::make);
    }

    private static Component make(int tenths) {
        String text = String.format(java.util.Locale.ROOT, "%d.%d", tenths / 10, tenths % 10);
        // 1.0s and below is drawn in red, and 1.1s and up in near-white.
        int color = tenths > 10 ? CALM : NOW;
        return Component.literal(text).withStyle(style -> style.withColor(color));
    }
}
