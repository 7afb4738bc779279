package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.ShadowFrustumReversedZ;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes the matrix given to Iris's {@code BaseClippingPlanes.init} through
 * {@link ShadowFrustumReversedZ#remap} before the clipping planes are built from it.
 */
@Mixin(targets = "net.irisshaders.iris.shadows.frustum.advanced.BaseClippingPlanes", priority = 1100, remap = false)
public abstract class IrisShadowFrustumMixin {
    @ModifyVariable(
        method = "init",
        at = @At("HEAD"),
        argsOnly = true,
        remap = false
    )
    private Matrix4fc dorlavio$remapReversedZ(Matrix4fc matrix) {
        // The returned matrix takes the place of the argument for the whole of init.
        return ShadowFrustumReversedZ.remap(matrix);
    }
}
