package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.RenderStatePool;

import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pool release point: hands the frame's entity render states to
 * {@link RenderStatePool#releaseFrame} when the level render state is reset.
 */
@Mixin(LevelRenderState.class)
public abstract class LevelRenderStateStatePoolMixin {

    /**
     * Runs at HEAD, so the pool receives the previous frame's entity states before reset clears or
     * replaces them.
     */
    @Inject(method = "reset()V", at = @At("HEAD"))
    private void dorlavio$releasePool(CallbackInfo ci) {
        RenderStatePool.releaseFrame(((LevelRenderState) (Object) this).entityRenderStates);
    }
}
