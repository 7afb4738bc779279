package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.GuiStrataIndex;
import dev.dorlavio.client.perf.PerfTweaks;

import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.ScreenArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fast path for the intersection test inside
 * {@code GuiRenderState.navigateToAboveHighestElementWithIntersectingBounds}.
 *
 * <p>When {@link GuiStrataIndex#provenDisjoint} reports the rectangle as disjoint from the
 * list, the scan is skipped and {@code false} is returned. Otherwise the list is scanned
 * with {@link ScreenRectangle#intersects}.</p>
 *
 * <p>Gate: {@link PerfTweaks#guiStrataFastPath}. One {@code GuiStrataIndex} is created on
 * first use and kept by this instance.</p>
 */
@Mixin(GuiRenderState.class)
public abstract class GuiRenderStateMixin {

    /** Lazily created, then kept; advanced to the next frame on {@code reset()}. */
    @Unique
    private GuiStrataIndex dorlavio$strataIndex;

    /**
     * Replaces the hasIntersection call; the result must match vanilla, true exactly when some
     * element's bounds intersect the rectangle.
     */
    @Redirect(method = "navigateToAboveHighestElementWithIntersectingBounds",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/state/gui/GuiRenderState;hasIntersection(Lnet/minecraft/client/gui/navigation/ScreenRectangle;Ljava/util/List;)Z"))
    private boolean dorlavio$hasIntersection(
            GuiRenderState self,
            ScreenRectangle bounds,
            List<? extends ScreenArea> targetLayer) {
        // A null layer counts as no intersection rather than an error.
        if (targetLayer == null) {
            return false;
        }
        // With the gate off, the index is never created and every query does the plain scan.
        if (PerfTweaks.guiStrataFastPath()) {
            GuiStrataIndex index = this.dorlavio$strataIndex;
            if (index == null) {
                index = new GuiStrataIndex();
                this.dorlavio$strataIndex = index;
            }

            // A true from provenDisjoint must mean certain disjointness; a false only means
            // unknown, so the scan below still decides.
            if (index.provenDisjoint(targetLayer, bounds)) {
                return false; // known miss, scan skipped
            }
        }
        // plain scan of the layer's bounds.
        int size = targetLayer.size();

        // Indexed get on the list, run to the cached size.
        for (int i = 0; i < size; i++) {
            ScreenRectangle layerRect = targetLayer.get(i).bounds();
            // Elements with null bounds are skipped and never count as hits.
            if (layerRect != null && layerRect.intersects(bounds)) {
                return true;
            }
        }
        return false;
    }

    /** Frame roll-over: advance the index when the render state is reset. */
    @Inject(method = "reset", at = @At("HEAD"))
    private void dorlavio$resetStrataIndex(CallbackInfo ci) {
        // Nothing to advance before the first fast-path query has created the index.
        if (this.dorlavio$strataIndex != null) {
            this.dorlavio$strataIndex.nextFrame();
        }
    }
}
