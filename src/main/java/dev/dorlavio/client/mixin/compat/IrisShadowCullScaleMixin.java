/*
 * Passes the cull distance through ShadowGovernor before Iris builds its shadow BoxCuller, so the
 * governor sets the final box size.
 */
package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.ShadowGovernor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Scales the distance Iris passes to the {@code BoxCuller} constructor inside
 * {@code ShadowRenderer.createShadowFrustum()} by {@link ShadowGovernor#scaleDistance}.
 */
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", priority = 1100, remap = false)
public abstract class IrisShadowCullScaleMixin {

    /**
     * With no ordinal given, every BoxCuller(double) constructor call in createShadowFrustum has
     * its argument rewritten.
     */
    @ModifyArg(
            method = "createShadowFrustum",
            at = @At(value = "INVOKE",
                     target = "Lnet/irisshaders/iris/shadows/frustum/BoxCuller;<init>(D)V"),
            remap = false)
    private double dorlavio$scaleShadowCullDistance(double distance) {
        return ShadowGovernor.scaleDistance(distance);
    }
}
