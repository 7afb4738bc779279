package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.ShadowAnimSkip;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shadow-pass pose reuse in the renderer that runs submitted models: each group starts with
 * {@link ShadowAnimSkip#beginGroup()}, and every {@code Model.setupAnim} of the group goes through
 * {@link ShadowAnimSkip#setupAnim}, which runs it or replays the stored pose.
 */
@Mixin(ModelFeatureRenderer.class)
public abstract class ModelFeatureRendererAnimSkipMixin {

	/**
	 * HEAD of render, so each group is begun before its first setupAnim reaches the redirect.
	 */
	@Inject(method = "render", at = @At("HEAD"))
	private void dorlavio$beginGroup(CallbackInfo ci) {
		ShadowAnimSkip.beginGroup();
	}

	/**
	 * Every Model.setupAnim call in render goes through here; ShadowAnimSkip decides per call
	 * whether to run it or replay.
	 */
	@Redirect(method = "render",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/Model;setupAnim(Ljava/lang/Object;)V"))
	private void dorlavio$setupAnim(Model<Object> model, Object state) {
		ShadowAnimSkip.setupAnim(model, state);
	}
}
