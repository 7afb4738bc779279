/*
 * Raises the client gamma to a chosen strength while enabled, and puts the player's own value back
 * when disabled. The first time tick runs while enabled, it remembers the starting gamma in
 * previousGamma, capped at 1.0. After that it holds gamma at level(). Disabling restores the
 * remembered value and clears it, and onToggled does this at once. beginOptionsSave and
 * endOptionsSave must be called as a pair around writing options: the first swaps a boosted gamma
 * for the remembered one so the boost is not saved, and the second puts the boost back from
 * saveStash.
 */
package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.mixin.OptionInstanceAccessor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

public final class FullbrightModule extends dev.dorlavio.client.features.Module {

    private static volatile FullbrightModule instance;

    private Double previousGamma;

    private Double saveStash;

    public FullbrightModule() {
        super("fullbright", "Fullbright", "See in the dark.", dev.dorlavio.client.features.Module.Category.GAMEPLAY);
        instance = this;
    }

    public static void beginOptionsSave(Options options) {
        FullbrightModule self = instance;
        if (self == null) return;
        OptionInstance<Double> gamma = options.gamma();
        double current = gamma.get();
        // Only a value above 1.0 is treated as a boost. For example, with level 8 and a remembered
        // 0.5, the file gets 0.5 and gamma returns to 8 afterwards.
        if (current <= 1.0) return;
        self.saveStash = current;
        accessor(gamma).dorlavio$setValue(
                (self.previousGamma != null) ? self.previousGamma : 1.0);
    }

    public static void endOptionsSave(Options options) {
        FullbrightModule self = instance;
        if (self == null || self.saveStash == null) return;
        accessor(options.gamma()).dorlavio$setValue(self.saveStash);
        self.saveStash = null;
    }

    private static dev.dorlavio.client.mixin.OptionInstanceAccessor<Double> accessor(OptionInstance<Double> gamma) {
        return (dev.dorlavio.client.mixin.OptionInstanceAccessor<Double>) gamma;
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.slider("level", "Strength", 8f, 2f, 16f, 1f, "×"));
    }

    private double level() {
        // The fixed names give 3, 8 or 16; any other stored value falls back to the slider's
        // float.
        return switch (option("level")) {
            case "soft" -> 3.0;
            case "bright" -> 8.0;
            case "max" -> 16.0;
            default -> floatOption("level");
        };
    }

    @Override
    public void tick(Minecraft mc) {
        Options options = mc.options;
        OptionInstance<Double> gamma = options.gamma();
        var accessor = (dev.dorlavio.client.mixin.OptionInstanceAccessor<Double>) gamma;

        if (enabled()) {
            if (previousGamma == null) {
                double current = gamma.get();
                // Capping at 1.0 keeps a boost left over from earlier from being restored as the
                // user's own value.
                previousGamma = current > 1.0 ? 1.0 : current;
            }
            if (gamma.get() != level()) accessor.dorlavio$setValue(level());
        } else if (previousGamma != null) {
            accessor.dorlavio$setValue(previousGamma);
            previousGamma = null;
        }
    }

    @Override
    public void onToggled(boolean enabled, Minecraft mc) {
        if (!enabled) tick(mc);
    }
}
