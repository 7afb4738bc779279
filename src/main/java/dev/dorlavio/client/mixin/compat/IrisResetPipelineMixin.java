package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.IrisPipelineRetention;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Retains the Iris world shader pipeline across a client dimension change.
 *
 * When {@link IrisPipelineRetention} takes over the pipeline for the dimension change,
 * {@code PipelineManager.destroyPipeline} is skipped; otherwise Iris tears it down as usual.
 */
@Mixin(targets = "net.irisshaders.iris.pipeline.PipelineManager", priority = 1100, remap = false)
public abstract class IrisResetPipelineMixin {
    @Inject(method = "destroyPipeline", at = @At("HEAD"), cancellable = true, remap = false)
    private void dorlavio$retainOnDimensionChange(CallbackInfo ci) {
        // Passes the PipelineManager itself; only a true result cancels the teardown, so the
        // existing pipeline stays in place.
        if (IrisPipelineRetention.retireForDimensionChange(this)) ci.cancel();
    }
}
