package dev.dorlavio.client.mixin.compat;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import dev.dorlavio.client.perf.PerfTweaks;
import dev.dorlavio.client.perf.SodiumEntityEncoder;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes {@code BufferBuilder.putBakedQuad} for entity-format (non-block) buffers through
 * {@link SodiumEntityEncoder#write} when the fast-path tweak is on. If the encoder handles the
 * quad, the stock write is cancelled; otherwise it runs unchanged.
 */
@Mixin(value = BufferBuilder.class, priority = 1100)
public abstract class SodiumBakedQuadFastPathMixin {

    @Shadow @Final private boolean blockFormat;
    @Shadow @Final private boolean entityFormat;

    @Inject(
        method = "putBakedQuad",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void dorlavio$entityFormatFastPath(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance, CallbackInfo ci) {
        // Only buffers that are entity-format and not block-format take the fast path.
        if (this.blockFormat || !this.entityFormat) return;
        if (!PerfTweaks.sodiumEntityFastPath()) return;
        if (SodiumEntityEncoder.write((BufferBuilder) (Object) this, pose, quad, instance)) {
            // Record the quad's sprite as used, since the stock write is skipped.
            TextureAtlasSprite sprite =
                quad.materialInfo().sprite();
            // A quad without a sprite is still written, just not marked.
            if (sprite != null) {
                SodiumEntityEncoder.markSpriteActive(sprite);
            }
            // Cancelling only after a true return from write means a declined quad still gets the
            // stock write.
            ci.cancel();
        }
    }
}
