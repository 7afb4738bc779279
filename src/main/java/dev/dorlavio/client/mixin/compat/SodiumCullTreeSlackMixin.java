package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.PerfTweaks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Loosens Sodium's {@code SectionTree.isValidFor} check: every {@code Math.abs(int)} result in it
 * is reduced by a slack of 2 (floored at 0), so small camera drift can still reuse the existing
 * tree. With {@link PerfTweaks#cullTreeSlack} off the stock value is returned.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.occlusion.SectionTree", priority = 1100, remap = false)
public abstract class SodiumCullTreeSlackMixin {
    @Redirect(
            method = "isValidFor",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;abs(I)I"),
            remap = false)
    private int dorlavio$slackCameraDrift(int diff) {
        // The absolute value is still taken here, since this redirect replaces Math.abs.
        int drift = Math.abs(diff);
        if (!PerfTweaks.cullTreeSlack()) return drift;
        int slack = 2;
        // Example: a drift of 5 gives 3, and a drift of 2 or less gives 0, so the tree counts as
        // valid.
        return drift > slack ? drift - slack : 0;
    }
}
