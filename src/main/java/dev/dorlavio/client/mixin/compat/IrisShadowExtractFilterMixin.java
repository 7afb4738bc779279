package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.ShadowExtractFilter;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pre-filters shadow casters during Iris's shadow entity extraction: entities outside the shadow
 * cull radius are rejected before the dispatcher's {@code shouldRender} check.
 *
 * beginExtraction hands {@link ShadowExtractFilter} the radius for this extraction pass.
 */
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", priority = 1100, remap = false)
public abstract class IrisShadowExtractFilterMixin {
    @Shadow @Final private float halfPlaneLength;
    @Shadow @Final private float renderDistanceMultiplier;
    @Shadow @Final private float entityShadowDistanceMultiplier;

    @Inject(
        method = "extractVisibleEntities",
        at = @At("HEAD"),
        remap = false
    )
    private void dorlavio$beginShadowExtraction(Camera camera, Frustum terrainFrustum, DeltaTracker deltaTracker, LevelRenderState levelRenderState, CallbackInfo callback) {
        // Runs before any entity is tested, so every rejection in this pass uses the radius
        // computed here; -1 tells the filter not to cull by range.
        ShadowExtractFilter.beginExtraction(this.dorlavio$entityShadowCullRadius());
    }

    @Redirect(
        method = "extractVisibleEntities",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;shouldRender(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/culling/Frustum;DDD)Z",
            remap = true
        ),
        remap = false
    )
    private boolean dorlavio$prefilterShadowCaster(EntityRenderDispatcher dispatcher, Entity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // Returning false early skips the dispatcher's own check for this entity, so it is not
        // drawn as a shadow caster.
        if (ShadowExtractFilter.rejectedByShadowBox(entity, cameraX, cameraY, cameraZ)) return false;
        return dispatcher.shouldRender(entity, frustum, cameraX, cameraY, cameraZ);
    }

    /**
     * Shadow entity cull radius derived from the half plane length and the render / entity
     * shadow distance multipliers. -1 means no range cull.
     */
    @Unique
    private double dorlavio$entityShadowCullRadius() {
        float renderMul = this.renderDistanceMultiplier;
        // A negative render multiplier turns range culling off.
        if (renderMul < 0.0F) return -1.0;
        float entityMul = this.entityShadowDistanceMultiplier;
        // A negative entity multiplier, or one of exactly 1, falls back to the render multiplier
        // alone. Example: renderMul 1.5 and entityMul 0.5 give 0.75.
        float mul = (entityMul == 1.0F || entityMul < 0.0F) ? renderMul : renderMul * entityMul;
        double radius = this.halfPlaneLength * mul;
        // Written as !(radius > 0) so that zero, negative values and NaN all return -1.
        if (!(radius > 0.0)) return -1.0;

        // Before the client or its options exist, no cull is reported.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.options == null) return -1.0;

        // A radius at or beyond the render distance would cull nothing, so report no cull.
        double viewDistance = minecraft.options.getEffectiveRenderDistance() * 16.0;
        // Example: a render distance of 12 chunks gives 192 blocks, so a radius of 200 returns -1.
        if (radius >= viewDistance) return -1.0;

        return radius;
    }
}
