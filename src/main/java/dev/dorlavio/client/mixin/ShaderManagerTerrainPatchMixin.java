package dev.dorlavio.client.mixin;

import com.mojang.blaze3d.shaders.ShaderType;

import dev.dorlavio.client.perf.DorlavioTerrainPipelines;
import dev.dorlavio.client.perf.DorlavioTerrainShaderPatch;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves the multi-draw terrain shader by patching the base terrain shader's
 * source. When the patch fails, the multi-draw terrain pipelines are disabled
 * and the lookup falls through to vanilla.
 */
@Mixin(ShaderManager.class)
public abstract class ShaderManagerTerrainPatchMixin {

	/**
	 * Only the multi-draw shader id is intercepted; every other lookup goes straight to vanilla.
	 */
	@Inject(method = "getShader", at = @At("HEAD"), cancellable = true)
	private void dorlavio$deriveTerrainMultiDraw(Identifier id, ShaderType type, CallbackInfoReturnable<String> ci) {
		if (!DorlavioTerrainShaderPatch.MULTI_DRAW_SHADER.equals(id)) return;
		ShaderManager self = (ShaderManager) (Object) this;
		// Loads the base shader through getShader, which passes this hook again. Its id differs
		// from the multi-draw id, so this does not recurse.
		String derived = DorlavioTerrainShaderPatch.patch(type, self.getShader(DorlavioTerrainShaderPatch.BASE_SHADER, type));
		if (derived == null) {
			// Turns off the multi-draw pipelines, so nothing relies on the shader that failed to
			// derive.
			DorlavioTerrainPipelines.disable("shader patch");
			return; // falls through to the vanilla lookup
		}
		ci.setReturnValue(derived);
	}
}
