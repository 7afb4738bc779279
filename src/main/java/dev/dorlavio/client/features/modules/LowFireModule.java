package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.features.ModuleOption;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Low fire — burning flames sit lower on your screen so they
 * don't block your whole view.
 */
public final class LowFireModule extends Module {

    /** The current downward shift, read by the fire renderer. */
    private static float drop;
    /** True between begin/end on the render thread. */
    private static boolean shifted;

    public LowFireModule() {
        super("lowfire", "Low Fire",
                "Burning covers less of your view — the flames sit low.",
                Category.GAMEPLAY);
    }

    @Override public List<ModuleOption> options() {
        return List.of(ModuleOption.choice("height", "Height",
                "low", "low", "lower", "lowest"));
    }

    @Override
    public void tick(Minecraft mc) {
        // A disabled module drops nothing, so beginFire reports no shift.
        drop = !enabled() ? 0f : switch (option("height")) {
            case "lower" -> 0.40f;
            case "lowest" -> 0.55f;
            default -> 0.25f;
        };
    }

    /**
     * Runs the tick right away so the drop follows the toggle without waiting for the next tick.
     */
    @Override public void onToggled(boolean enabled, Minecraft mc) { tick(mc); }

    // --------------------------------------------- render pass hooks
    // The boolean remembers whether begin applied a shift, so end
    // reports it even if the drop changes in between.

    /** Reads the drop and remembers whether a shift is applied. */
    public static float beginFire() {
        // Must pair with endFire on the same pass, as shifted carries the result between the two
        // calls.
        shifted = drop > 0f;
        return drop;
    }

    /** Clears the state from {@link #beginFire()}; true when a shift was applied. */
    public static boolean endFire() {
        boolean was = shifted;
        shifted = false;
        return was;
    }

    public static float drop() {
        return drop;
    }
}
