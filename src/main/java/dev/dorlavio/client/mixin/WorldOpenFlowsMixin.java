package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.JoinSpan;

import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stamps the join stopwatch at the top of both world-open entry points (loading an existing
 *  world and creating a fresh one). {@code require = 0} on each keeps startup safe if a method is missing. */
@Mixin(WorldOpenFlows.class)
public abstract class WorldOpenFlowsMixin {

    /**
     * Runs before anything else in openWorld, so the stamp marks the moment a join is requested.
     * With require = 0 a renamed method only drops the stamp and startup still goes ahead.
     */
    @Inject(method = "openWorld", at = @At("HEAD"), require = 0)
    private void dorlavio$stampOpen(CallbackInfo ci) {
        JoinSpan.noteWorldOpen();
    }

    /**
     * Creating a fresh level stamps the same join start, so a new world and an existing one are
     * timed from the same point.
     */
    @Inject(method = "createFreshLevel", at = @At("HEAD"), require = 0)
    private void dorlavio$stampCreate(CallbackInfo ci) {
        JoinSpan.noteWorldOpen();
    }
}
