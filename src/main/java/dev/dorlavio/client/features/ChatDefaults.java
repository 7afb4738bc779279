package dev.dorlavio.client.features;

import dev.dorlavio.client.DorlavioClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

/** Seeds relaxed chat defaults once per config: if a field is still vanilla,
 *  write Dorlavio's pick and save options, then mark handled so manual resets
 *  to vanilla aren't second-guessed. */
public final class ChatDefaults {
    private ChatDefaults() {}

    private static final String FLAG = "chatDefaultsApplied";
    private static final double EPS = 1.0E-3;

    public static void apply(Minecraft mc) {
        FeaturesConfig config = FeaturesConfig.get();
        if (config.flag(FLAG)) return;
        // The flag is set before anything is seeded, so a user's later reset back to vanilla is
        // never overwritten.
        config.setFlag(FLAG); // one-shot even when nothing changed

        Options o = mc.options;
        boolean changed = false;
        // Non-short-circuit OR, so every option is seeded even after an earlier one already
        // changed.
        changed |= seed(o.chatScale(), 1.0, 0.7);
        changed |= seed(o.chatHeightUnfocused(), 0.4375, 0.125);
        changed |= seed(o.textBackgroundOpacity(), 0.5, 0.35);
        if (changed) {
            o.save();
            DorlavioClient.LOGGER.info("Dorlavio: relaxed chat defaults applied (one-time)");
        }
    }

    private static boolean seed(OptionInstance<Double> option, double vanillaDefault, double target) {
        // Only values still within 0.001 of vanilla get replaced; a value the user changed is left
        // as it is.
        if (Math.abs(option.get() - vanillaDefault) > EPS) return false;
        option.set(target);
        return true;
    }
}
