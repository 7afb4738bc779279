package dev.dorlavio.client.mixin.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dorlavio.client.perf.EmfSodiumCubeEncoder;
import dev.dorlavio.client.perf.PerfTweaks;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces EMF's per-vertex {@code EMFCube.compile} emit with a bulk write through
 * {@link EmfSodiumCubeEncoder}. The cube's polygons are baked once and cached on the cube; when
 * the bake is empty or the encoder declines the consumer, EMF's stock emit runs instead.
 */
@Mixin(targets = "traben.entity_model_features.models.parts.EMFModelPartCustom$EMFCube", priority = 1100, remap = false)
public abstract class EmfCubeSodiumFastPathMixin {
    /**
     * Filled on the first compile and never cleared, so later changes to the cube's polygons are
     * not picked up.
     */
    @Unique private float[] dorlavio$bakedGeometry;

    @Inject(method = "compile",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void dorlavio$sodiumBulkWrite(PoseStack.Pose last, VertexConsumer consumer, int light, int overlay, int color, CallbackInfo ci) {
        // With the tweak off the cached bake is left untouched and EMF's stock emit runs.
        if (!PerfTweaks.emfCubeFastPath()) return;
        float[] geom = dorlavio$bakedGeometry;
        // A zero-length bake is stored too, so a cube that yields no geometry is not baked again
        // on later calls.
        if (geom == null) {
            // Bake the cube's polygons once; the result is reused on every later compile.
            geom = EmfSodiumCubeEncoder.bake(((ModelPart.Cube) (Object) this).polygons);
            dorlavio$bakedGeometry = geom;
        }
        // An empty bake or a declined render falls through to EMF's stock emit.
        if (geom.length != 0 && EmfSodiumCubeEncoder.render(consumer, last, geom, light, overlay, color)) {
            // Cancelling at HEAD skips EMF's emit completely, so the bulk write must have written
            // every vertex.
            ci.cancel();
        }
    }
}
